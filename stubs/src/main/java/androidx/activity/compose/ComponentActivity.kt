// Stand-in for androidx.activity.compose.setContent, which no registry here serves: it hands the
// composition on to Compose for desktop, in a phone-sized window opened on the Swing thread, with the
// activity as LocalContext. Closing the window finishes the activity, as leaving the app does.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.platform.LocalContext
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * Unlike AndroidX's, this takes no parent CompositionContext and returns before anything shows;
 * the window opens later on the Swing thread.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    SwingUtilities.invokeLater {
        ComposeWindow().apply {
            title = activity.javaClass.simpleName
            size = Dimension(412, 860)
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) = activity.finish()
            })
            setContent { CompositionLocalProvider(LocalContext provides activity, content = content) }
            isVisible = true
        }
    }
}
