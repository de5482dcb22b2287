/*
 * Hands the shared player back after a clip encode: the session is marked stopping and its
 * transformer cancelled, then a finally block releases the session and clears it as the
 * controller's active encoder. Volume, effects and exact seeking are restored only while the
 * controller is open and still holds this player and generation. The pause, seek and exact-frame
 * check also need a current transaction token.
 */
package com.example.remote_camera.videoextraction

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters

/** Cancels [session]'s transformer and, whether or not that throws, hands the shared
 *  player back at the selected frame. A closed controller or a stale player/generation
 *  leaves the player untouched.
 */
internal suspend fun restoreExistingPlayerAfterEncode(
    session: RawTextureVideoEncoderSession,
    controller: Media3VideoPlayerController,
    ownedPlayer: ExoPlayer,
    sourceGeneration: Long,
    transaction: ExactFrameTransactionGate.Token,
    savedVolume: Float,
    selectedPtsUs: Long,
) {
    session.stopping = true
    try {
        session.transformer?.cancel()
    } finally {
        session.unblockAfterConsumerRelease()
        if (controller.activeVideoEncoder === session) {
            controller.activeVideoEncoder = null
        }
        // Identity and generation checks keep a closed controller or a replaced player from being
        // changed by a finished encode.
        if (!controller.closed &&
            controller.player === ownedPlayer &&
            controller.generation == sourceGeneration
        ) {
            val current = controller.exactFrameTransactionGate.isCurrent(transaction)
            if (current) {
                ownedPlayer.pause()
            }
            ownedPlayer.setVolume(savedVolume)
            ownedPlayer.setVideoEffects(controller.videoEffects)
            ownedPlayer.setSeekParameters(SeekParameters.EXACT)
            if (current) {
                check(
                    controller.exactFrameTransactionGate.withInternalSeek(transaction) {
                        // The time is in microseconds but seekTo takes milliseconds, so 2_500_750
                        // µs seeks to 2_500 ms. The sub-millisecond part is dropped, which is why
                        // the exact-frame result is checked next.
                        ownedPlayer.seekTo(selectedPtsUs / 1_000)
                    },
                )
                val restored = controller.requestExactFrame(transaction)
                if (restored.presentationTimeUs != selectedPtsUs) {
                    throw IllegalStateException("导出后未能恢复所选帧")
                }
            }
        }
    }
}
