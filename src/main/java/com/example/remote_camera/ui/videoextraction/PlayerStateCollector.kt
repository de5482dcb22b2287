/*
 * Builds a flow collector that passes each player state on to the view model and to a Compose
 * error state. Each emission first pushes the playing flag, position, duration, frame rate and
 * aspect ratio. It then pushes HDR availability and display headroom, and last the error message.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState

import com.example.remote_camera.videoextraction.Media3VideoPlayerController
import com.example.remote_camera.videoextraction.Media3VideoPlayerState
import com.example.remote_camera.viewmodel.VideoFrameExtractionViewModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * 创建播放器状态收集器
 */
internal fun createPlayerStateCollector(
    viewModel: VideoFrameExtractionViewModel,
    player: Media3VideoPlayerController,
    playerErrorMessage: MutableState<String?>
): FlowCollector<Media3VideoPlayerState> {
    return FlowCollector { state ->
        viewModel.updatePlayerState(
            state.isPlaying,
            state.currentPositionMs,
            state.durationMs,
            state.frameRate,
            state.videoAspectRatio
        )
        // HDR availability combines the source's HDR flag with the device capability read from the
        // player.
        viewModel.updateHdrAvailability(state.sourceIsHdr, player.deviceCanViewHdrPhotos)
        viewModel.updateDeviceDisplayHeadroom(player.deviceDisplayHeadroom)
        playerErrorMessage.value = state.errorMessage
    }
}
