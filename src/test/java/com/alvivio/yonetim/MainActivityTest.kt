/*
 * Drives the launcher activity under Robolectric and checks its WebView wiring: the loading
 * overlay, the offline view, link routing, pull to refresh and back handling. Each test first
 * waits until the start-up version check has let the WebView load a URL, because no portal server
 * runs here and the check has to fail before the dashboard appears. The checks then call the
 * captured WebViewClient directly, or dispatch touches and keys, and read the results from the
 * WebView shadow. `launch` and `waitFor` are top-level so that VersionCheckTest shares them.
 */
package com.alvivio.yonetim

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The URL that every start path is expected to load once the version check allows it.
 */
const val DASHBOARD = "https://portal.example/owner/dashboard"

/** Starts the activity that the manifest names as the launcher, as the home screen does. */
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() runs create, start, resume and visible, so the views exist and the version check has
    // started before this returns.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Runs the main looper until [done] holds, while the version check runs on its own thread. */
fun waitFor(done: () -> Boolean) {
    // Allows up to 400 rounds of about 50 ms each, roughly 20 seconds, before failing.
    repeat(400) {
        // Idling runs any main-thread work the background thread has posted, such as loading the
        // dashboard, before the condition is checked again.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a freshly launched activity
     * and these views belong to it.
     */
    private val activity = launch()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val web = shadowOf(webView)
    /**
     * The client the activity installed during setup; the tests call its callbacks directly
     * instead of loading real pages.
     */
    private val client = web.webViewClient
    private val overlay = activity.findViewById<View>(R.id.loadingOverlay)
    private val offline = activity.findViewById<View>(R.id.offlineView)
    private val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

    /**
     * A request with a fixed GET method and a user gesture; only the URL and the main-frame flag
     * vary between tests.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A DNS failure, which stands for the device being offline.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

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

    @Test
    fun routesLinks() {
        loaded()
        for (url in listOf("https://portal.example/owner/bookings", "https://www.portal.example/login")) {
            // false means the WebView keeps the navigation: owner pages and the login page on the
            // www host stay in the app, and nothing external is started.
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        // The bare site root is consumed and redirected to the login page inside the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/")))
        assertEquals("https://portal.example/login", web.lastLoadedUrl)

        // Other hosts, non-owner paths and mail links are consumed and handed to the system as
        // ACTION_VIEW intents with the URL unchanged.
        for (url in listOf("https://example.org/owner", "https://portal.example/blog", "mailto:info@portal.example")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // After this, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, so the tel link must still return true without that exception escaping.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+905551234567")))
    }

    @Test
    fun showsPageStatesAndTellsThePageItIsInTheApp() {
        loaded()
        // The offline view is forced visible first, so the test proves that onPageStarted hides
        // it.
        offline.visibility = View.VISIBLE
        client.onPageStarted(webView, DASHBOARD, null)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, offline.visibility)

        swipeRefresh.isRefreshing = true
        client.onPageFinished(webView, DASHBOARD)
        assertEquals(View.GONE, overlay.visibility)
        assertFalse(swipeRefresh.isRefreshing)
        // Whitespace is stripped so that the injected script's layout does not affect the checks.
        val script = web.lastEvaluatedJavascript.replace(Regex("\\s"), "")
        assertTrue(script, script.contains("window.isMobileApp=true;"))
        assertTrue(script, script.contains("window.alvivioMobile={isMobile:true,platform:'android',version:'1.0',appType:'owner'}"))
    }

    @Test
    fun showsOfflineViewOnlyForMainFrameErrorsAndRetriesTheDashboard() {
        loaded()
        client.onPageStarted(webView, "https://portal.example/owner/bookings", null)
        // An error on a subresource such as an image leaves the overlay up and the offline view
        // hidden.
        client.onReceivedError(webView, request("https://portal.example/img/logo.png", mainFrame = false), error)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, offline.visibility)

        // The failing page is loaded first so that the WebView's current URL matches the
        // main-frame error that follows.
        webView.loadUrl("https://portal.example/owner/bookings")
        client.onReceivedError(webView, request("https://portal.example/owner/bookings"), error)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, offline.visibility)

        assertTrue(activity.findViewById<View>(R.id.btnRetry).performClick())
        assertEquals(View.GONE, offline.visibility)
        // Retry loads the dashboard, not the page that failed.
        assertEquals(DASHBOARD, web.lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsOnce() {
        loaded()
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) =
            swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, 160f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 40f)
        // The finger moves from 40 to 400 in steps of 20, a 360-pixel drag, which is far enough to
        // start a refresh.
        for (y in 60..400 step 20) touch(MotionEvent.ACTION_MOVE, y.toFloat())
        touch(MotionEvent.ACTION_UP, 400f)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(swipeRefresh.isRefreshing)

        // A device ends the spinner's move into place with this call; Robolectric never makes it.
        val spinner = (0 until swipeRefresh.childCount).map(swipeRefresh::getChildAt).first { it !== webView }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        // Exactly one reload proves the refresh listener fires once for one gesture.
        assertEquals(1, web.reloadInvocations)

        client.onPageFinished(webView, DASHBOARD)
        assertFalse(swipeRefresh.isRefreshing)
    }

    @Test
    fun backStepsThroughWebHistoryThenCloses() {
        loaded()
        fun pressBack() {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        // Back goes to the WebView while it reports history, and otherwise finishes the activity.
        web.setCanGoBack(true)
        pressBack()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        pressBack()
        assertTrue(activity.isFinishing)
    }
}
