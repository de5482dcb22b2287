package com.example.remote_camera.model

/**
 * 会员商品（payment-service/product/list 的一项，Gson 按属性名读取）
 * productType: 1 周卡，2 年卡，3 终身，4 月卡
 */
data class Product(
    val productId: String,
    val productType: Int,
    val amount: Double,
)
