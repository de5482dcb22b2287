/*
 * Fetches one config entry by key on the IO dispatcher and reports the outcome as an ApiResponse
 * instead of throwing. The key is URL-encoded, and the GET's status code decides between parsing
 * the body into a DynamicConfig and building an error from parseErrorInfo. Exceptions are caught
 * at two levels: parse errors inside the 200 branch, and everything else, such as encoding or
 * request failures, outside it.
 */
package com.example.remote_camera.util

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a dynamic config value by key from the common-service config API.
 * GET /api/v1/config/get — app_key=remote_snap, key=xxx.
 *
 * Successful response format:
 * {
 *   "key": "...",
 *   "value": "..."
 * }
 */
suspend fun APIService.getDynamicConfig(key: String): APIService.ApiResponse<APIService.DynamicConfig> {
    return withContext(Dispatchers.IO) {
        try {
            // Encoding keeps reserved characters from breaking the query; for example "a b&c" is
            // sent as "a+b%26c".
            val encodedKey = URLEncoder.encode(key, "UTF-8")
            val url = "https://api.remote-camera.example/common_service/api/v1/config/get?app_key=remote_snap&key=$encodedKey"
            val response = APIService.get(url)

            if (response.code == 200) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val map = APIService.gson.fromJson(response.body, Map::class.java) as Map<String, Any?>
                    val responseKey = map["key"] as? String
                        ?: return@withContext APIService.ApiResponse(success = false, data = null, message = "Invalid response: key not found", errorCode = null)
                    val value = map["value"] as? String
                        ?: return@withContext APIService.ApiResponse(success = false, data = null, message = "Invalid response: value not found", errorCode = null)
                    APIService.ApiResponse(success = true, data = APIService.DynamicConfig(key = responseKey, value = value), message = null, errorCode = null)
                } catch (e: Exception) {
                    Log.e("APIService", "getDynamicConfig: Failed to parse response", e)
                    APIService.ApiResponse(success = false, data = null, message = "Failed to parse response: ${e.message}", errorCode = null)
                }
            } else {
                // The server's error message is used when parseErrorInfo finds one; otherwise a
                // 503 becomes "HTTP error 503".
                val errorInfo = APIService.parseErrorInfo(response.body)
                APIService.ApiResponse(
                    success = false,
                    data = null,
                    message = errorInfo?.message ?: "HTTP error ${response.code}",
                    errorCode = errorInfo?.errcode
                )
            }
        } catch (e: Exception) {
            Log.e("APIService", "getDynamicConfig failed", e)
            APIService.ApiResponse(success = false, data = null, message = e.message, errorCode = null)
        }
    }
}
