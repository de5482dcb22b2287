package com.example.remote_camera.ui.mine

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect for unregistering receiver
 */
class ReceiverUnregisterEffect(
    private val context: Context,
    private val receiver: WeChatLoginReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // unregisterReceiver throws if the receiver is not registered, as on a second dispose.
        // That failure is swallowed.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Failures to unregister are ignored
        }
    }
}
