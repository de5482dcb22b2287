package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState

import com.example.remote_camera.videoextraction.LivePhotoPreviewState
import com.example.remote_camera.videoextraction.Media3VideoPlayerController

/**
 * 收集 LivePhoto 预览状态
 */
internal suspend fun collectLivePreview(
    player: Media3VideoPlayerController,
    livePreviewState: MutableState<LivePhotoPreviewState?>
) {
    // 收集 LivePhoto 预览状态
    player.livePhotoPreview.collect(createLivePreviewCollector(livePreviewState))
}
