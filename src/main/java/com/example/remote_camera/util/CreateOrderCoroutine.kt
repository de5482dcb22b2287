/*
 * Creates an order by POSTing the user, product and pay channel as JSON on the IO dispatcher, then
 * maps the reply into an Order wrapped in ApiResponse. A 200 yields success with the order. Other
 * codes carry the message and errcode from parseErrorInfo, and an exception carries only its own
 * message.
 */
package com.example.remote_camera.util

import android.util.Log

import com.example.remote_camera.model.Order
import com.example.remote_camera.util.APIService.ApiResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun APIService.createOrderCoroutine(userId: String, productId: String, payChannel: String): ApiResponse<Order> =
    withContext(
    Dispatchers.IO) {
    try {
        val url = "https://service.example/common_service/api/v1/orders/create?app_key=YOUR_APP_KEY"
        val body = mapOf("user_id" to userId, "product_id" to productId, "pay_channel" to payChannel)
        val resp = post(url, gson.toJson(body))
        if (resp.code == 200) {
            val map = gson.fromJson(resp.body, Map::class.java) as Map<String, Any>
            // Order fields may sit under an "order" object or at the top level of the reply; if
            // "order" is absent or is not an object, the whole map is read.
            val orderMap = (map["order"] as? Map<String, Any?>) ?: map
            // A missing product_id or pay_channel falls back to the argument, and a missing
            // order_no becomes an empty string. Amount and pay_status accept either a number or
            // numeric text, so "12.5" gives 12.5 and "abc" gives 0.0.
            val order = Order(
                orderNo = orderMap["order_no"] as? String ?: "",
                productId = orderMap["product_id"] as? String ?: productId,
                amount = when (val v = orderMap["amount"]) {
                    is Number -> v.toDouble()
                    is String -> v.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                },
                payChannel = orderMap["pay_channel"] as? String ?: payChannel,
                payStatus = when (val v = orderMap["pay_status"]) {
                    is Number -> v.toInt()
                    is String -> v.toIntOrNull() ?: 0
                    else -> 0
                },
                wxAppId = orderMap["wx_appid"] as? String,
                wxPartnerId = orderMap["wx_partnerid"] as? String,
                wxPrepayId = orderMap["wx_prepayid"] as? String,
                wxPackage = orderMap["wx_package"] as? String,
                wxNonceStr = orderMap["wx_noncestr"] as? String,
                wxTimestamp = orderMap["wx_timestamp"] as? String,
                wxSign = orderMap["wx_sign"] as? String,
                )
            ApiResponse(true, order, null, null)
        } else {
            val errorInfo = parseErrorInfo(resp.body)
            ApiResponse(false, null, errorInfo?.message, errorInfo?.errcode)
        }
    } catch (e: Exception) {
        Log.e("APIService", "createOrder failed", e)
        ApiResponse(false, null, e.message, null)
    }
}
