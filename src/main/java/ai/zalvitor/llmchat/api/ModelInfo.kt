/*
 * Describes one model in a listing; creation time defaults to current Unix seconds, and the owner
 * defaults to slmhost.
 */
package ai.zalvitor.llmchat.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ModelInfo(
    val id: String,
    @JsonProperty("object") val objectType: String = "model",
    val created: Long = System.currentTimeMillis() / 1000,
    @JsonProperty("owned_by") val ownedBy: String = "slmhost"
)
