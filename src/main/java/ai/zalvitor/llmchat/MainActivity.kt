/*
 * Starts an ApiServer on the application context as soon as the activity is created, then shows
 * the chat screen inside the app theme and hands it the same server. The chat screen's back action
 * stops the server and finishes the activity, and onDestroy stops it again, so stop can run twice
 * on one server.
 */
package ai.zalvitor.llmchat

import ai.zalvitor.llmchat.api.ApiServer
import ai.zalvitor.llmchat.ui.theme.LLMInferenceTheme
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {

    lateinit var apiServer: ApiServer
    private val TAG = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        apiServer = ApiServer(applicationContext)
        apiServer.start()
        Log.i(TAG, "API server initialized and started")

        setContent {
            LLMInferenceTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    ChatRoute(
                        onBack = {
                            apiServer.stop()
                            finish()
                        },
                        apiServer = apiServer
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Accessing an unassigned lateinit property throws, so this check keeps onDestroy from
        // failing if onCreate ended before the server was assigned.
        if (::apiServer.isInitialized) {
            apiServer.stop()
            Log.i(TAG, "API server stopped")
        }
    }
}
