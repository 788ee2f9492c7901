/*
 * Lists the on-device models with file path, preferred backend, UI state and sampling defaults;
 * GEMMA3 keeps every default except its path.
 */
package ai.zalvitor.llmchat

import com.google.mediapipe.tasks.genai.llminference.LlmInference

enum class Model(
    val path: String,
    val preferredBackend: LlmInference.Backend = LlmInference.Backend.GPU,
    val uiState: UiState = GenericUiState(),
    val temperature: Float = 0.7f,
    val topK: Int = 50,
    val topP: Float = 0.95f
) {
    GEMMA3("gemma3-1B-it-int4.task")
}
