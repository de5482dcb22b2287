/*
 * Starts WeChat payments and passes their results back to one caller-supplied callback. `init`
 * stores the application context and registers a receiver for an app-specific broadcast action.
 * When that broadcast arrives, the receiver turns its extras into a WeChatPaymentResult and passes
 * it to whatever callback is set at that moment. `pay` checks that WeChatManager has an API
 * object, that WeChat is installed and that all seven order fields are present, then sends a
 * PayReq. The payment outcome arrives later through the broadcast, not through the return value of
 * `pay`.
 */
package com.example.remote_camera.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.example.remote_camera.model.Order
import com.tencent.mm.opensdk.modelpay.PayReq

/**
 * 微信支付服务工具类
 * 处理微信支付相关逻辑
 */
object WeChatPayService {

    private const val TAG = "WeChatPayService"

    // 应用Context
    private var context: Context? = null

    // 支付结果广播接收
    private var paymentReceiver: BroadcastReceiver? = null

    // 支付结果回调
    private var paymentResultCallback: ((WeChatPaymentResult) -> Unit)? = null

    /**
     * 初始化支付服务
     */
    fun init(ctx: Context) {
        // Keeping the application context rather than the caller's context means the receiver
        // registered on it is not tied to an Activity's lifetime.
        context = ctx.applicationContext
        // Each call registers a new receiver and replaces the stored reference, so
        // `unregisterPaymentReceiver` only removes the most recent one.
        registerPaymentReceiver()
    }

    /**
     * 注册支付结果广播接收器
     */
    private fun registerPaymentReceiver() {
        // Without a prior `init`, no receiver is registered and no results are ever delivered.
        val appContext = context ?: return

        paymentReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "com.example.remote_camera.WECHAT_PAY_RESULT") {
                    // Missing extras fall back to success false and errCode -1, which
                    // WeChatPaymentResult.message shows as payment failure.
                    val success = intent.getBooleanExtra("success", false)
                    val errorCode = intent.getIntExtra("errCode", -1)
                    val errorMsg = intent.getStringExtra("error") ?: ""

                    val result = WeChatPaymentResult(errorCode, errorMsg, success)
                    // The callback is read when the broadcast arrives, so one set after `init`
                    // still receives results; if none is set, the result is dropped.
                    paymentResultCallback?.invoke(result)
                }
            }
        }

        val filter = IntentFilter("com.example.remote_camera.WECHAT_PAY_RESULT")

        // From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps away from this receiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(paymentReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(paymentReceiver, filter)
        }
    }

    /**
     * 取消注册支付结果广播接收器
     */
    fun unregisterPaymentReceiver() {
        val appContext = context ?: return
        paymentReceiver?.let {
            try {
                // Unregistering a receiver that is not registered throws, so the error is logged
                // here instead of reaching the caller.
                appContext.unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister payment receiver", e)
            }
        }
        // Cleared even when unregistering failed, so a repeated call does nothing.
        paymentReceiver = null
    }

    /**
     * 设置支付结果回调
     */
    fun setPaymentResultCallback(callback: (WeChatPaymentResult) -> Unit) {
        // Only one listener is kept, and setting a new one replaces the previous one.
        paymentResultCallback = callback
    }

    /**
     * 清除支付结果回调
     */
    fun clearPaymentResultCallback() {
        paymentResultCallback = null
    }

    /**
     * 发起微信支付
     */
    fun pay(order: Order): Boolean {
        // A false return covers only local failures; true means the request was handed to WeChat,
        // not that the payment succeeded.
        val wxapi = WeChatManager.getWXAPI()
        if (wxapi == null) {
            Log.e(TAG, "WXAPI is null, cannot pay")
            return false
        }

        // 检查微信是否安装
        if (!WeChatManager.isWeChatInstalled()) {
            Log.e(TAG, "WeChat is not installed")
            return false
        }

        // 验证支付参数
        if (!validateWeChatPayParams(order)) {
            Log.e(TAG, "WeChat pay params are invalid")
            return false
        }

        // 发起支付请求
        val req = PayReq()
        req.appId = order.wxAppId!!
        req.partnerId = order.wxPartnerId!!
        req.prepayId = order.wxPrepayId!!
        req.packageValue = order.wxPackage!!
        req.nonceStr = order.wxNonceStr!!
        req.timeStamp = order.wxTimestamp!!
        req.sign = order.wxSign!!

        val result = wxapi.sendReq(req)
        Log.d(TAG, "Send WeChat pay request: $result")
        return result
    }

    /**
     * 检查订单中的微信支付参数是否齐全
     */
    private fun validateWeChatPayParams(order: Order): Boolean {
        // Only null is rejected, so empty strings pass this check.
        return order.wxAppId != null && order.wxPartnerId != null && order.wxPrepayId != null &&
            order.wxPackage != null && order.wxNonceStr != null && order.wxTimestamp != null &&
            order.wxSign != null
    }

    /**
     * 检查微信是否安装
     */
    fun isWeChatInstalled(): Boolean {
        return WeChatManager.isWeChatInstalled()
    }
}
