/*
 * Checks how the start-up version check reacts to a served version file, using a local HTTPS
 * MockWebServer whose certificate names the portal host. Before each test a certificate is
 * generated, the server is made to present it, and the JVM default HttpsURLConnection factory is
 * set to trust it. `start` queues one JSON reply, launches the activity, waits for either a dialog
 * or a page load, and confirms that the version file path was requested. The forced-update dialog
 * blocks the dashboard and sends the user to the store, and every other reply, including no reply
 * at all, ends on the dashboard.
 */
package com.alvivio.yonetim

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/** The portal, played over HTTPS on this machine; src/test/hosts points portal.example here. */
@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {

    private val server = MockWebServer()

    @Before
    fun startPortal() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("portal.example").build()
        // The false argument serves the HTTPS connections directly rather than as a tunnel proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
        // Port 443 is used so that an https URL with no port reaches this server.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun stopPortal() = server.shutdown()

    private fun start(minVersion: String, forceUpdate: Boolean, message: String? = "Yeni sürümü yükleyin"): Activity {
        // listOfNotNull drops the message field when it is null. For example, start("1.0.1", true)
        // gives a body with min_version "1.0.1", force_update true, the store URL and the message.
        val fields = listOfNotNull("\"min_version\": \"$minVersion\"", "\"force_update\": $forceUpdate",
            "\"store_url\": \"market://details?id=com.alvivio.yonetim\"", message?.let { "\"message\": \"$it\"" })
        server.enqueue(MockResponse().setBody("{\"android\": {\"yonetim\": {${fields.joinToString()}}}}"))
        val activity = launch()
        // Either outcome ends the wait: a dialog for a forced update, or a loaded URL otherwise.
        waitFor { ShadowDialog.getLatestDialog() != null || loadedUrl(activity) != null }
        assertEquals("/api/app-version.json", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        return activity
    }

    private fun loadedUrl(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun olderVersionMustUpdateBeforeTheDashboard() {
        val activity = start("1.0.1", forceUpdate = true)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Yeni sürümü yükleyin", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Back does not dismiss the forced dialog, and the dashboard stays unloaded.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertNull(loadedUrl(activity))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.alvivio.yonetim", store.dataString)
        // Opening the store also finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dashboardLoadsWhenNoUpdateIsForced() {
        // The cases are a minimum of "1", which is not above the app's 1.0; an update that is not
        // forced; and a forced update with no message, none of which may show a dialog.
        for (case in listOf({ start("1", forceUpdate = true) }, { start("2.0", forceUpdate = false) },
                { start("2.0", forceUpdate = true, message = null) })) {
            val activity = case()
            assertEquals(DASHBOARD, loadedUrl(activity))
            assertNull(ShadowDialog.getLatestDialog())
        }
        // The server accepts the connection but never answers, so the dashboard must still load
        // once the check gives up.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        launch().let { waitFor { loadedUrl(it) == DASHBOARD } }
    }
}
