/*
 * When the effect is disposed, clears the WeChatPayService payment-result callback and then
 * unregisters its payment receiver.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import com.example.remote_camera.util.WeChatPayService

/**
 * 支付接收器清理回调
 */
class PaymentReceiverDisposable : DisposableEffectResult {
    override fun dispose() {
        WeChatPayService.clearPaymentResultCallback()
        WeChatPayService.unregisterPaymentReceiver()
    }
}
