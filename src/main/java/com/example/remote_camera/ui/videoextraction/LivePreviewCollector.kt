/*
 * Builds a flow collector that copies each emitted LivePhoto preview, including null, into a
 * Compose state.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState

import com.example.remote_camera.videoextraction.LivePhotoPreviewState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 创建 LivePhoto 预览收集器
 */
internal fun createLivePreviewCollector(
    livePreviewState: MutableState<LivePhotoPreviewState?>
): FlowCollector<LivePhotoPreviewState?> {
    // The last emission wins, with no filtering.
    return FlowCollector { preview ->
        livePreviewState.value = preview
    }
}
