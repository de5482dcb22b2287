/*
 * Sends feedback (os, device name, advice) as a JSON POST on the IO dispatcher and reports whether
 * the server accepted it; any failure, including an exception, yields false.
 */
package com.example.remote_camera.util

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun APIService.addFeedbackCoroutine(os: String, deviceName: String, advice: String): Boolean = withContext(
    Dispatchers.IO) {
    try {
        val url = "https://service.example/common_service/api/v1/advice/add?app_key=YOUR_APP_KEY"
        val body = mapOf("os" to os, "device_name" to deviceName, "advice" to advice)
        val resp = post(url, gson.toJson(body))
        if (resp.code == 200) {
            val map = gson.fromJson(resp.body, Map::class.java) as Map<String, Any>
            // Only a JSON boolean true counts as success; a string "true" or a missing field gives
            // false.
            return@withContext (map["success"] == true)
        }
        false
    } catch (e: Exception) {
        Log.e("APIService", "addFeedback failed", e)
        false
    }
}
