package br.com.mivavo.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS

/** Receives what a call resolves or rejects, as the app's JavaScript would. */
class RecordingPromise : Promise {
    private val settled = CountDownLatch(1)

    @Volatile var value: Any? = null

    @Volatile var code: String? = null

    @Volatile var message: String? = null

    val isSettled: Boolean get() = settled.count == 0L

    /** The resolved map's entries, by key. */
    val map: Map<String, Any?> get() = (value as WritableMap).toHashMap().toSortedMap()

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?) {
        this.code = code
        this.message = message
        settled.countDown()
    }

    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)

    /** Runs the main looper, as the app's main thread would, until the call settles. */
    fun await(): RecordingPromise {
        repeat(20_000) {
            if (settled.await(1, MILLISECONDS)) return this
            ShadowLooper.idleMainLooper(10, MILLISECONDS)
        }
        throw AssertionError("the call did not settle")
    }
}
