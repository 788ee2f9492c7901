/*
 * run drives Robolectric's main looper every 100 ms until the activity is finishing, then pauses,
 * stops and destroys it. main runs that test through JUnitCore, prints each failure's trace and
 * exits with 0 on success and 1 otherwise.
 */
package ai.zalvitor.llmchat

import android.os.Looper
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would, with Robolectric as the host: MainActivity runs, its window shows
 * and the API answers on port 8000 until Back is pressed or the window is closed.
 */
@RunWith(DisplayRobolectricRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        while (!controller.get().isFinishing) {
            // Under Robolectric, main-thread work posted by the activity runs when the looper is
            // idled, which this loop does.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        controller.pause().stop().destroy()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
