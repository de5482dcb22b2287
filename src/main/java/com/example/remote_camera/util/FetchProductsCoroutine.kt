/*
 * Fetches the product list with a GET on the IO dispatcher and turns each entry into a Product,
 * wrapped in ApiResponse. A non-200 reply carries the parsed error message and errcode, and an
 * exception carries only its own message.
 */
package com.example.remote_camera.util

import android.util.Log

import com.example.remote_camera.model.Product
import com.example.remote_camera.util.APIService.ApiResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun APIService.fetchProductsCoroutine(): ApiResponse<List<Product>> = withContext(
    Dispatchers.IO) {
    try {
        val url = "https://service.example/common_service/api/v1/products/list?app_key=YOUR_APP_KEY"
        val resp = get(url)
        if (resp.code == 200) {
            val map = gson.fromJson(resp.body, Map::class.java) as Map<String, Any>
            // A missing or non-list "products" field gives an empty list, which is still reported
            // as success.
            val arr = (map["products"] as? List<*>) ?: emptyList<Any>()
            val list = arr.mapNotNull { item ->
                (item as Map<*, *>).let { m ->
                    val id = m["product_id"] as? String ?: return@let null
                    Product(
                        productId = id,
                        productType = (m["product_type"] as? Number)?.toInt() ?: (m["product_type"] as? String)?.toIntOrNull() ?: 0,
                        amount = when (val v = m["amount"]) {
                            is Number -> v.toDouble()
                            is String -> v.toDoubleOrNull() ?: 0.0
                            else -> 0.0
                        },
                        )
                }
            }
            ApiResponse(true, list, null, null)
        } else {
            val errorInfo = parseErrorInfo(resp.body)
            ApiResponse(false, null, errorInfo?.message, errorInfo?.errcode)
        }
    } catch (e: Exception) {
        Log.e("APIService", "fetchProducts failed", e)
        ApiResponse(false, null, e.message, null)
    }
}
