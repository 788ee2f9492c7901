/*
 * Checks that MainActivity starts the API server and opens a window, and that destroying it stops
 * the server. awaitText retries up to 100 times, 100 ms apart, then reads once more and lets any
 * error out.
 */
package ai.zalvitor.llmchat

import java.awt.Window
import java.net.URI
import javax.swing.SwingUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(DisplayRobolectricRunner::class)
class MainActivityTest {
    @Test
    fun startsServerAndOpensWindowUntilDestroyed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("SLMHost API Server is running", awaitText(URI("http://localhost:8000/")))
        // An empty invokeAndWait returns only after the Swing queue has run what was queued before
        // it, such as setContent's window.
        SwingUtilities.invokeAndWait {}
        assertTrue(Window.getWindows().any { it.isShowing })

        controller.pause().stop().destroy()
        assertFalse(controller.get().apiServer.isRunning())
        SwingUtilities.invokeAndWait { Window.getWindows().forEach { it.dispose() } }
    }
}

/** Reads the URI's text once the server that start() launches in the background answers. */
fun awaitText(uri: URI): String {
    repeat(100) {
        try {
            return uri.toURL().readText()
        } catch (e: java.io.IOException) {
            Thread.sleep(100)
        }
    }
    return uri.toURL().readText()
}
