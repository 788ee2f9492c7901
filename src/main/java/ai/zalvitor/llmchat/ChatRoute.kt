/*
 * ChatRoute loads the InferenceModel once off the main thread, then shows an error, a loading text
 * or ChatScreen below the API server's counters. ChatScreen draws the model's uiState. A send adds
 * the user's message and then an empty loading reply, and streamed parts are appended to that last
 * message until done. Send and Reset chat stay disabled while that reply loads.
 */
package ai.zalvitor.llmchat

import ai.zalvitor.llmchat.api.ApiServer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's one screen: it loads the model off the main thread, then shows the chat, with the API
 * server's panel above it.
 */
@Composable
fun ChatRoute(onBack: () -> Unit, apiServer: ApiServer) {
    val context = LocalContext.current
    var inferenceModel by remember { mutableStateOf<InferenceModel?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the load runs once while ChatRoute stays composed, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // The load runs on Dispatchers.IO so the main thread keeps drawing, and the result is
            // assigned after withContext returns.
            inferenceModel = withContext(Dispatchers.IO) { InferenceModel.getInstance(context) }
        } catch (e: Exception) {
            // Any Exception from the load lands here, and its message is shown in the error
            // colour.
            loadError = e.message
        }
    }

    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("LLM Chat", style = MaterialTheme.typography.titleLarge)
        }
        ApiServerPanel(apiServer)
        // Copied to a local so the when can smart-cast it, since a delegated var cannot be
        // smart-cast.
        val model = inferenceModel
        when {
            // An error wins over the loading text, which shows until the model is set.
            loadError != null -> Text(loadError!!, color = MaterialTheme.colorScheme.error)
            model == null -> Text("Loading model…")
            else -> ChatScreen(model)
        }
    }
}

@Composable
fun ApiServerPanel(apiServer: ApiServer) {
    // Each collectAsState subscribes to one server flow, so the panel recomposes whenever a
    // counter or time changes.
    val requests by apiServer.requestCount.collectAsState()
    val tokens by apiServer.tokenCount.collectAsState()
    val promptTokens by apiServer.promptTokenCount.collectAsState()
    val completionTokens by apiServer.completionTokenCount.collectAsState()
    val lastRequest by apiServer.lastRequestTime.collectAsState()
    val lastTokenUsage by apiServer.lastTokenUsageTime.collectAsState()
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            // The port in this text is fixed, not read from the server.
            Text("API server: " + if (apiServer.isRunning()) "running on port 8000" else "stopped")
            Text("Requests: $requests")
            Text("Tokens: $tokens (prompt $promptTokens, completion $completionTokens)")
            Text("Last request: ${lastRequest ?: "N/A"}")
            Text("Last token use: ${lastTokenUsage ?: "N/A"}")
            Button(onClick = { apiServer.resetStats() }) { Text("Reset stats") }
        }
    }
}

@Composable
fun ChatScreen(inferenceModel: InferenceModel) {
    val uiState = inferenceModel.uiState
    val isGpu by inferenceModel.isGpuInitialized.collectAsState()
    // True only while the newest message is a loading reply; an empty chat gives false.
    val streaming = uiState.messages.lastOrNull()?.isLoading == true
    var tokensRemaining by remember { mutableStateOf(-1) }
    var input by remember { mutableStateOf("") }
    // Reruns when a stream starts or ends and when messages are added or cleared; only the runs
    // outside a stream update the count, so it holds steady during a reply.
    LaunchedEffect(streaming, uiState.messages.size) {
        if (!streaming) tokensRemaining = inferenceModel.estimateTokensRemaining("")
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // estimateTokensRemaining gives -1 for an empty chat, which is no count to show.
        Text(
            "Backend: ${if (isGpu) "GPU" else "CPU"}" +
                if (tokensRemaining >= 0) " · Tokens remaining: $tokensRemaining" else ""
        )
        // weight with fill = false lets the list take only the height it needs, capped by the room
        // left, so the input row stays on screen.
        LazyColumn(Modifier.weight(1f, fill = false).fillMaxWidth()) {
            // Keying by id keeps the streaming reply in its slot, because each appended part
            // replaces it with a copy that has the same id.
            items(uiState.messages, key = { it.id }) { message ->
                Card(
                    Modifier.fillMaxWidth().padding(4.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (message.isFromUser) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.tertiaryContainer
                    )
                ) {
                    Text(
                        (if (message.isFromUser) "You: " else "Model: ") + message.rawMessage +
                            if (message.isLoading) " …" else "",
                        Modifier.padding(8.dp)
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // ChatRouteTest finds this field and the buttons by their texts (Message, Send, Reset
            // chat, Back), so renaming them breaks the tests.
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("Message") })
            // The user message goes in before the loading reply because each streamed part is
            // appended to the last message, so the reply must be last.
            Button(
                onClick = {
                    val text = input.trim()
                    uiState.addMessage(text, USER_PREFIX)
                    uiState.createLoadingMessage()
                    inferenceModel.generateResponseAsync(text) { partial, done ->
                        uiState.appendMessage(partial, done)
                    }
                    input = ""
                },
                enabled = input.isNotBlank() && !streaming
            ) { Text("Send") }
        }
        // Session and messages are reset together. The button is disabled while streaming because
        // a late part would find no last message to append to.
        Button(onClick = {
            inferenceModel.resetSession()
            uiState.clearMessages()
        }, enabled = !streaming) { Text("Reset chat") }
    }
}
