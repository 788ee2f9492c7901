/*
 * Keeps the chat in a Compose snapshot list that is exposed read-only. Streaming replaces the last
 * message with a copy that carries the appended part, and done clears its isLoading.
 */
package ai.zalvitor.llmchat

import androidx.compose.runtime.mutableStateListOf

/**
 * Holds the chat in Compose state, so the screen follows it, and passes prompts on unchanged.
 */
class GenericUiState : UiState {
    private val _messages = mutableStateListOf<ChatMessage>()
    override val messages: List<ChatMessage>
        get() = _messages

    override fun createLoadingMessage() {
        _messages.add(ChatMessage(author = MODEL_PREFIX, isLoading = true))
    }

    override fun appendMessage(text: String, done: Boolean) {
        // Needs a last message: on an empty list lastIndex is -1 and the lookup throws.
        val index = _messages.lastIndex
        val message = _messages[index]
        _messages[index] = message.copy(rawMessage = message.rawMessage + text, isLoading = !done)
    }

    override fun addMessage(text: String, author: String) {
        _messages.add(ChatMessage(rawMessage = text, author = author))
    }

    override fun formatPrompt(text: String): String = text

    override fun clearMessages() {
        _messages.clear()
    }
}
