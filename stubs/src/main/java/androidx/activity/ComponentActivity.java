// Stand-in for androidx.activity's ComponentActivity, which no registry here serves: a plain
// android.app.Activity that setContent can show Compose content for.
package androidx.activity;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike AndroidX's, which also owns a lifecycle, ViewModels and back
 * presses.
 */
public class ComponentActivity extends Activity {}
