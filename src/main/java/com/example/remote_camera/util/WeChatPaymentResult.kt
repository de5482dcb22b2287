/*
 * Wraps one payment response; `message` turns codes 0, -1 and -2 into fixed text, and any other
 * code into errStr or a generic error, e.g. code 5 with an empty errStr gives "支付异常".
 */
package com.example.remote_camera.util

/**
 * 微信支付结果数据类
 */
data class WeChatPaymentResult(
    val errCode: Int,
    val errStr: String,
    val isSuccessful: Boolean,
) {
    /**
     * 获取可读的支付结果消息
     */
    val message: String
        get() = when (errCode) {
            0 -> "支付成功"
            -1 -> "支付失败"
            -2 -> "用户取消"
            else -> if (errStr.isNotEmpty()) {
                errStr
            } else {
                "支付异常"
            }
        }
}
