/*
 * One completion choice; Jackson writes finishReason under the JSON key finish_reason.
 */
package ai.zalvitor.llmchat.api

import com.fasterxml.jackson.annotation.JsonProperty

data class Choice(
    val index: Int,
    val message: Message,
    @JsonProperty("finish_reason") val finishReason: String
)
