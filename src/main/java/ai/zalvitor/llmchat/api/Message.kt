/*
 * One chat message: a role paired with its text content.
 */
package ai.zalvitor.llmchat.api

data class Message(
    val role: String,
    val content: String
)
