// Stands in for React Native's bridge (com.facebook.react.bridge): its own classes load a JNI
// library built for Android only, so this JVM gets plain types with just the members the app calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

open class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext) {
    var currentActivity: Activity? = null
        private set

    /** React Native calls this when the app's screen resumes. */
    fun onHostResume(activity: Activity?) {
        currentActivity = activity
    }
}

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, throwable: Throwable?)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

class WritableMap {
    private val values = HashMap<String, Any?>()

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun putInt(key: String, value: Int) {
        values[key] = value
    }

    fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableMap()
}
