/*
 * Tests ambient light sampling under Robolectric, with no real sensor. Each test registers a
 * shadow light sensor or leaves the device without one, then calls sampleAmbientLight with a
 * duration in milliseconds and a RecordingPromise. It feeds lux readings through the shadow sensor
 * manager and checks the map the promise resolves with.
 */
package br.com.mivavo.app

import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class AmbientLightTest {
    private val application = RuntimeEnvironment.getApplication()
    private val sensorManager = shadowOf(application.getSystemService(SensorManager::class.java))
    /**
     * `single` fails unless the package returns exactly one module named "SystemSupport", so this
     * also checks how the module is registered.
     */
    private val module = SystemSupportPackage().createNativeModules(ReactApplicationContext(application))
        .single { it.getName() == "SystemSupport" } as SystemSupportModule

    @Test
    fun readingsGiveCountAverageMinimumAndMaximum() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        sensorManager.addSensor(sensor)
        val promise = RecordingPromise()
        // The readings below are sent right after this call, so the module's listener must already
        // be registered when it returns.
        module.sampleAmbientLight(2000.0, promise)
        for (lux in floatArrayOf(40f, 12f, 80f)) {
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(lux)).build())
        }

        // Average (40 + 12 + 80) / 3 = 132 / 3 = 44.0; the minimum is 12 and the maximum 80,
        // reported as doubles.
        val expected = mapOf("available" to true, "samples" to 3, "averageLux" to 44.0, "minLux" to 12.0, "maxLux" to 80.0)
        // await idles the main looper in 10 ms steps, so the 2000 ms window passes in virtual time
        // before the map is read.
        assertEquals(expected, promise.await().map)
        // The listener is expected to be unregistered once sampling ends.
        assertTrue(sensorManager.listeners.isEmpty())
    }

    @Test
    fun deviceWithoutLightSensorResolvesUnavailable() {
        val promise = RecordingPromise()
        // There is no sensor, so the promise is read without await: the test expects it to resolve
        // during the call, with no lux keys.
        module.sampleAmbientLight(3000.0, promise)

        assertEquals(mapOf("available" to false, "samples" to 0), promise.map)
    }

    @Test
    fun shortSamplingWithoutReadingsLastsOneSecondAndHasNoLux() {
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        val promise = RecordingPromise()
        module.sampleAmbientLight(10.0, promise)

        // Only 10 ms was asked for, but the test expects sampling to last at least one second:
        // still open at 999 ms and settled at exactly 1000 ms.
        ShadowLooper.idleMainLooper(999, MILLISECONDS)
        assertFalse(promise.isSettled)
        ShadowLooper.idleMainLooper(1, MILLISECONDS)
        assertEquals(mapOf("available" to true, "samples" to 0), promise.map)
    }
}
