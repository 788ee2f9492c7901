/*
 * Chat state contract: exposes the message list, edits it, and formats prompt text; being sealed,
 * implementations must share this module and package.
 */
package ai.zalvitor.llmchat

sealed interface UiState{
    val messages: List<ChatMessage>
    fun createLoadingMessage()
    fun appendMessage(text:String, done:Boolean = false)
    fun addMessage(text:String, author:String)
    fun formatPrompt(text: String): String
    fun clearMessages()
}
