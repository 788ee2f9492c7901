/*
 * A chat message value with a fresh random UUID id by default; isFromUser is true only for an
 * author exactly equal to USER_PREFIX.
 */
package ai.zalvitor.llmchat

import java.util.UUID

const val USER_PREFIX = "user"
const val MODEL_PREFIX = "model"

/**
 * One message of the chat. isLoading stays true while the model's reply is still streaming in.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val rawMessage: String = "",
    val author: String,
    val isLoading: Boolean = false
) {
    val isFromUser: Boolean
        get() = author == USER_PREFIX
}
