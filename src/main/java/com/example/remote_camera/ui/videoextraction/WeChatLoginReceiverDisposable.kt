/*
 * Builds a Compose effect cleanup that unregisters the given broadcast receiver from the context.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

/**
 * 创建广播接收器 DisposableEffectResult
 */
internal fun createWeChatLoginReceiverDisposable(
    context: Context,
    receiver: BroadcastReceiver
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            // 取消注册广播接收器
            try {
                // Any exception here is swallowed, for example for a receiver that is not
                // registered, so disposal still completes.
                context.unregisterReceiver(receiver)
            } catch (e: Exception) {
                // 忽略注销失败
            }
        }
    }
}
