package com.example.remote_camera.videoextraction

import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls until the player reaches [Player.STATE_READY] or [Player.STATE_ENDED]
 * while this thumbnail generation is still current, and reports whether it did.
 */
internal suspend fun Media3VideoPlayerController.awaitTimelineThumbnailReady(
    scope: CoroutineScope,
    thumbnailGeneration: Long,
): Boolean {
    // Poll interval in ms. delay is cancellable, so cancelling the scope also ends the wait.
    val poll = Media3VideoPlayerController.POLL_MS

    fun isCurrentGeneration(): Boolean =
        scope.isActive &&
            generation == thumbnailGeneration &&
            terminalErrorMessage == null

    fun isReadyOrEnded(): Boolean =
        player.playbackState in intArrayOf(Player.STATE_READY, Player.STATE_ENDED)

    while (isCurrentGeneration() && !isReadyOrEnded()) {
        delay(poll)
    }
    // Both are checked again so a stale generation, an error or an inactive scope gives false even
    // when the player is ready.
    return isCurrentGeneration() && isReadyOrEnded()
}
