/*
 * Suspends while the player's state flow emits and feeds each state to the view model and the
 * error state.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState

import com.example.remote_camera.videoextraction.Media3VideoPlayerController
import com.example.remote_camera.viewmodel.VideoFrameExtractionViewModel

/**
 * 收集播放器状态
 */
internal suspend fun collectPlayerState(
    player: Media3VideoPlayerController,
    viewModel: VideoFrameExtractionViewModel,
    playerErrorMessage: MutableState<String?>
) {
    // Stop the updates by cancelling the caller's coroutine.
    player.state.collect(createPlayerStateCollector(viewModel, player, playerErrorMessage))
}
