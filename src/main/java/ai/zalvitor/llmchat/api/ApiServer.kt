/*
 * Runs an HTTP server on the device that answers chat-completion requests in an OpenAI-style JSON
 * shape, along with model-listing, statistics and session-reset routes. start() builds and
 * launches a Netty engine on a background coroutine, and stop() shuts it down; the `running` flag
 * is the one piece of state both sides use to decide what to do. Chat requests go to ApiService
 * for the actual completion. Every route reports to a shared ApiStats holder, which this class
 * also exposes to callers.
 */
package ai.zalvitor.llmchat.api

import ai.zalvitor.llmchat.InferenceModel
import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns at most one engine at a time, and start() and stop() may be called in any order. The engine
 * reference is assigned on the background coroutine, so it can still be null for a short while
 * after start() returns.
 */
class ApiServer(private val context: Context) {
    private val TAG = "ApiServer"
    private var server: NettyApplicationEngine? = null
    /**
     * Set to true before the engine exists and cleared by stop(), so it means "wanted running"
     * rather than "currently listening".
     */
    private val running = AtomicBoolean(false)
    private val apiService = ApiService(context)
    private val apiStats = ApiStats.getInstance()
    /**
     * These expose the stats holder's own counters, so readers see the same objects that the
     * routes update.
     */
    val requestCount = apiStats.requestCount
    val tokenCount = apiStats.tokenCount
    val promptTokenCount = apiStats.promptTokenCount
    val completionTokenCount = apiStats.completionTokenCount
    val lastRequestTime = apiStats.lastRequestTime
    val lastTokenUsageTime = apiStats.lastTokenUsageTime

    fun start(port: Int = 8000) {
        // getAndSet makes the check and the set one atomic step, so of two concurrent start()
        // calls only the first proceeds.
        if (running.getAndSet(true)) {
            Log.w(TAG, "Server already running")
            return
        }

        // The engine is built and started off the caller's thread, so start() returns before the
        // port is bound and any startup failure shows up only in the log.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                server = embeddedServer(Netty, port = port) {
                    install(ContentNegotiation) {
                        jackson()
                    }

                    routing {
                        get("/") {
                            apiStats.logRequest("/")
                            call.respondText("SLMHost API Server is running", ContentType.Text.Plain)
                        }

                        get("/v1") {
                            apiStats.logRequest("/v1")
                            call.respondText("SLMHost API is running", ContentType.Text.Plain)
                        }

                        post("/v1/chat/completions") {
                            try {
                                // Get the raw request body for logging
                                val requestBody = call.receiveText()
                                apiStats.logRequest("/v1/chat/completions", requestBody)
                                
                                // Parsing goes through ApiService's own mapper rather than content
                                // negotiation, so its settings decide how the request JSON is
                                // read.
                                val chatRequest = apiService.jsonMapper.readValue(requestBody, ChatCompletionRequest::class.java)
                                
                                Log.d(TAG, "Request: model=${chatRequest.model}, messages=${chatRequest.messages.size}")
                                
                                val response = apiService.createChatCompletion(chatRequest)
                                
                                // Log token usage
                                apiStats.logTokenUsage(
                                    promptTokens = response.usage.promptTokens,
                                    completionTokens = response.usage.completionTokens
                                )
                                
                                // Log a summary periodically (every 5 requests)
                                if (apiStats.requestCount.value % 5 == 0) {
                                    apiStats.logSummary()
                                }
                                
                                // Serialized by the Jackson content negotiation installed above.
                                call.respond(response)
                            } catch (e: TokenLimitExceededException) {
                                // Create a default response for token limit exceeded
                                Log.w(TAG, "Token limit exceeded: ${e.message}")
                                // A token-limit failure still returns 200 with a normal completion
                                // shape: one assistant message, finishReason "reset" and all-zero
                                // usage. Clients parse it like any reply, and no token usage is
                                // recorded for it.
                                val defaultResponse = ChatCompletionResponse(
                                    model = "gemma-3-1b-it",
                                    choices = listOf(
                                        Choice(
                                            index = 0,
                                            message = Message(
                                                role = "assistant",
                                                content = "Session has been automatically reset due to token limit. Your request will be processed with a fresh context."
                                            ),
                                            finishReason = "reset"
                                        )
                                    ),
                                    usage = Usage(
                                        promptTokens = 0,
                                        completionTokens = 0,
                                        totalTokens = 0
                                    )
                                )
                                call.respond(HttpStatusCode.OK, defaultResponse)
                            } catch (e: UnsupportedOperationException) {
                                // This catch must stay after the token-limit one and before the
                                // general Exception one, because the first matching catch wins and
                                // Exception would swallow both.
                                Log.e(TAG, "Unsupported operation", e)
                                // Return 400 Bad Request for unsupported operations
                                call.respond(
                                    HttpStatusCode.BadRequest,
                                    ErrorResponse(
                                        error = ErrorDetail(
                                            message = e.message ?: "Unsupported operation",
                                            type = "unsupported_operation"
                                        )
                                    )
                                )
                            } catch (e: Exception) {
                                // Any other failure becomes a 500 whose message falls back to a
                                // fixed text when the exception has none.
                                Log.e(TAG, "Error processing request", e)
                                // Return 500 Internal Server Error for other exceptions
                                call.respond(
                                    HttpStatusCode.InternalServerError,
                                    ErrorResponse(
                                        error = ErrorDetail(
                                            message = e.message ?: "Unknown error occurred"
                                        )
                                    )
                                )
                            }
                        }

                        get("/v1/models") {
                            apiStats.logRequest("/v1/models")
                            // Wraps ApiService's model list in the list envelope.
                            call.respond(ModelsResponse(
                                data = apiService.availableModels
                            ))
                        }
                        
                        // Returns the current API statistics and logs a summary
                        get("/v1/stats") {
                            apiStats.logRequest("/v1/stats")
                            // The summary is written to the log before the values below are read,
                            // so the response and the log show the same moment.
                            apiStats.logSummary()
                            
                            // Build a map with the current stats, serialized as JSON
                            val statsMap = mapOf(
                                "status" to "success",
                                "stats" to mapOf(
                                    "requestCount" to apiStats.requestCount.value,
                                    "totalTokens" to apiStats.tokenCount.value,
                                    "promptTokens" to apiStats.promptTokenCount.value,
                                    "completionTokens" to apiStats.completionTokenCount.value,
                                    "lastRequestTime" to (apiStats.lastRequestTime.value ?: "N/A")
                                ),
                                "message" to "API stats have been logged. Check the logs for detailed information."
                            )
                            
                            call.respond(statsMap)
                        }
                        
                        // Resets the API statistics
                        post("/v1/stats/reset") {
                            apiStats.logRequest("/v1/stats/reset")
                            // Clears the counters through the shared holder, so the properties
                            // exposed by this class see the reset too.
                            apiStats.resetStats()
                            
                            val response = mapOf(
                                "status" to "success",
                                "message" to "API stats have been reset"
                            )
                            
                            call.respond(response)
                        }

                        post("/v1/reset") {
                            apiStats.logRequest("/v1/reset")
                            try {
                                // The qualified this is needed because inside a route handler
                                // `context` would resolve to the pipeline's context rather than
                                // the Android Context.
                                val inferenceModel = InferenceModel.getInstance(this@ApiServer.context)
                                inferenceModel.resetSession()
                                
                                val response = mapOf(
                                    "status" to "success",
                                    "message" to "Model session has been reset. The token context has been cleared."
                                )
                                
                                call.respond(response)
                                // Logged only after the response is sent; if resetSession throws,
                                // the catch below answers with a 500.
                                Log.i(TAG, "Model session reset successfully via API endpoint")
                            } catch (e: Exception) {
                                Log.e(TAG, "Error resetting model session", e)
                                call.respond(
                                    HttpStatusCode.InternalServerError,
                                    mapOf(
                                        "status" to "error",
                                        "message" to "Failed to reset model session: ${e.message}"
                                    )
                                )
                            }
                        }
                    }
                }
                // wait = false returns as soon as the engine starts, so the coroutine can continue
                // to the running check and the address logging.
                server?.start(wait = false)
                // stop() may have run before server was set, and then stopped nothing.
                if (!running.get()) {
                    // Uses the same grace and timeout values as stop(). The flag is already false,
                    // so a later start() can begin again.
                    server?.stop(1000, 2000)
                    return@launch
                }

