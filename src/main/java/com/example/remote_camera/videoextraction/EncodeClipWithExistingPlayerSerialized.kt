/*
 * Exports a clip through the controller's existing player, and the companion's shared mutex lets
 * only one such export run at a time. Before waiting for the lock it checks the colour options,
 * freezes the watermark, notes the generation, opens an exact-frame transaction and cancels
 * pending frame taps; the finally block ends that transaction.
 */
package com.example.remote_camera.videoextraction

import java.io.File

import kotlinx.coroutines.sync.withLock

internal suspend fun Media3VideoPlayerController.encodeClipWithExistingPlayerSerialized(
    sdrEnhancementHeadroom: Float?,
    toneMapToSdr: Boolean,
    watermark: WatermarkRenderRequest?,
    startUs: Long,
    durationUs: Long,
    output: File,
    rotationDegrees: Int,
    onProgress: (Float) -> Unit,
): EncodedVideoClipMuxer.Result {
    // Headroom needs SDR input and a finite value above 1: 1.5 passes, 1.0 fails.
    require(
        sdrEnhancementHeadroom == null ||
            (sdrEnhancementHeadroom.isFinite() && sdrEnhancementHeadroom > 1f && !sourceIsHdr),
    ) { "SDR enhancement requires SDR input" }
    // Tone mapping needs HDR input and rules out headroom.
    require(!toneMapToSdr || (sourceIsHdr && sdrEnhancementHeadroom == null))
    val frozen = FrozenVideoWatermark.capture(watermark)
    val generationAtSubmit = generation
    val transaction =
        exactFrameTransactionGate.begin().also { activeExactFrameTransaction = it }
    frameTapController.cancelAll("video export requested")
    try {
        Media3VideoPlayerController.exactExportMutex.withLock {
            return encodeClipWithExistingPlayerLocked(
                startUs = startUs,
                durationUs = durationUs,
                output = output,
                rotationDegrees = rotationDegrees,
                watermark = frozen,
                sdrEnhancementHeadroom = sdrEnhancementHeadroom,
                toneMapToSdr = toneMapToSdr,
                onProgress = onProgress,
                transaction = transaction,
                generationAtSubmit = generationAtSubmit,
            )
        }
    } finally {
        exactFrameTransactionGate.end(transaction)
        // Clear the slot only if no later transaction has taken it.
        if (activeExactFrameTransaction == transaction) {
            activeExactFrameTransaction = null
        }
    }
}
