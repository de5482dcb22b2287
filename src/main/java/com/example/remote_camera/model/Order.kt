package com.example.remote_camera.model

/**
 * 支付订单（payment-service/pay/create 的应答，Gson 按属性名读取）
 * wx* 是调起微信支付（PayReq）所需的参数，payStatus 1 表示已支付。
 */
data class Order(
    val orderNo: String,
    val productId: String,
    val amount: Double,
    val payChannel: String,
    val payStatus: Int,
    val wxAppId: String?,
    val wxPartnerId: String?,
    val wxPrepayId: String?,
    val wxPackage: String?,
    val wxNonceStr: String?,
    val wxTimestamp: String?,
    val wxSign: String?,
)
