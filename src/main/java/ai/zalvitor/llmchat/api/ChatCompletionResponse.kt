/*
 * Chat completion reply body: id, object name and creation time in Unix seconds have defaults, so
 * callers pass only model, choices and usage.
 */
package ai.zalvitor.llmchat.api

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

data class ChatCompletionResponse(
    val id: String = "chatcmpl-${UUID.randomUUID()}",
    @JsonProperty("object") val objectType: String = "chat.completion",
    val model: String,
    val created: Long = System.currentTimeMillis() / 1000,
    val choices: List<Choice>,
    val usage: Usage
)
