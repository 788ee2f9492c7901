// Stand-in for Android Compose's LocalContext, which Compose for desktop lacks: the host
// (setContent, or a test) provides the Context.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
