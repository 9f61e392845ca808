/*
 * Shows a web portal in a full-screen WebView and keeps navigation limited to a set of path
 * prefixes on one host. onCreate binds the views, configures the WebView, pull-to-refresh and
 * retry button, and then starts a background version check. That check makes the first page load,
 * or it shows a blocking update dialog instead. Each link the page follows goes through
 * isAllowedUrl, which decides whether it stays in the WebView, opens in another app, or is sent to
 * the login page. The page lifecycle callbacks share the overlay and offline views, switching them
 * between loading, loaded and failed states.
 */
package com.alvivio.yonetim

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import java.net.URL

class MainActivity : AppCompatActivity() {

    companion object {
        private const val OWNER_URL = "https://portal.example/owner/dashboard"
        private const val BASE_URL = "https://portal.example"
        private const val USER_AGENT_SUFFIX = "AlvivioYonetim-Android/1.0"
        private const val VERSION_CHECK_URL = "https://portal.example/api/app-version.json"
        private const val APP_VERSION = "1.0"

        /**
         * These are prefixes, not exact paths: isAllowedUrl accepts any path that starts with one
         * of them, so "/owner/dashboard" matches "/owner".
         */
        private val ALLOWED_PATHS = listOf(
            "/owner",
            "/desktop-login",
            "/login",
            "/giris",
            "/logout",
            "/password",
            "/sifremi-unuttum",
            "/sifre-sifirlama",
            "/sanctum",
            "/email/verify"
        )
    }

    /**
     * Bound in onCreate; every other method assumes onCreate has already run.
     */
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingOverlay: FrameLayout
    private lateinit var offlineView: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window.statusBarColor = Color.parseColor("#0a0a0a")
        window.navigationBarColor = Color.parseColor("#0a0a0a")

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        offlineView = findViewById(R.id.offlineView)

        setupWebView()
        setupSwipeRefresh()
        setupRetryButton()
        // Must stay last: this call makes the first load of OWNER_URL, and nothing else in
        // onCreate loads a page.
        checkAppVersion()
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Pages are fetched from the network instead of the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE

            // Keeps the default user agent and appends the suffix after a space.
            userAgentString = "$userAgentString $USER_AGENT_SUFFIX"

            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false

            loadWithOverviewMode = true
            useWideViewPort = true

            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            mediaPlaybackRequiresUserGesture = false
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request returns false, which lets the WebView load it as normal.
                val url = request?.url ?: return false
                val urlString = url.toString()

                return when (isAllowedUrl(urlString)) {
                    true -> false
                    null -> {
                        view?.loadUrl("$BASE_URL/login")
                        true
                    }
                    false -> {
                        try {
                            // If no app can open the URL, the exception is swallowed and true is
                            // still returned, so the tap does nothing.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlString)))
                        } catch (e: ActivityNotFoundException) {
                        }
                        true
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A new page load also hides the offline view, so a refresh or link clears an
                // earlier error screen.
                loadingOverlay.visibility = View.VISIBLE
                offlineView.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loadingOverlay.visibility = View.GONE
                // Stops the spinner started by a pull-to-refresh reload.
                swipeRefresh.isRefreshing = false

                // Tell the page it is running inside the mobile app
                view?.evaluateJavascript("""
                    (function() {
                        window.isMobileApp = true;
                        window.isAlvivioApp = true;
                        document.documentElement.classList.add('mobile-app-mode');
                        window.alvivioMobile = {
                            isMobile: true,
                            platform: 'android',
                            version: '${APP_VERSION}',
                            appType: 'owner'
                        };
                    })();
                """.trimIndent(), null)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures show the offline view; a failed image or script leaves
                // the current page visible.
                if (request?.isForMainFrame == true) {
                    loadingOverlay.visibility = View.GONE
                    offlineView.visibility = View.VISIBLE
                }
            }
        }

