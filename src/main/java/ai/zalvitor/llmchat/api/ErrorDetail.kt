/*
 * Error payload fields; type defaults to server_error, and code may be null.
 */
package ai.zalvitor.llmchat.api

data class ErrorDetail(
    val message: String,
    val type: String = "server_error",
    val code: String? = null
)
