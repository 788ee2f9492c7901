/*
 * Runs ApiServer over HTTP/1.1 on localhost:8000 and reads its JSON with Jackson. Each test gets a
 * fresh server that has answered /v1 before the test starts, and the server is stopped afterwards,
 * so the one port serves every test in turn. Expected texts and token counts follow from the stub
 * engine, which echoes prompts and counts words as tokens.
 */
package ai.zalvitor.llmchat.api

import ai.zalvitor.llmchat.DisplayRobolectricRunner
import ai.zalvitor.llmchat.awaitText
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.net.ConnectException
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The HTTP API as MainActivity starts it, asked as curl would on localhost:8000. */
@RunWith(DisplayRobolectricRunner::class)
class ApiServerTest {
    private val server = ApiServer(RuntimeEnvironment.getApplication())
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    private val json = jacksonObjectMapper()

    @Before
    fun start() {
        server.start()
        awaitText(URI("http://localhost:8000/v1"))
    }

    @After
    fun stop() = server.stop()

    /**
     * Every call sends a JSON content type and a body, empty by default, even for GET.
     */
    private fun call(method: String, path: String, body: String = ""): HttpResponse<String> =
        http.send(
            HttpRequest.newBuilder(URI("http://localhost:8000$path"))
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()
        )

    private fun post(path: String, body: String = ""): JsonNode = json.readTree(call("POST", path, body).body())

    private fun get(path: String): JsonNode = json.readTree(call("GET", path).body())

    /**
     * extra is spliced in before messages and must end in a comma. content goes in unescaped, so
     * quotes or backslashes in it would break the JSON.
     */
    private fun chat(content: String, extra: String = "") =
        """{"model":"gemma-3-1b-it",$extra"messages":[{"role":"system","content":"Be brief."},{"role":"user","content":"$content"}]}"""

    @Test
    fun stopRightAfterStartLeavesNoServerBehind() {
        val early = ApiServer(RuntimeEnvironment.getApplication())
        // Port 8001 keeps this server apart from the one started on 8000 in @Before.
        early.start(8001)
        early.stop()
        // Gives any background startup time to finish, so a late bind would leave the port open
        // and let the connect succeed.
        Thread.sleep(4000)
        assertThrows(ConnectException::class.java) { Socket("localhost", 8001) }
    }

    @Test
    fun rootAndV1AnswerTheirTexts() {
        assertEquals("SLMHost API Server is running", call("GET", "/").body())
        assertEquals("SLMHost API is running", call("GET", "/v1").body())
    }

    @Test
    fun chatCompletionAnswersFromTheMessages() {
        val response = post("/v1/chat/completions", chat("Hello there"))
        assertEquals("chat.completion", response["object"].asText())
        val choice = response["choices"][0]
        assertEquals("System: Be brief. User: Hello there...", choice["message"]["content"].asText())
        assertEquals("stop", choice["finish_reason"].asText())
        val usage = response["usage"]
        assertEquals(9, usage["prompt_tokens"].asInt())
        assertEquals(9, usage["completion_tokens"].asInt())
        // total_tokens is the sum of both counts: 9 + 9 = 18.
        assertEquals(18, usage["total_tokens"].asInt())

        // A new prompt gets its own echo, so each request is answered from its own messages.
        val london = post("/v1/chat/completions", chat("Hello London"))["choices"][0]["message"]["content"]
        assertEquals("System: Be brief. User: Hello London...", london.asText())
    }

    @Test
    fun chatCompletionRejectsStreamingAndBadBodies() {
        val streaming = call("POST", "/v1/chat/completions", chat("Hi", "\"stream\":true,"))
        assertEquals(400, streaming.statusCode())
        assertEquals("unsupported_operation", json.readTree(streaming.body())["error"]["type"].asText())

        val broken = call("POST", "/v1/chat/completions", "not json")
        // A body that is not JSON gives 500 and server_error, not 400.
        assertEquals(500, broken.statusCode())
        assertEquals("server_error", json.readTree(broken.body())["error"]["type"].asText())
    }

    @Test
    fun chatCompletionResetsWhenTokensRunOut() {
        // 8000 repeated words are 8000 tokens by the stub's count. The test expects that to
        // exhaust the context, so the reply is a reset with no completion tokens.
        val response = post("/v1/chat/completions", chat("word ".repeat(8000)))
        assertEquals("reset", response["choices"][0]["finish_reason"].asText())
        assertEquals(0, response["usage"]["completion_tokens"].asInt())
    }

    @Test
    fun modelsListGemma() {
        val models = get("/v1/models")
        assertEquals("list", models["object"].asText())
        assertEquals("gemma-3-1b-it", models["data"][0]["id"].asText())
    }

    @Test
    fun statsCountRequestsAndTokensUntilReset() {
        post("/v1/stats/reset")
        post("/v1/chat/completions", chat("Hello there"))
        val stats = get("/v1/stats")["stats"]
        // The reset zeroed the count, and then the chat request and this GET made 2. The 18 is the
        // chat's 9 prompt tokens plus its 9 completion tokens.
        assertEquals(2, stats["requestCount"].asInt())
        assertEquals(18, stats["totalTokens"].asInt())

        assertEquals("success", post("/v1/stats/reset")["status"].asText())
        val reset = get("/v1/stats")["stats"]
        // After the second reset, only this GET is counted.
        assertEquals(1, reset["requestCount"].asInt())
        assertEquals(0, reset["totalTokens"].asInt())
    }

    @Test
    fun resetClearsTheModelSession() {
        val response = post("/v1/reset")
        assertEquals("success", response["status"].asText())
        assertTrue(response["message"].asText().contains("reset"))
    }
}
