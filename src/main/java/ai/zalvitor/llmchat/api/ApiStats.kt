/*
 * Keeps process-wide counters of outgoing API requests and the token usage reported for them,
 * exposes the running totals as read-only StateFlows, and writes formatted reports to the Android
 * log. Callers get the shared instance from getInstance, then call logRequest once per request and
 * logTokenUsage once per usage report. Both of those methods are synchronized on the instance, so
 * their read-then-write updates of the counters do not interleave. getStatsSummary builds a text
 * snapshot from the flows and the per-endpoint map, logSummary logs that snapshot with averages,
 * and resetStats logs the old snapshot and then zeroes every counter.
 */
package ai.zalvitor.llmchat.api

import android.util.Log
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ApiStats {
    companion object {
        private var instance: ApiStats? = null
        
        /**
         * Creates the shared instance lazily with a check, a lock on the companion object and a
         * second check. Two threads that both see null therefore do not each construct one, and
         * later calls return the stored instance without locking.
         */
        fun getInstance(): ApiStats {
            return instance ?: synchronized(this) {
                instance ?: ApiStats().also { instance = it }
            }
        }
    }
    
    private val TAG = "ApiStats"
    
    // Track number of requests made
    private val _requestCount = MutableStateFlow(0)
    /**
     * Collectors get a read-only view, so only this class can change the value, and they receive
     * each new count as it is set.
     */
    val requestCount: StateFlow<Int> = _requestCount.asStateFlow()
    
    // Track token usage
    private val _tokenCount = MutableStateFlow(0)
    val tokenCount: StateFlow<Int> = _tokenCount.asStateFlow()
    
    // Detailed token usage
    private val _promptTokenCount = MutableStateFlow(0)
    /**
     * Prompt and completion totals stay equal in sum to tokenCount, because logTokenUsage adds
     * both parts and their sum in the same call and resetStats zeroes all three together.
     */
    val promptTokenCount: StateFlow<Int> = _promptTokenCount.asStateFlow()
    
    private val _completionTokenCount = MutableStateFlow(0)
    val completionTokenCount: StateFlow<Int> = _completionTokenCount.asStateFlow()
    
    // Last request timestamp
    private val _lastRequestTime = MutableStateFlow<String?>(null)
    /**
     * Holds only the time of day (HH:mm:ss) of the latest logRequest, and is null before the first
     * request and after a reset.
     */
    val lastRequestTime: StateFlow<String?> = _lastRequestTime.asStateFlow()
    
    // Last token usage timestamp
    private val _lastTokenUsageTime = MutableStateFlow<String?>(null)
    val lastTokenUsageTime: StateFlow<String?> = _lastTokenUsageTime.asStateFlow()
    
    // Date time format for timestamps
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * The full pattern, with date and milliseconds, is used only in the debug log blocks; the
     * short pattern feeds the timestamp flows.
     */
    private val fullDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    
    // Counter for each individual endpoint
    private val endpointStats = ConcurrentHashMap<String, AtomicInteger>()
    
    // Store recent request history (limited size)
    private val requestHistory = mutableListOf<RequestLogEntry>()
    /**
     * Cap for requestHistory: with 10, adding an 11th entry drops the oldest.
     */
    private val maxHistoryEntries = 10
    
    /**
     * Entry in the recent request history
     */
    data class RequestLogEntry(
        val id: Int,
        val timestamp: LocalDateTime,
        val endpoint: String,
        val requestBody: String?
    )
    
    /**
     * Log an API request
     */
    @Synchronized
    fun logRequest(endpoint: String, requestBody: String? = null) {
        /**
         * One clock reading serves both the short timestamp and the full debug timestamp, so the
         * two always agree.
         */
        val requestTime = LocalDateTime.now()
        val requestTimeFormatted = requestTime.format(dateTimeFormatter)
        
        val requestNumber = _requestCount.value + 1
        _requestCount.value = requestNumber
        _lastRequestTime.value = requestTimeFormatted
        
        // Update the endpoint-specific counter
        endpointStats.computeIfAbsent(endpoint) { AtomicInteger(0) }.incrementAndGet()
        
        // Store in request history
        val logEntry = RequestLogEntry(
            id = requestNumber,
            timestamp = requestTime,
            endpoint = endpoint,
            requestBody = requestBody?.take(500) // Limit body size
        )
        /**
         * The list is not thread-safe by itself, so it is locked here and in resetStats. New
         * entries are appended, so the oldest sits at index 0, and removing from the front keeps
         * the newest ten. Each stored body is cut to 500 characters.
         */
        synchronized(requestHistory) {
            requestHistory.add(logEntry)
            // Trim history if needed
            while (requestHistory.size > maxHistoryEntries) {
                requestHistory.removeAt(0)
            }
        }
        
        // Basic log message
        Log.i(TAG, "📊 API Request #$requestNumber to $endpoint at $requestTimeFormatted")
        
        // Detailed debug log
        val fullTimestamp = requestTime.format(fullDateTimeFormatter)
        val detailMessage = buildString {
            append("\n🔍 DETAILED REQUEST LOG:")
            append("\n┌───────────────────────────────────────────")
            append("\n│ Request ID: $requestNumber")
            append("\n│ Timestamp: $fullTimestamp")
            append("\n│ Endpoint: $endpoint")
            // The map was just incremented for this endpoint, so the lookup finds it; the fallback
            // of 1 applies only if the key is missing.
            append("\n│ Endpoint Count: ${endpointStats[endpoint]?.get() ?: 1}")
            append("\n│ Total Requests: $requestNumber")
            append("\n│ Endpoint Stats:")
            
            // Lists every endpoint seen since the last reset, each with its current count.
            endpointStats.forEach { (ep, count) ->
                append("\n│   - $ep: ${count.get()} requests")
            }
            
            if (requestBody != null) {
                // Logs at most 500 characters of the body plus an ellipsis. A body of exactly 500
                // characters is shown whole, without one.
                val truncated = if (requestBody.length > 500) "${requestBody.take(500)}..." else requestBody
                append("\n│ Request Body: $truncated")
            }
            
            append("\n└───────────────────────────────────────────")
        }
        Log.d(TAG, detailMessage)
    }
    
    // Stats for token accumulation
    private var totalRequests = 0
    /**
     * These plain fields mirror the token totals for averaging. totalRequests counts calls to
     * logTokenUsage, not to logRequest, so it can differ from requestCount.
     */
    private var totalPromptTokens = 0
    private var totalCompletionTokens = 0
    
    /**
     * Increment token usage count with detailed tracking
     */
    @Synchronized
    fun logTokenUsage(promptTokens: Int, completionTokens: Int) {
        val tokenTime = LocalDateTime.now()
        val tokenTimeFormatted = tokenTime.format(dateTimeFormatter)
        _lastTokenUsageTime.value = tokenTimeFormatted
        
        // Both parts and their sum are added within one synchronized call.
        val totalNewTokens = promptTokens + completionTokens
        _tokenCount.value += totalNewTokens
        _promptTokenCount.value += promptTokens
        _completionTokenCount.value += completionTokens
        
        // Update stats for calculating ratios
        totalRequests++
        totalPromptTokens += promptTokens
        totalCompletionTokens += completionTokens
        
        // Calculate averages
        val avgPromptTokensPerRequest = if (totalRequests > 0) totalPromptTokens.toFloat() / totalRequests else 0f
        val avgCompletionTokensPerRequest = if (totalRequests > 0) totalCompletionTokens.toFloat() / totalRequests else 0f
        val avgTotalTokensPerRequest = if (totalRequests > 0) (totalPromptTokens + totalCompletionTokens).toFloat() / totalRequests else 0f
        
        // Basic log
        Log.i(TAG, "📊 Token usage - Prompt: $promptTokens, Completion: $completionTokens, Total: $totalNewTokens (Total accumulated: ${_tokenCount.value})")
        
        // Detailed debug log
        val fullTimestamp = tokenTime.format(fullDateTimeFormatter)
        val detailMessage = buildString {
            append("\n🔍 DETAILED TOKEN USAGE:")
            append("\n┌───────────────────────────────────────────")
            append("\n│ Timestamp: $fullTimestamp")
            append("\n│ Current Request:")
            append("\n│   - Prompt Tokens: $promptTokens")
            append("\n│   - Completion Tokens: $completionTokens")
            append("\n│   - Total Tokens: $totalNewTokens")
            // This ratio covers only the current call: 300 prompt and 150 completion tokens give
            // 2.00. With zero completion tokens it prints N/A instead of dividing.
            append("\n│   - Prompt/Completion Ratio: ${if (completionTokens > 0) "%.2f".format(promptTokens.toFloat() / completionTokens) else "N/A"}")
            append("\n│ Cumulative Usage:")
            append("\n│   - Total Prompt Tokens: ${_promptTokenCount.value}")
            append("\n│   - Total Completion Tokens: ${_completionTokenCount.value}")
            append("\n│   - Total Tokens: ${_tokenCount.value}")
            append("\n│ Averages per Request:")
            append("\n│   - Avg. Prompt Tokens: ${String.format("%.2f", avgPromptTokensPerRequest)}")
            append("\n│   - Avg. Completion Tokens: ${String.format("%.2f", avgCompletionTokensPerRequest)}")
            append("\n│   - Avg. Total Tokens: ${String.format("%.2f", avgTotalTokensPerRequest)}")
            append("\n└───────────────────────────────────────────")
        }
        Log.d(TAG, detailMessage)
    }
    
    /**
     * Get a summary of the API usage statistics
     */
    fun getStatsSummary(): String {
        // trimIndent strips the shared leading whitespace. Each endpoint prints its AtomicInteger
        // value, so an endpoint called chat with three requests shows as chat(3).
        return """
            API Usage Summary:
            - Total Requests: ${_requestCount.value}
            - Total Tokens: ${_tokenCount.value}
            - Prompt Tokens: ${_promptTokenCount.value}
            - Completion Tokens: ${_completionTokenCount.value}
            - Last Request: ${_lastRequestTime.value ?: "N/A"}
            - Endpoints: ${endpointStats.entries.joinToString(", ") { "${it.key}(${it.value})" }}
        """.trimIndent()
    }
    
    /**
     * Log API stats summary
     */
    fun logSummary() {
        // The summary is logged at info level first. The analytics block follows only if
        // logTokenUsage has run at least once since the last reset.
        val summary = getStatsSummary()
        
        // Basic log
        Log.i(TAG, "📊 API STATS SUMMARY")
        Log.i(TAG, summary)
        
        // Detailed debug log with more analytics
        if (totalRequests > 0) {
            // Averages divide by the number of token reports, not by requests, so 1000 tokens over
            // 4 reports gives 250.00.
            val avgTotalPerRequest = _tokenCount.value.toFloat() / totalRequests
            val avgPromptPerRequest = if (_promptTokenCount.value > 0) _promptTokenCount.value.toFloat() / totalRequests else 0f
            val avgCompletionPerRequest = if (_completionTokenCount.value > 0) _completionTokenCount.value.toFloat() / totalRequests else 0f
            
            val detailMessage = buildString {
                append("\n📈 ANALYTICS:")
                append("\n• Avg tokens per request: ${String.format("%.2f", avgTotalPerRequest)}")
                append("\n• Avg prompt tokens: ${String.format("%.2f", avgPromptPerRequest)}")
                append("\n• Avg completion tokens: ${String.format("%.2f", avgCompletionPerRequest)}")
                
                if (_completionTokenCount.value > 0) {
                    // The ratio is printed only when completion tokens exist: 900 prompt and 300
                    // completion tokens give 3.00.
                    val overallRatio = _promptTokenCount.value.toFloat() / _completionTokenCount.value
                    append("\n• Overall prompt:completion ratio: ${String.format("%.2f", overallRatio)}")
                }
                
                // The per-endpoint breakdown appears only when more than one endpoint has been
                // seen. Each share divides by requestCount, so an endpoint with 3 of 4 requests
                // prints 75.0%.
                if (endpointStats.size > 1) {
                    append("\n\n📊 PER ENDPOINT STATS:")
                    endpointStats.forEach { (endpoint, count) ->
                        val percentage = (count.get().toFloat() / (_requestCount.value.toFloat())) * 100
                        append("\n• $endpoint: ${count.get()} requests (${String.format("%.1f", percentage)}%)")
                    }
                }
            }
            Log.i(TAG, detailMessage)
        }
    }
    
    /**
     * Reset stats
     */
    fun resetStats() {
        // The snapshot is taken before clearing, so the debug log can show what was discarded.
        val oldStats = getStatsSummary()
        
        _requestCount.value = 0
        _tokenCount.value = 0
        _promptTokenCount.value = 0
        _completionTokenCount.value = 0
        _lastRequestTime.value = null
        _lastTokenUsageTime.value = null
        // Clearing the map drops every per-endpoint count, and the next logRequest for an endpoint
        // starts it again at 1.
        endpointStats.clear()
        
        // Reset calculation stats
        totalRequests = 0
        totalPromptTokens = 0
        totalCompletionTokens = 0
        
        // Clear request history
        synchronized(requestHistory) {
            requestHistory.clear()
        }
        
        // Log basic message
        Log.i(TAG, "📊 API stats have been reset")
        
        // Log detailed information about what was reset
        val detailMessage = buildString {
            append("\n🧹 STATS RESET: Previous stats were:")
            append("\n$oldStats")
        }
        // The previous stats go out at debug level, while the reset notice itself is logged at
        // info level.
        Log.d(TAG, detailMessage)
    }
}
