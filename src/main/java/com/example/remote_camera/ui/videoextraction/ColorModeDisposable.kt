/*
 * Builds a Compose effect cleanup that puts a window's color mode back to a saved value.
 */
package com.example.remote_camera.ui.videoextraction

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

/**
 * 创建色彩模式恢复 DisposableEffectResult
 */
internal fun createColorModeDisposable(
    previous: Int?,
    window: Window
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            // A null previous value skips the restore.
            previous?.let(window::setColorMode)
        }
    }
}
