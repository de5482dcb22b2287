/*
 * unregisterReceiver throws when the receiver is not registered on this Context. That exception is
 * swallowed, so a repeated dispose has no effect.
 */
package com.example.remote_camera.ui.navigation

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * `DisposableEffect.onDispose` 的返回结果：销毁时注销微信登录广播接收器，注销失败时忽略。
 */
internal class WeChatReceiverDisposable(
    private val loginContext: Context,
    private val weChatLoginReceiver: WeChatLoginReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try {
            loginContext.unregisterReceiver(weChatLoginReceiver)
        } catch (_: Exception) {
        }
    }
}
