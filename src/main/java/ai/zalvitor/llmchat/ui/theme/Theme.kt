/*
 * Wraps content in MaterialTheme with its defaults, adding no colours or typography of its own.
 */
package ai.zalvitor.llmchat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun LLMInferenceTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
