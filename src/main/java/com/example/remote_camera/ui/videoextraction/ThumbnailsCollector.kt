/*
 * Builds a flow collector that writes each emitted thumbnail list into a Compose state.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState

import com.example.remote_camera.videoextraction.VideoThumbnail

import kotlinx.coroutines.flow.FlowCollector

/**
 * 创建缩略图收集器
 */
internal fun createThumbnailsCollector(
    thumbnailsState: MutableState<List<VideoThumbnail>>
): FlowCollector<List<VideoThumbnail>> {
    // Each list replaces the previous one whole.
    return FlowCollector { thumbnails ->
        thumbnailsState.value = thumbnails
    }
}
