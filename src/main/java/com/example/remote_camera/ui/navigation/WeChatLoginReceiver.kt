/*
 * Turns a WeChat login result broadcast into navigation. onReceive filters by action and reads the
 * extras, then launches a coroutine in the supplied scope that calls the login API and changes the
 * back stack. The shared membership flag decides the destination and is reset after use.
 */
package com.example.remote_camera.ui.navigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.remote_camera.R
import com.example.remote_camera.util.AuthManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 微信登录结果广播接收器：收到成功的 code 后调用 `AuthManager.weChatLogin`，
 * 登录成功则跳转会员页或返回上一页；登录被拒时静默忽略，请求出错时提示登录失败。
 */
internal class WeChatLoginReceiver(
    private val coroutineScope: CoroutineScope,
    private val navController: NavHostController,
    private val shouldNavigateToMembershipAfterLogin: MutableState<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Other actions are ignored, and a missing success extra defaults to false, so no login is
        // attempted.
        if (intent?.action == "com.example.remote_camera.WECHAT_LOGIN_RESULT") {
            val success = intent.getBooleanExtra("success", false)
            val code = intent.getStringExtra("code")

            coroutineScope.launch {
                if (context != null && success && code != null) {
                    try {
                        val result = AuthManager.weChatLogin(code)
                        if (result.success) {
                            if (shouldNavigateToMembershipAfterLogin.value) {
                                // Cleared before navigating so a later successful login pops back
                                // instead of reopening membership.
                                shouldNavigateToMembershipAfterLogin.value = false
                                navController.navigate(Routes.MEMBERSHIP) {
                                    // Removing LOGIN and everything above it makes back from
                                    // membership skip the login page; launchSingleTop avoids a
                                    // duplicate membership entry.
                                    popUpTo(Routes.LOGIN) { inclusive = true }
                                    launchSingleTop = true
                                }
                            } else {
                                navController.popBackStack()
                            }
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the scope is not reported as a failed-login
                        // toast.
                        throw e
                    } catch (_: Exception) {
                        Toast.makeText(context, R.string.wechat_login_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
