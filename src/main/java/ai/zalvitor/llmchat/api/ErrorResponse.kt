/*
 * Wraps a single ErrorDetail under an error key for error replies.
 */
package ai.zalvitor.llmchat.api

data class ErrorResponse(
    val error: ErrorDetail
)
