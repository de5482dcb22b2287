/*
 * Fetches the stored data for a device with a GET on the IO dispatcher and returns the
 * storage_data string, or null on any failure.
 */
package com.example.remote_camera.util

import android.util.Log

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun APIService.getDeviceStorageCoroutine(deviceId: String): String? = withContext(
    Dispatchers.IO) {
    try {
        // The device id is URL-encoded before it goes into the path, so a space becomes "+" and a
        // slash becomes "%2F".
        val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
        val urlStr = "https://service.example/common_service/api/v1/devices/storage/$encodedDeviceId"
        
        val resp = get(urlStr)
        if (resp.code == 200) {
            try {
                val map = gson.fromJson(resp.body, Map::class.java) as Map<String, Any>
                // A storage_data value that is absent or is not a string also gives null.
                map["storage_data"] as? String
            } catch (e: Exception) {
                Log.e("APIService", "getDeviceStorage: Failed to parse response", e)
                null
            }
        } else {
            Log.e("APIService", "getDeviceStorage failed with HTTP code: ${resp.code}")
            null
        }
    } catch (e: Exception) {
        Log.e("APIService", "getDeviceStorage failed", e)
        null
    }
}