                Log.i(TAG, "Started API server on port $port")
                logServerAddresses(port)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start server", e)
                // Clearing the flag after a failure lets a later start() try again instead of
                // being refused as already running.
                running.set(false)
            }
        }
    }

    fun stop() {
        // Only the call that flips the flag from true to false does the shutdown; repeated or
        // concurrent stop() calls return at once.
        if (!running.getAndSet(false)) return
        
        Log.i(TAG, "Stopping API server")
        // Ktor stop takes a grace period of 1000 ms and then a hard timeout of 2000 ms.
        server?.stop(1000, 2000)
        // Dropping the reference means a later start() builds a fresh engine.
        server = null
        Log.i(TAG, "Stopped API server")
    }

    private fun logServerAddresses(port: Int) {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The address comes as an int with the first octet in the lowest byte.
            val ipAddress = wifiManager.connectionInfo.ipAddress
            // Each octet is taken by shifting and masking the low byte, for example 0x0501A8C0
            // gives 192.168.1.5.
            val ipString = String.format("%d.%d.%d.%d",
                ipAddress and 0xff,
                ipAddress shr 8 and 0xff,
                ipAddress shr 16 and 0xff,
                ipAddress shr 24 and 0xff)

            // Only log output; errors here are caught and logged so they never affect the running
            // server.
            Log.i(TAG, "API server accessible at: http://$ipString:$port")
            Log.i(TAG, "Local access URL: http://localhost:$port")
            Log.i(TAG, "Test with: curl -X POST http://$ipString:$port/v1/chat/completions -H \"Content-Type: application/json\" -d '{\"model\":\"gemma-3-1b-it\", \"messages\":[{\"role\":\"user\", \"content\":\"Hello, how are you?\"}]}'")
        } catch (e: Exception) {
            Log.e(TAG, "Error getting IP address", e)
        }
    }

    /**
     * Reports the flag, so it can be true while the engine is still starting.
     */
    fun isRunning() = running.get()
    
    // Returns a summary of API stats
    fun getStatsSummary(): String {
        // Delegates to the shared holder, so the summary includes everything the routes have
        // recorded.
        return apiStats.getStatsSummary()
    }
    
    // Resets API stats
    fun resetStats() {
        // Same effect as the /v1/stats/reset route, but it logs its own message and is not counted
        // as a request.
        apiStats.resetStats()
        Log.i(TAG, "Reset API statistics")
    }
}
