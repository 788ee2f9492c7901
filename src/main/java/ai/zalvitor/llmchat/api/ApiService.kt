/*
 * Answers OpenAI-style chat completion requests using the shared InferenceModel instance. Messages
 * are flattened into one role-prefixed prompt, checked against the remaining token budget, then
 * generated by blocking on the model's asynchronous callback. Replies are trimmed, have arithmetic
 * spacing normalised and may get an ellipsis before being wrapped with character-based token
 * estimates. Streaming requests are rejected, and a nearly full context resets the session instead
 * of answering.
 */
package ai.zalvitor.llmchat.api

import ai.zalvitor.llmchat.InferenceModel
import android.content.Context
import android.util.Log
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

class ApiService(private val context: Context) {
    private val TAG = "ApiService"
    val jsonMapper: ObjectMapper = jacksonObjectMapper()

    val availableModels = listOf(
        ModelInfo(id = "gemma-3-1b-it")
    )

    fun createChatCompletion(request: ChatCompletionRequest): ChatCompletionResponse {
        val inferenceModel = InferenceModel.getInstance(context)

        val promptText = convertMessagesToPrompt(request.messages)
        Log.d(TAG, "Processing prompt: $promptText")

        // This check runs after getInstance and the prompt log, so a streaming request still
        // reaches the model instance before being refused.
        if (request.stream) {
            throw UnsupportedOperationException("Streaming is not supported in this implementation")
        }

        val tokensRemaining = inferenceModel.estimateTokensRemaining(promptText)
        // At 20 or fewer remaining tokens the session is reset and a fixed reply with finishReason
        // "reset" is returned; no inference runs for this prompt, and completionTokens is 0.
        if (tokensRemaining <= 20) {
            Log.w(TAG, "Token limit reached or nearly reached (${tokensRemaining} tokens remaining). Automatically resetting session.")
            inferenceModel.resetSession()

            return ChatCompletionResponse(
                model = request.model,
                choices = listOf(
                    Choice(
                        index = 0,
                        message = Message(
                            role = "assistant",
                            content = "Session has been automatically reset due to token limit. " +
                                    "Your request has been processed with a fresh context."
                        ),
                        finishReason = "reset"
                    )
                ),
                usage = Usage(
                    promptTokens = estimateTokenCount(promptText),
                    completionTokens = 0,
                    totalTokens = estimateTokenCount(promptText)
                )
            )
        }

        val responseText = performInference(inferenceModel, promptText)

        // Usage comes from estimateTokenCount, e.g. a 100-character prompt and a 10-character
        // reply give 25 + 2 = 27 total tokens.
        return ChatCompletionResponse(
            model = request.model,
            choices = listOf(
                Choice(
                    index = 0,
                    message = Message(
                        role = "assistant",
                        content = responseText
                    ),
                    finishReason = "stop"
                )
            ),
            usage = Usage(
                promptTokens = estimateTokenCount(promptText),
                completionTokens = estimateTokenCount(responseText),
                totalTokens = estimateTokenCount(promptText) + estimateTokenCount(responseText)
            )
        )
    }

    // Blocks until the model finishes streaming its answer or the timeout expires
    private fun performInference(inferenceModel: InferenceModel, promptText: String): String {
        // The callback appends every partial result, and only the call with done true publishes
        // the joined text and releases the latch.
        val latch = CountDownLatch(1)
        val responseRef = AtomicReference<String>()
        val resultBuilder = StringBuilder()

        try {
            inferenceModel.generateResponseAsync(promptText) { partialResults, done ->
                resultBuilder.append(partialResults)
                if (done) {
                    responseRef.set(resultBuilder.toString())
                    latch.countDown()
                }
            }

            // A timeout fails the request like any other inference error.
            if (!latch.await(120, TimeUnit.SECONDS)) {
                Log.w(TAG, "Inference timed out after 120 seconds")
                throw TimeoutException("Response generation timed out")
            }

            val responseContent = responseRef.get() ?: "No response generated"

            // Strips any trailing run of space, CR and LF, e.g. "42 \n" becomes "42".
            var cleanedResponse = responseContent.trimEnd(' ', '\n', '\r')

            // Normalises spacing in sums and drops one "n" right after the result, e.g. "2+3 =5n"
            // becomes "2 + 3 = 5".
            cleanedResponse = Regex("(\\d+)\\s*\\+\\s*(\\d+)\\s*=\\s*(\\d+)n?").replace(cleanedResponse, "$1 + $2 = $3")
            // Does the same for square roots, so "√16=4n" becomes "√16 = 4".
            cleanedResponse = Regex("\u221a(\\d+)\\s*=\\s*(\\d+)n?").replace(cleanedResponse, "\u221a$1 = $2")

            // '.' skips line breaks, so a multi-line or empty reply never gets an ellipsis, and
            // neither does one that ends with a number, such as "2 + 3 = 5".
            if (cleanedResponse.matches(Regex(".*[^.!?\\d]$"))) {
                Log.w(TAG, "Response appears incomplete, adding ellipsis")
                // For example "The answer is" becomes "The answer is...", while "Done." stays
                // unchanged.
                cleanedResponse += "..."
            }

            return cleanedResponse
        } catch (e: Exception) {
            Log.e(TAG, "Error during inference", e)
            // Every failure, including the timeout above, leaves as a RuntimeException whose
            // message embeds the original one, e.g. "Failed to generate response: Response
            // generation timed out"; the original exception is not attached as its cause.
            throw RuntimeException("Failed to generate response: ${e.message}")
        }
    }

    /**
     * Joins messages with blank lines, e.g. system "Be brief" then user "Hi" gives "System: Be
     * brief\n\nUser: Hi"; unknown roles keep their raw name as the prefix, and an empty list gives
     * "".
     */
    private fun convertMessagesToPrompt(messages: List<Message>): String {
        return messages.joinToString("\n\n") { message ->
            when (message.role) {
                "system" -> "System: ${message.content}"
                "user" -> "User: ${message.content}"
                "assistant" -> "Assistant: ${message.content}"
                else -> "${message.role}: ${message.content}"
            }
        }
    }

    /**
     * Assumes about four characters per token using integer division, with a floor of one: 10
     * characters give 2, and an empty string gives 1.
     */
    private fun estimateTokenCount(text: String): Int {
        return (text.length / 4).coerceAtLeast(1)
    }
}
