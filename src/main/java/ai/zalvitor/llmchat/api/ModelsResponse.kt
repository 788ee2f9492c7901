/*
 * Model list reply: ModelInfo entries sit under data, and object defaults to list.
 */
package ai.zalvitor.llmchat.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ModelsResponse(
    val data: List<ModelInfo>,
    @JsonProperty("object") val objectType: String = "list"
)
