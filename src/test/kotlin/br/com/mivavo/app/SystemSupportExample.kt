/*
 * Drives the module by hand from system properties and prints what happens, without asserting
 * anything. When "url" is empty it samples ambient light, using "lux" readings and "durationMs".
 * Otherwise it downloads an update with "url", "sha256" and "version". If that download resolves
 * "permission-required", it grants installs and calls installDownloadedUpdate. Every call goes
 * through `call`, which invokes the method by reflection, waits for the promise and prints the
 * result and the activities started.
 */
package br.com.mivavo.app

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Plays React Native's part: takes the app's package, resumes it with a screen and calls the
 * module named "SystemSupport" as the app's JavaScript does. See README.md for its inputs.
 */
@RunWith(RobolectricTestRunner::class)
class SystemSupportExample {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val reactContext = ReactApplicationContext(application)
        // Resuming the host with a set-up activity gives the module a current activity, which
        // UpdateTest shows the progress dialog is attached to.
        reactContext.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val module = SystemSupportPackage().createNativeModules(reactContext)
            .first { it.getName() == "SystemSupport" }

        // A missing property becomes "", which selects the light sampling path.
        val url = System.getProperty("url").orEmpty()
        if (url.isEmpty()) {
            sampleAmbientLight(module)
        } else {
            val answer = call(module, "downloadAndInstallUpdate", url,
                System.getProperty("sha256").orEmpty(), System.getProperty("version").orEmpty())
            // The install retry happens only after a download that stopped for lack of permission;
            // other results end the run.
            if (answer.value == "permission-required") {
                // The user allows installs from this app on the settings screen that opened.
                shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
                call(module, "installDownloadedUpdate")
            }
        }
    }

    private fun sampleAmbientLight(module: NativeModule) {
        // Splitting "" gives [""], which the filter removes, so no "lux" means an empty list. "40,
        // 12" gives "40" and " 12", which are trimmed when parsed.
        val lux = System.getProperty("lux").orEmpty().split(',').filter { it.isNotBlank() }
        val sensorManager = shadowOf(application.getSystemService(SensorManager::class.java))
        // With no readings, no sensor is registered, so the module sees a device without a light
        // sensor.
        val sensor = if (lux.isEmpty()) null else ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        sensor?.let { sensorManager.addSensor(it) }
        // durationMs defaults to "3000" and must parse as a double. The lambda runs after the
        // method returns, so its events reach a listener that is already registered.
        call(module, "sampleAmbientLight", System.getProperty("durationMs", "3000").toDouble()) {
            for (reading in lux) {
                // sensor is non-null here because the loop only runs when lux is non-empty.
                val event = SensorEventBuilder.newBuilder(sensor, floatArrayOf(reading.trim().toFloat()))
                sensorManager.sendSensorEventToListeners(event.build())
            }
        }
    }

    /** Calls a @ReactMethod by name, as React Native does, then prints how it settled. */
    private fun call(module: NativeModule, name: String, vararg args: Any, whileRunning: () -> Unit = {}): RecordingPromise {
        val promise = RecordingPromise()
        // Exactly one public method may have this name and @ReactMethod. The promise is appended
        // as the last argument, so args must match the other parameters in count and boxed type.
        module.javaClass.methods
            .single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(module, *args, promise)
        // Runs before await, so injected events arrive while the call is still open.
        whileRunning()
        promise.await()
        // Rejection is checked first because only reject sets code.
        println(when {
            promise.code != null -> "$name rejected ${promise.code}: ${promise.message}"
            promise.value is WritableMap -> "$name resolved ${promise.map}"
            else -> "$name resolved ${promise.value}"
        })
        val shadowApplication = shadowOf(application)
        // generateSequence stops at the first null, so this drains every queued started activity
        // and later calls print only their own.
        generateSequence { shadowApplication.nextStartedActivity }.forEach {
            println("  started ${it.action} ${it.data} ${it.type}")
        }
        return promise
    }
}
