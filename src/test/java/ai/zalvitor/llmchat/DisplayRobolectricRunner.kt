/*
 * Used through @RunWith by the tests here. The companion's init runs once, when this class first
 * loads, before any test can open a window.
 */
package ai.zalvitor.llmchat

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * RobolectricTestRunner sets java.awt.headless=true; where a display exists (Xvfb in CI) this sets
 * it back before anything touches AWT, so that setContent's window can open. Compose is left
 * uninstrumented, so its test clock and timeouts run on real time.
 */
class DisplayRobolectricRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Called for each test method; the builder keeps Robolectric's settings and only adds the
     * compose exclusion.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotInstrumentPackage("androidx.compose").build()

    companion object {
        init {
            if (System.getenv("DISPLAY") != null) System.setProperty("java.awt.headless", "false")
        }
    }
}
