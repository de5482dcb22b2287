/*
 * Handles WeChat login result broadcasts by reading the success flag, the code and the error from
 * the intent extras, then doing the rest of the work in a coroutine launched on the supplied
 * scope. When the broadcast reports success and carries a code, the code goes to
 * AuthManager.weChatLogin. A successful backend result shows a success toast and refreshes
 * membership status through the view model. Any other outcome ends in one error toast, taken from
 * the backend errcode, the broadcast's error extra or a generic failure string.
 */
package com.example.remote_camera.ui.mine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.remote_camera.R
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.viewmodel.MineViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * WeChat login receiver
 */
class WeChatLoginReceiver(
    private val coroutineScope: CoroutineScope,
    private val viewModel: MineViewModel
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("MineScreen", "WeChat login broadcast received, action: ${intent?.action}")
        // Only the login-result action is handled, and a null intent or any other action falls
        // through without effect.
        when (intent?.action) {
            "com.example.remote_camera.WECHAT_LOGIN_RESULT" -> {
                // The extra defaults to false when absent, so a broadcast without it counts as a
                // failure even if it carries a code.
                val success = intent.getBooleanExtra("success", false)
                val code = intent.getStringExtra("code")
                val error = intent.getStringExtra("error")

                Log.d("MineScreen", "WeChat login result: success=$success, hasCode=${code != null}, error=$error")

                // The backend call runs in the supplied scope rather than inside onReceive, so it
                // keeps running after onReceive returns and stops only when that scope is
                // cancelled.
                coroutineScope.launch {
                    // With a null context nothing runs and no toast is shown, because every
                    // message needs the context for string lookup.
                    if (context != null) {
                        // Both are required: for example, success=true with a null code takes the
                        // else branch and shows the error extra or the generic message.
                        if (success && code != null) {
                            // Login successful, call backend API to handle WeChat login
                            Log.d("MineScreen", "Calling AuthManager.weChatLogin with code length=${code.length}")
                            try {
                                val result = AuthManager.weChatLogin(code)
                                Log.d("MineScreen", "AuthManager.weChatLogin result: success=${result.success}, errcode=${result.errcode}")

                                if (result.success) {
                                    Log.d("MineScreen", "WeChat login successful, refreshing UI")
                                    // Show success prompt
                                    viewModel.showToast(context.getString(R.string.wechat_login_success))
                                    // Refresh membership status
                                    viewModel.refreshMembershipStatus()
                                } else {
                                    // Login failed, show error message
                                    Log.e("MineScreen", "WeChat login failed, errcode=${result.errcode}")
                                    // On a backend failure the toast text is derived from the
                                    // result's errcode, not from the broadcast's error extra.
                                    val message = getLocalizedErrorMessage(context, result.errcode)
                                    viewModel.showToast(message)
                                }
                            } catch (e: CancellationException) {
                                // Rethrowing keeps the coroutine cancellable; without it the
                                // generic catch below would swallow cancellation and show a
                                // failure toast.
                                throw e
                            } catch (e: Exception) {
                                Log.e("MineScreen", "WeChat login exception", e)
                                Log.e("MineScreen", "Exception message: ${e.message}")
                                Log.e("MineScreen", "Exception stack trace", e)
                                // Any other exception from the backend call shows the generic
                                // failure message.
                                viewModel.showToast(context.getString(R.string.wechat_login_failed))
                            }
                        } else {
                            // WeChat login failed, show error message
                            val errorMsg = error ?: context.getString(R.string.wechat_login_failed)
                            Log.e("MineScreen", "WeChat login failed: $errorMsg")
                            viewModel.showToast(errorMsg)
                        }
                    }
                }
            }
        }
    }
}
