/*
 * Drives ChatRoute through a Compose test rule, with the application as LocalContext and a real
 * ApiServer. Every test begins with an empty chat and waits for the Backend: CPU line, which
 * appears only once the model has loaded. Helpers find nodes by their shown text and wait up to
 * ten seconds, because loading and replies take time.
 */
package ai.zalvitor.llmchat

import ai.zalvitor.llmchat.api.ApiServer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.net.URI
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** ChatRoute as MainActivity shows it, with the Context provided as setContent does. */
@RunWith(DisplayRobolectricRunner::class)
class ChatRouteTest {
    @get:Rule
    val compose = createComposeRule()
    private val apiServer = ApiServer(RuntimeEnvironment.getApplication())
    private var backPressed = false

    @Before
    fun show() {
        // Clears messages that an earlier test may have left in the shared model.
        InferenceModel.model.uiState.clearMessages()
        compose.setContent {
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                ChatRoute(onBack = { backPressed = true }, apiServer = apiServer)
            }
        }
        awaitText("Backend: CPU")
    }

    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun send(text: String) {
        compose.onNodeWithText("Message").performTextInput(text)
        compose.onNodeWithText("Send").performClick()
        // The test expects the reply to echo the prompt word for word.
        awaitText("Model: $text")
    }

    private fun tokensRemaining(): Int {
        compose.waitForIdle()
        val node = compose.onNodeWithText("Tokens remaining", substring = true).fetchSemanticsNode()
        // Takes the last space-separated word of the line, so 'Backend: CPU · Tokens remaining:
        // 3990' gives 3990.
        return node.config[SemanticsProperties.Text].joinToString().substringAfterLast(' ').toInt()
    }

    @Test
    fun chatStreamsRepliesAndCountsTokensDown() {
        // Send starts disabled because the input is blank.
        compose.onNodeWithText("Send").assertIsNotEnabled()
        send("hello small model")
        val afterFirst = tokensRemaining()
        send("tell me more")
        compose.onNodeWithText("You: hello small model").assertExists()
        // The second exchange uses more context, so fewer tokens are left than after the first.
        assertTrue(tokensRemaining() < afterFirst)
    }

    @Test
    fun resetEmptiesTheChat() {
        send("forget this")
        compose.onNodeWithText("Reset chat").performClick()
        compose.onNodeWithText("You: forget this").assertDoesNotExist()
    }

    @Test
    fun serverPanelCountsRequestsUntilReset() {
        apiServer.start()
        apiServer.resetStats()
        // Reading the root counts as one request, and resetStats just before it makes the total
        // exactly 1.
        ai.zalvitor.llmchat.awaitText(URI("http://localhost:8000/"))
        awaitText("Requests: 1")
        compose.onNodeWithText("API server: running on port 8000").assertExists()
        compose.onNodeWithText("Reset stats").performClick()
        awaitText("Requests: 0")
        apiServer.stop()
    }

    @Test
    fun backCallsOnBack() {
        compose.onNodeWithText("Back").performClick()
        assertTrue(backPressed)
    }
}
