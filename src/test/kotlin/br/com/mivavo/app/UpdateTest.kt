/*
 * Tests downloading and installing an update. The download comes from a local HTTP server on a
 * free port that serves a fixed 200,000-byte body. The expected hash is computed from that body.
 * "/slow.apk" blocks on the release latch, which keeps a download running until a test counts the
 * latch down. The tests check the promise's value or code, the intents started, and what stays in
 * cache/updates.
 */
package br.com.mivavo.app

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val application = RuntimeEnvironment.getApplication()
    private val reactContext = ReactApplicationContext(application)
    private val module = SystemSupportPackage().createNativeModules(reactContext)
        .single { it.getName() == "SystemSupport" } as SystemSupportModule
    private val updateDir = File(application.cacheDir, "updates")
    /**
     * Each byte is index * 31 truncated to a byte, so the body and its hash are the same in every
     * run.
     */
    private val body = ByteArray(200_000) { (it * 31).toByte() }
    /**
     * Uppercase hex, 64 characters. The tests pass it both bare and with a "sha256:" prefix, and
     * expect both forms to be accepted.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(body)
        .joinToString("") { "%02X".format(it) }
    private val release = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, and backlog 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app.apk") { send(it) }
        createContext("/slow.apk") { release.await(); send(it) }
        start()
    }

    private fun send(exchange: HttpExchange) {
        // Sends a fixed Content-Length equal to the body size before writing the body.
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * Reads the port that was actually bound.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Returns the promise without waiting, so a test can act while the download runs.
     */
    private fun download(hash: String, path: String = "/app.apk") =
        RecordingPromise().also { module.downloadAndInstallUpdate(url(path), hash, "9.9", it) }

    private fun installDownloaded() = RecordingPromise().also { module.installDownloadedUpdate(it) }.await()

    private fun allowInstalls() = shadowOf(application.packageManager).setCanRequestPackageInstalls(true)

    private fun nextStartedActivity(): Intent = shadowOf(application).nextStartedActivity

    private fun assertInstallerOpened(promise: RecordingPromise) {
        assertEquals("installer-opened", promise.value)
        val intent = nextStartedActivity()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://br.com.mivavo.app.fileprovider/updates/somos-enigma-update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The read grant lets the installer open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /** FileProvider keeps each authority's paths for the process; each test has a new cache folder. */
    @Before
    fun forgetFileProviderPaths() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() {
        // Releasing the latch before stopping lets any handler blocked in "/slow.apk" return.
        release.countDown()
        server.stop(0)
    }

    @Test
    fun checkedDownloadAsksForInstallPermissionAndKeepsThePackage() {
        // Installs are not allowed by default, so a matching download is expected to stop at the
        // settings screen.
        assertEquals("permission-required", download("sha256:$sha256").await().value)

        val intent = nextStartedActivity()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:br.com.mivavo.app", intent.dataString)
        // The verified package stays on disk for a later installDownloadedUpdate.
        assertArrayEquals(body, File(updateDir, "somos-enigma-update.apk").readBytes())
    }

    @Test
    fun checkedDownloadOpensInstallerWhenInstallsAreAllowed() {
        allowInstalls()
        assertInstallerOpened(download(sha256).await())
    }

    @Test
    fun failedDownloadsRejectAndLeaveNoPackage() {
        // Each pair is expected to fail the download. The third keeps the correct hash but asks
        // for a path the server has no context for.
        for ((hash, path) in listOf("0".repeat(64) to "/app.apk", "" to "/app.apk", sha256 to "/missing.apk")) {
            assertEquals("UPDATE_DOWNLOAD_FAILED", download(hash, path).await().code)
            // Queued behind the download on the module's thread, so it also waits out the busy flag.
            assertEquals("UPDATE_FILE_MISSING", installDownloaded().code)
            // A rejected download must leave no file behind, partial or complete.
            assertEquals(emptyList<String>(), updateDir.list()!!.toList())
        }
        // No settings or installer screen may open for any failure.
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun runningDownloadShowsProgressAndRefusesAnother() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The module needs a resumed activity to show its progress dialog.
        reactContext.onHostResume(activity)
        val running = download(sha256, "/slow.apk")
        // Lets posted main-thread work run, so the dialog appears while the server is still
        // blocked.
        ShadowLooper.idleMainLooper()

        val shown = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shown.isShowing)
        assertSame(activity, (shown.context as ContextWrapper).baseContext)
        val dialog = shadowOf(shown)
        assertEquals("Atualizando Somos o Enigma", dialog.title)
        // The text shows the version passed in (9.9) and 0%, because no bytes have arrived yet.
        assertEquals("Baixando versão 9.9… 0%", ((dialog.view as LinearLayout).getChildAt(0) as TextView).text)
        // A second download while the first is blocked is expected to reject immediately, without
        // waiting.
        assertEquals("UPDATE_BUSY", download(sha256).code)

        // Unblocks the server; once the download finishes, the dialog must be dismissed.
        release.countDown()
        assertEquals("permission-required", running.await().value)
        assertFalse(shown.isShowing)
    }

    @Test
    fun installDownloadedUpdateNeedsThePackageAndThePermission() {
        assertEquals("UPDATE_FILE_MISSING", installDownloaded().code)

        // Writes the package straight to the file a download would leave, skipping the download.
        updateDir.mkdirs()
        File(updateDir, "somos-enigma-update.apk").writeBytes(body)
        // Permission is checked after the file, so this resolves permission-required until
        // installs are allowed.
        assertEquals("permission-required", installDownloaded().value)
        allowInstalls()
        assertInstallerOpened(installDownloaded())
    }
}
