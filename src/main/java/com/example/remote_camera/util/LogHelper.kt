package com.example.remote_camera.util

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 日志工具：打印日志、上报到服务器（app/report），并提供设备 ID。
 */
object LogHelper {

    private const val TAG = "LogHelper"
    private const val PREFS_NAME = "app_preferences"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_ANDROID_ID_ALLOWED = "android_id_allowed"

    private var appContext: Context? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun init(context: Context) {
        appContext = context.applicationContext
        // The server's get_android_id switch is kept for getDeviceId; until it first answers,
        // reading is allowed, as when the request fails.
        scope.launch {
            val allowed = APIService.getAndroidIDAllowed()
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ANDROID_ID_ALLOWED, allowed).apply()
        }
    }

    /**
     * Logs the message and reports it to the server in the background; never blocks or throws.
     */
    fun printAndReport(msg: String) {
        Log.i(TAG, msg)
        val context = appContext ?: return
        scope.launch {
            try {
                if (!APIService.appReport(msg, getDeviceId(context))) Log.w(TAG, "Report rejected: $msg")
            } catch (e: Exception) {
                Log.w(TAG, "Report failed: $msg", e)
            }
        }
    }

    /**
     * The Android ID once privacy consent is given and the server allows reading it; otherwise
     * (or when it is blank) a random ID kept in this app's preferences.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return resolveDeviceId(PrivacyConsent.hasAgreed(context)) {
            if (prefs.getBoolean(KEY_ANDROID_ID_ALLOWED, true)) {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                null
            }
        } ?: prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}
