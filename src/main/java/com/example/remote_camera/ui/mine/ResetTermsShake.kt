/*
 * Waits 500 ms and then sets showTermsShake to false; if the coroutine is cancelled during the
 * delay, the flag stays unchanged.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.MutableState

/**
 * 协议抖动提示重置（延迟后关闭）
 */
internal suspend fun resetTermsShake(showTermsShake: MutableState<Boolean>) {
    kotlinx.coroutines.delay(500)
    showTermsShake.value = false
}
