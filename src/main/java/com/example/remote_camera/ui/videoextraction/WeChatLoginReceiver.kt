/*
 * Builds a broadcast receiver for WeChat login results. It reads the success flag, code and error
 * from the intent and hands them to handleWeChatLogin on the given coroutine scope.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 创建微信登录广播接收器
 */
internal fun createWeChatLoginReceiver(
    coroutineScope: CoroutineScope,
    onNavigateToMembership: () -> Unit,
    showLoginOptionsSheet: MutableState<Boolean>
): BroadcastReceiver {
    return object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Intents with any other action, or a null intent, are ignored.
            if (intent?.action == "com.example.remote_camera.WECHAT_LOGIN_RESULT") {
                val success = intent.getBooleanExtra("success", false)
                val code = intent.getStringExtra("code")
                val error = intent.getStringExtra("error")
                
                // Launched in a coroutine because handleWeChatLogin suspends and onReceive cannot.
                coroutineScope.launch {
                    handleWeChatLogin(context, success, code, onNavigateToMembership, error, showLoginOptionsSheet)
                }
            }
        }
    }
}