        webView.webChromeClient = WebChromeClient()
    }

    private fun setupSwipeRefresh() {
        swipeRefresh.setColorSchemeColors(Color.parseColor("#22c55e"))
        swipeRefresh.setOnRefreshListener {
            webView.reload()
        }
    }

    private fun setupRetryButton() {
        // Retry always goes back to OWNER_URL, not to the page that failed.
        findViewById<View>(R.id.btnRetry)?.setOnClickListener {
            offlineView.visibility = View.GONE
            webView.loadUrl(OWNER_URL)
        }
    }

    private fun checkAppVersion() {
        // Runs the network call off the main thread; results go back through runOnUiThread because
        // the WebView and the dialog must be used on the UI thread.
        Thread {
            try {
                val url = URL(VERSION_CHECK_URL)
                // Only the read timeout is set, to 10 seconds.
                val json = url.openConnection().apply { readTimeout = 10_000 }
                    .getInputStream().use { it.reader().readText() }

                val jsonObject = JSONObject(json)
                // A missing key or wrong type throws a JSONException, which lands in the catch
                // below and loads the portal as normal.
                val android = jsonObject.getJSONObject("android")
                val yonetim = android.getJSONObject("yonetim")

                val minVersion = yonetim.getString("min_version")
                val forceUpdate = yonetim.getBoolean("force_update")
                val storeUrl = yonetim.getString("store_url")
                val message = yonetim.getString("message")

                // Example: with APP_VERSION "1.0", min_version "1.2" and force_update true, the
                // dialog is shown and the portal is never loaded. If force_update is false, the
                // portal loads whatever the versions are.
                if (forceUpdate && isVersionOlder(APP_VERSION, minVersion)) {
                    runOnUiThread {
                        showForceUpdateDialog(message, storeUrl)
                    }
                } else {
                    runOnUiThread {
                        webView.loadUrl(OWNER_URL)
                    }
                }
            } catch (e: Exception) {
                // Any failure, whether network, parsing or missing fields, falls back to a normal
                // load, so the version check never blocks the app.
                runOnUiThread {
                    webView.loadUrl(OWNER_URL)
                }
            }
        }.start()
    }

    /**
     * Compares dotted versions one part at a time as numbers; missing or non-numeric parts count
     * as 0. "1.0" vs "1.0.1" gives true at the third part (0 < 1); "1.10" vs "1.9" gives false (10
     * > 9); equal versions give false.
     */
    private fun isVersionOlder(current: String, minimum: String): Boolean {
        val currentParts = current.split(".").map { it.toIntOrNull() ?: 0 }
        val minimumParts = minimum.split(".").map { it.toIntOrNull() ?: 0 }

        for (i in 0 until maxOf(currentParts.size, minimumParts.size)) {
            val c = currentParts.getOrElse(i) { 0 }
            val m = minimumParts.getOrElse(i) { 0 }
            if (c < m) return true
            if (c > m) return false
        }
        return false
    }

    private fun showForceUpdateDialog(message: String, storeUrl: String) {
        // The dialog cannot be cancelled; its only button opens the store URL and then closes this
        // activity.
        AlertDialog.Builder(this)
            .setTitle("Güncelleme Gerekli")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Güncelle") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
                finish()
            }
            .show()
    }

    // true: load in the WebView, false: open externally, null: site root, redirect to login
    private fun isAllowedUrl(urlString: String): Boolean? {
        // Any exception while parsing returns false, so the URL is treated as external.
        return try {
            val uri = Uri.parse(urlString)
            val host = uri.host ?: return false
            val path = uri.path ?: ""

            // The host must match exactly, so any other host, including other subdomains, is
            // opened outside the app.
            if (host != "portal.example" && host != "www.portal.example") {
                return false
            }

            when {
                ALLOWED_PATHS.any { allowedPath ->
                    path.startsWith(allowedPath)
                } -> true

                // The site root is checked after the prefixes; it returns null so the caller sends
                // it to the login page.
                path == "/" || path.isEmpty() -> null

                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the WebView history first and only falls back to the activity's
        // default when that history is empty.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
