/*
 * Sends a report and an optional device id as URL-encoded query parameters in a POST with no body,
 * on the IO dispatcher. It returns true for any HTTP 200 whatever the response body says, and
 * false otherwise.
 */
package com.example.remote_camera.util

import android.util.Log

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun APIService.appReportCoroutine(report: String, deviceId: String?): Boolean = withContext(
    Dispatchers.IO) {
    try {
        val urlBase = "https://logserver.service.example/api/v1/app/report"
        var finalUrlStr = "$urlBase?app_name=YOUR_APP_NAME&report=${URLEncoder.encode(report, "UTF-8")}"
        // When deviceId is null, the device_id parameter is left out entirely.
        if (deviceId != null) {
            finalUrlStr += "&device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
        }
        
        val resp = post(finalUrlStr, null)
        if (resp.code != 200) {
            // 尝试解析错误信息
            try {
                val errorMessage = parseErrorInfo(resp.body)?.message
                if (errorMessage != null) {
                    Log.e("APIService", "appReport failed: $errorMessage")
                } else {
                    Log.e("APIService", "appReport failed with HTTP code: ${resp.code}")
                }
            } catch (e: Exception) {
                Log.e("APIService", "appReport failed with HTTP code: ${resp.code}", e)
            }
            return@withContext false
        }
        true
    } catch (e: Exception) {
        Log.e("APIService", "appReport failed", e)
        false
    }
}
