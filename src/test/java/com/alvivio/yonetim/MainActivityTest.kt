package com.alvivio.yonetim

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val DASHBOARD = "https://portal.example/owner/dashboard"

/** Starts the activity that the manifest names as the launcher, as the home screen does. */
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Runs the main looper until [done] holds, while the version check runs on its own thread. */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = launch()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val web = shadowOf(webView)
    private val overlay = activity.findViewById<View>(R.id.loadingOverlay)
    private val offline = activity.findViewById<View>(R.id.offlineView)

    private fun loaded() = waitFor { web.lastLoadedUrl != null }

    @Test
    fun startsWithOverlayThenLoadsDashboardWhenPortalIsUnreachable() {
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, offline.visibility)
        loaded()
        assertEquals(DASHBOARD, web.lastLoadedUrl)
        webView.settings.run {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
            assertTrue(userAgentString.endsWith(" AlvivioYonetim-Android/1.0"))
        }
    }
}
