package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState

import com.example.remote_camera.videoextraction.Media3VideoPlayerController
import com.example.remote_camera.videoextraction.VideoThumbnail

/**
 * 收集缩略图
 */
internal suspend fun collectThumbnails(
    player: Media3VideoPlayerController,
    thumbnailsState: MutableState<List<VideoThumbnail>>
) {
    // Suspends while the flow emits; cancel the caller's coroutine to stop updating
    // thumbnailsState.
    player.timelineThumbnails.collect(createThumbnailsCollector(thumbnailsState))
}
