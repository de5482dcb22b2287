/*
 * Asks the backend once per call and can only set the dialog flag to true; it never resets it to
 * false.
 */
package com.example.remote_camera.ui.navigation

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.remote_camera.util.APIService

/**
 * 查询后台是否允许跳转 iOS（`APIService.redirectToIOSAllowed`），允许则显示跳转对话框；失败时仅记录日志。
 */
internal suspend fun checkIosRedirect(
    showIOSRedirectDialog: MutableState<Boolean>
) {
    try {
        if (APIService.redirectToIOSAllowed()) {
            // Written on the caller's current dispatcher, unlike the version check, which switches
            // to the main dispatcher.
            showIOSRedirectDialog.value = true
        }
    } catch (e: Exception) {
        Log.e("MainScreen", "Failed to check iOS redirect permission", e)
    }
}
