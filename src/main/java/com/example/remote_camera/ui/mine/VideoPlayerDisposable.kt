/*
 * When the effect is disposed, stops the given ExoPlayer, detaches its video surface and then
 * releases it.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * 视频播放器清理回调
 */
class VideoPlayerDisposable(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.stop()
        exoPlayer.clearVideoSurface()
        // Comes last because release frees the player, which must not be used afterwards.
        exoPlayer.release()
    }
}
