/*
 * Robolectric tests of the update screen against a local HTTPS MockWebServer. The server serves
 * one 50,000-byte file at full speed or throttled, never answers one path, and returns 404 for
 * every other path. Each test opens the screen through UpdateStart.launch, which records every
 * text the percent label takes. The tests then check the started install intent, the file in the
 * external cache dir, the error toast, and whether the activity finishes. Before each test, one
 * setup method starts the server and makes HttpsURLConnection trust its certificate, and the other
 * empties FileProvider's static root cache.
 */
package ui.update

import android.content.Intent
import android.view.KeyEvent

import androidx.core.content.FileProvider

import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {

    /**
     * Each byte is its index wrapped to a byte, so a dropped, repeated or reordered chunk changes
     * the content that assertArrayEquals compares.
     */
    private val apk = ByteArray(50_000) { it.toByte() }
    private val server = MockWebServer()

    @Before
    fun serveOverHttps() {
        // The subject alternative name is the canonical name of localhost, so hostname
        // verification accepts the server's URLs.
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName(InetAddress.getByName("localhost").canonicalHostName)
            .build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // This replaces the process-wide default with a factory that trusts only this self-signed
        // certificate, so every later HttpsURLConnection handshake with the server succeeds.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request : RecordedRequest) =
                when(request.path) {
                    "/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                    "/slow.apk" -> MockResponse().setBody(Buffer().write(apk)).throttleBody(5_000L, 100L, TimeUnit.MILLISECONDS)
                    "/unanswered.apk" -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                    else -> MockResponse().setResponseCode(404)
                }
        }
        server.start()
    }

    /** FileProvider keeps the roots of the first test's cache dir, and each test has a dir of its own. */
    @Before
    fun forgetFormerRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run {
            isAccessible = true
            set(null, HashMap<String, Any>())
        }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun downloadsTheFileThenStartsTheInstaller() {
        // With the default wait, launch returns only after the activity is finishing or a minute
        // has passed.
        val screen = UpdateStart.launch(server.url("/app.apk").toString())

        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("it.ltmc.bingo.flutter_inappwebview_android.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(screen.activity.externalCacheDir, "app.apk").readBytes())
        // Earlier entries are the intermediate progress texts, and only the last must read full.
        assertEquals("100% completato", screen.percents.last())
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun recreatedScreenDropsTheFormerDownload() {
        // Progress text must appear before recreation, which proves the first download is running
        // when the activity is replaced.
        val first = UpdateStart.launch(server.url("/slow.apk").toString(), wait = false)
        UpdateStart.runUntil { first.percents.isNotEmpty() }

        // recreate swaps in a new UpdateActivity instance, and get returns that new instance.
        val second = first.controller.recreate().get()
        UpdateStart.runUntil { second.isFinishing }

        assertNotNull(shadowOf(second).nextStartedActivity)
        // The old instance started nothing, so the result of its download was dropped.
        assertNull(shadowOf(first.activity).nextStartedActivity)
        assertArrayEquals(apk, File(second.externalCacheDir, "slow.apk").readBytes())
    }

    @Test
    fun failedDownloadShowsTheToastAndFinishes() {
        // This path falls to the dispatcher's else branch and gets a 404.
        val screen = UpdateStart.launch(server.url("/missing.apk").toString())

        assertEquals("Impossibile scaricare il file, riprovare più tardi", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.activity.isFinishing)
        assertNull(shadowOf(screen.activity).nextStartedActivity)
    }

    @Test
    fun backKeyLeavesTheScreenOpen() {
        // The request never gets a reply, so the screen is still downloading when back is pressed.
        val activity = UpdateStart.launch(server.url("/unanswered.apk").toString(), wait = false).activity

        // A full back press needs both the down and the up event.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

        assertFalse(activity.isFinishing)
    }
}
