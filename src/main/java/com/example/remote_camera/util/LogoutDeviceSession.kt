/*
 * Sends a forced-logout POST for one of a user's devices on the IO dispatcher, with the user and
 * device ids as a JSON body.
 */
package com.example.remote_camera.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Forces log out of a specified device.
 * POST /api/v1/devices/logout?app_key=remote_snap
 */
suspend fun APIService.logoutDeviceSession(userId: String, deviceId: String): Any {
    return withContext(Dispatchers.IO) {
        try {
            val body = gson.toJson(mapOf("user_id" to userId, "device_id" to deviceId))
            val url = "https://api.remote-camera.example/common_service/api/v1/devices/logout?app_key=remote_snap"
            // The result of post is returned as is; the catch branch only logs.
            post(url, body)
        } catch (e: Exception) {
            Log.e("APIService", "logoutDeviceSession failed", e)
        }
    }
}
