/*
 * Looks up one order's status on the IO dispatcher and returns the order fields as a raw map
 * inside an ApiResponse. HTTP errors and exceptions become failed responses.
 */
package com.example.remote_camera.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queries order status by order_no.
 * GET /api/v1/orders/status?app_key=remote_snap&order_no=xxx
 */
suspend fun APIService.getOrderStatus(orderNo: String): APIService.ApiResponse<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            val url = "https://api.remote-camera.example/common_service/api/v1/orders/status?app_key=remote_snap&order_no=${orderNo}"
            val response = get(url)
            if (response.code == 200) {
                @Suppress("UNCHECKED_CAST")
                val map = gson.fromJson(response.body, Map::class.java) as Map<String, Any?>
                // If the body wraps the fields in an "order" object, that inner map is returned;
                // otherwise the top-level map is used. So {"order":{"status":"paid"}} and
                // {"status":"paid"} both yield status=paid.
                val nested = map["order"] as? Map<String, Any?>
                val data = (nested ?: map) as Map<String, Any>
                APIService.ApiResponse(success = true, data = data, message = null, errorCode = null)
            } else {
                val errorInfo = parseErrorInfo(response.body)
                APIService.ApiResponse(success = false, data = null, message = errorInfo?.message, errorCode = errorInfo?.errcode)
            }
        } catch (e: Exception) {
            Log.e("APIService", "getOrderStatus failed", e)
            APIService.ApiResponse(success = false, data = null, message = e.message, errorCode = null)
        }
    }
}
