/*
 * Acts on a WeChat login result. With a success flag and a non-null code it calls
 * AuthManager.weChatLogin. On success it closes the login sheet and sends non-VIP users to the
 * membership screen. A login call that throws shows a short failure toast.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.remote_camera.util.AuthManager

import kotlinx.coroutines.CancellationException

/**
 * 处理微信登录结果
 */
internal suspend fun handleWeChatLogin(
    context: Context?,
    success: Boolean,
    code: String?,
    onNavigateToMembership: () -> Unit,
    error: String?,
    showLoginOptionsSheet: MutableState<Boolean>
) {
    // A null context ends the handling here with no effect.
    if (context == null) return
    
    if (success && code != null) {
        // A login call that throws shows the failure message, and the sheet stays open.
        try {
            val result = AuthManager.weChatLogin(code)
            if (result.success) {
                showLoginOptionsSheet.value = false
                // Navigation happens only after the sheet is closed, and only when the user is not
                // VIP.
                if (!AuthManager.isVip.value) {
                    onNavigateToMembership()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow it.
            throw e
        } catch (e: Exception) {
            // 登录异常时提示登录失败
            Toast.makeText(context, com.example.remote_camera.R.string.wechat_login_failed, Toast.LENGTH_SHORT).show()
        }
    } else {
        val errorMessage = error ?: context.getString(com.example.remote_camera.R.string.wechat_login_failed)
    }
}
