/*
 * Chat completion request body for Jackson, where max_tokens maps to maxTokens; messages has no
 * default, and ApiService refuses stream set to true.
 */
package ai.zalvitor.llmchat.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ChatCompletionRequest(
    val model: String = "gemma-3-1b-it",
    val messages: List<Message>,
    val temperature: Float? = null,
    @JsonProperty("max_tokens") val maxTokens: Int? = null,
    @JsonProperty("stream") val stream: Boolean = false,
)
