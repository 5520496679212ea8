/*
 * Exposes two features to JavaScript as a React Native native module: a timed sample of the
 * ambient light sensor, and an APK update that is downloaded, checked against a SHA-256 hash and
 * handed to the system installer. Light sampling registers a sensor listener that collects
 * readings. A delayed main-thread callback then unregisters it and resolves a summary. The update
 * path streams the file on a single-thread executor while hashing it. It then renames the verified
 * file into place and opens either the installer or the unknown-sources settings screen. The
 * progress dialog's views are created, changed and cleared only inside posts to the main handler.
 */
package br.com.mivavo.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SystemSupportModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds this module in NativeModules under this key.
     */
    override fun getName(): String = "SystemSupport"

    /**
     * Resolves with available=false and samples=0 when the device has no light sensor. Otherwise
     * it resolves after the sampling window with the count and, when readings arrived, the
     * average, min and max lux.
     */
    @ReactMethod
    fun sampleAmbientLight(durationMs: Double, promise: Promise) {
        val manager = reactContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_LIGHT)

        if (sensor == null) {
            val unavailable = Arguments.createMap().apply {
                putBoolean("available", false)
                putInt("samples", 0)
            }
            promise.resolve(unavailable)
            return
        }

        // The listener is registered without a Handler and the summary runs through the main
        // looper, so both touch this list on the main thread.
        val samples = mutableListOf<Float>()
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Only values[0] is kept, and events with an empty values array are ignored.
                if (event.sensor.type == Sensor.TYPE_LIGHT && event.values.isNotEmpty()) {
                    samples.add(event.values[0])
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }

        manager.registerListener(
            listener,
            sensor,
            SensorManager.SENSOR_DELAY_NORMAL,
        )

        // The listener is unregistered first so no reading is added while the response is built.
        // The window is truncated and clamped: 500.0 becomes 1000 ms, 2500.9 becomes 2500 ms, and
        // 120000 becomes 60000 ms.
        Handler(Looper.getMainLooper()).postDelayed({
            manager.unregisterListener(listener)

            val response = Arguments.createMap().apply {
                putBoolean("available", true)
                putInt("samples", samples.size)
                // The statistics are written only when at least one reading arrived, so minOrNull
                // and maxOrNull are non-null here. With zero readings only available and samples
                // are returned.
                if (samples.isNotEmpty()) {
                    putDouble("averageLux", samples.average())
                    putDouble("minLux", samples.minOrNull()!!.toDouble())
                    putDouble("maxLux", samples.maxOrNull()!!.toDouble())
                }
            }

            promise.resolve(response)
        }, durationMs.toLong().coerceIn(1000L, 60000L))
    }

    /**
     * Resolves "installer-opened" or "permission-required". Rejects UPDATE_BUSY while another
     * download is marked running, and UPDATE_DOWNLOAD_FAILED for any exception thrown during the
     * download.
     */
    @ReactMethod
    fun downloadAndInstallUpdate(
        downloadUrl: String,
        expectedSha256: String,
        versionName: String,
        promise: Promise,
    ) {
        if (updateDownloadRunning) {
            promise.reject("UPDATE_BUSY", "Já existe uma atualização sendo baixada.")
            return
        }

        // The flag is cleared in the finally block of the background task, on success and on
        // failure alike.
        updateDownloadRunning = true
        showUpdateDialog(versionName)

        // The single-thread executor also runs installDownloadedUpdate, so an install request
        // queued during a download waits until the download ends.
        updateExecutor.execute {
            var connection: HttpURLConnection? = null
            try {
                val updateDir = File(reactContext.cacheDir, "updates").apply { mkdirs() }
                val partialFile = File(updateDir, "somos-enigma-update.apk.part")
                val targetFile = File(updateDir, "somos-enigma-update.apk")
                // Leftover files from an earlier attempt are removed, so a stale verified APK is
                // never opened after a failed download.
                partialFile.delete()
                targetFile.delete()

                connection = URL(downloadUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.instanceFollowRedirects = true
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive")
                connection.connect()

                // A non-2xx status throws. The catch below turns it into a rejection, and the
                // dialog is dismissed.
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(
                        "Servidor retornou HTTP ${connection.responseCode} ao baixar a atualização.",
                    )
                }

                // contentLengthLong is -1 when the server sends no length, and that case takes the
                // indeterminate branch below.
                val totalBytes = connection.contentLengthLong
                val digest = MessageDigest.getInstance("SHA-256")
                var bytesRead = 0L
                var lastPercent = -1

                connection.inputStream.use { input ->
                    partialFile.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break

                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            bytesRead += read

                            if (totalBytes > 0) {
                                // For example, 3,000,000 of 12,000,000 bytes gives 25. The dialog
                                // is posted only when the whole percent changes, so at most 101
                                // determinate updates are posted.
                                val percent = ((bytesRead * 100) / totalBytes).toInt().coerceIn(0, 100)
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    updateDownloadDialog(
                                        message = "Baixando versão $versionName… $percent%",
                                        progress = percent,
                                        indeterminate = false,
                                    )
                                }
                            } else {
                                // With an unknown length, this update is posted for every chunk
                                // read.
                                updateDownloadDialog(
                                    message = "Baixando versão $versionName…",
                                    progress = 0,
                                    indeterminate = true,
                                )
                            }
                        }
                    }
                }

                updateDownloadDialog(
                    message = "Verificando atualização…",
                    progress = 100,
                    indeterminate = true,
                )

                // Each byte is masked to 0..255 and written as two lowercase hex digits: -1
                // becomes "ff" and 10 becomes "0a".
                val actualSha256 = digest.digest().joinToString(separator = "") { byte: Byte ->
                    (byte.toInt() and 0xff).toString(16).padStart(2, '0')
                }
                // The downloaded package must match the expected hash.
                val expectedHex = expectedSha256.removePrefix("sha256:").trim().lowercase()
                // The prefix is stripped before lowercasing, so "sha256:ABCD " becomes "abcd",
                // while an uppercase "SHA256:" prefix stays and fails the comparison. A blank
                // expected hash always fails.
                if (expectedHex.isBlank() || actualSha256 != expectedHex) {
                    partialFile.delete()
                    throw SecurityException("A verificação de integridade da atualização falhou.")
                }

                // If rename fails, for example across file systems, the file is copied over the
                // target and the partial file is deleted.
                if (!partialFile.renameTo(targetFile)) {
                    partialFile.copyTo(targetFile, overwrite = true)
                    partialFile.delete()
                }

                updateDownloadDialog("Pronto. Abrindo instalador…", 100, indeterminate = false)
                // Without install permission, the verified APK stays in the cache. Once the user
                // grants permission, installDownloadedUpdate can open it without downloading
                // again.
                if (!canRequestPackageInstalls()) {
                    dismissUpdateDialog()
                    openUnknownSourcesSettings()
                    promise.resolve("permission-required")
                    return@execute
                }

                openPackageInstaller(targetFile)
                dismissUpdateDialog()
                promise.resolve("installer-opened")
            } catch (error: Exception) {
                dismissUpdateDialog()
                promise.reject("UPDATE_DOWNLOAD_FAILED", error)
            } finally {
                // The finally block runs after return@execute too, so the permission-required path
                // also clears the busy flag.
                connection?.disconnect()
                updateDownloadRunning = false
            }
        }
    }

    /**
     * This method does not check updateDownloadRunning; ordering with a running download comes
     * only from the shared executor.
     */
    @ReactMethod
    fun installDownloadedUpdate(promise: Promise) {
        updateExecutor.execute {
            try {
                val targetFile = File(File(reactContext.cacheDir, "updates"), "somos-enigma-update.apk")
                // A missing or zero-length file rejects with UPDATE_FILE_MISSING.
                if (!targetFile.isFile || targetFile.length() <= 0L) {
                    promise.reject("UPDATE_FILE_MISSING", "O arquivo da atualização não está mais disponível.")
                    return@execute
                }

                // Unlike the download path, this path resolves without opening the settings
                // screen.
                if (!canRequestPackageInstalls()) {
                    promise.resolve("permission-required")
                    return@execute
                }

                updateDownloadDialog("Pronto. Abrindo instalador…", 100, indeterminate = false)
                openPackageInstaller(targetFile)
                dismissUpdateDialog()
                promise.resolve("installer-opened")
            } catch (error: Exception) {
                dismissUpdateDialog()
                promise.reject("UPDATE_INSTALL_FAILED", error)
            }
        }
    }

    /**
     * Below Android O there is no per-app install permission, so this returns true.
     */
    private fun canRequestPackageInstalls(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            reactContext.packageManager.canRequestPackageInstalls()
    }

    private fun openUnknownSourcesSettings() {
        // The per-app unknown-sources settings screen exists only from Android O, so older
        // versions return without opening anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${reactContext.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        reactContext.startActivity(intent)
    }

    /**
     * The authority must match a FileProvider declared for this package. The read grant lets the
     * installer open the content URI.
     */
    private fun openPackageInstaller(apkFile: File) {
        val apkUri = FileProvider.getUriForFile(
            reactContext,
            "${reactContext.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        reactContext.startActivity(intent)
    }

    private fun showUpdateDialog(versionName: String) {
        mainHandler.post {
            // With no current activity, no dialog is built and the fields stay null. Later
            // updateDownloadDialog and dismissUpdateDialog calls then change nothing.
            val activity = reactContext.currentActivity ?: return@post
            val density = activity.resources.displayMetrics.density
            val padding = (24 * density).toInt()

            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding / 2, padding, padding)
            }

            val status = TextView(activity).apply {
                text = "Baixando versão $versionName… 0%"
                textSize = 16f
                setPadding(0, 0, 0, (12 * density).toInt())
            }

            val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                this.progress = 0
                isIndeterminate = false
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            }

            container.addView(status)
            container.addView(progress)
            updateStatusText = status
            updateProgressBar = progress
            // A dialog left from an earlier run is dismissed before its reference is replaced.
            updateDialog?.dismiss()
            updateDialog = AlertDialog.Builder(activity)
                .setTitle("Atualizando Somos o Enigma")
                .setView(container)
                .setCancelable(false)
                .create()
            updateDialog?.show()
        }
    }

    private fun updateDownloadDialog(message: String, progress: Int, indeterminate: Boolean) {
        mainHandler.post {
            updateStatusText?.text = message
            // In indeterminate mode the previous progress value is left as it is.
            updateProgressBar?.isIndeterminate = indeterminate
            if (!indeterminate) {
                updateProgressBar?.progress = progress.coerceIn(0, 100)
            }
        }
    }

    private fun dismissUpdateDialog() {
        mainHandler.post {
            // The view references are cleared so later progress posts do nothing.
            updateDialog?.dismiss()
            updateDialog = null
            updateStatusText = null
            updateProgressBar = null
        }
    }

    @Volatile
    private var updateDownloadRunning = false

    private val updateExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This field and the two below are read and written only inside mainHandler posts.
     */
    private var updateDialog: AlertDialog? = null

    private var updateStatusText: TextView? = null

    private var updateProgressBar: ProgressBar? = null
}
