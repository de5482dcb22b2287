/*
 * Encodes the clip range into a temporary MP4 in the cache, then publishes it and returns its Uri.
 * The temp file and the Uri are each stored in the caller's references as soon as they exist, so
 * cleanup can find them on failure.
 */
package com.example.remote_camera.videoextraction

import android.net.Uri
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementRequest
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun Media3VideoPlayerController.encodeAndPublishVideoClip(
    startMs: Long,
    endMs: Long,
    enhancement: LightEnhancementRequest,
    privateVideo: AtomicReference<File?>,
    onProgress: (Float) -> Unit,
    options: ExportStillOptions,
    hdrEnabled: Boolean,
    published: AtomicReference<Uri?>,
): Uri {
    require(startMs >= 0L && endMs > startMs) { "无效的视频片段时长" }
    // Light enhancement applies only to SDR sources on HDR-capable devices; a headroom of 1 or
    // less means no boost, so null is passed.
    val targetHeadroom = if (!sourceIsHdr && enhancement.enabled && deviceCanViewHdrPhotos) {
        VideoEnhancementShader.targetHeadroom(
            sourceHeadroom = 1f,
            fraction = enhancement.fraction,
            displayHeadroom = enhancement.displayHeadroom,
        ).takeIf { it > 1f }
    } else null
    val destination = File.createTempFile("published-video-", ".mp4", appContext.cacheDir)
    privateVideo.set(destination)
    onProgress(0f)
    // multiplyExact throws on overflow instead of wrapping; for example, 1500 to 4000 ms gives
    // startUs 1,500,000 and durationUs 2,500,000.
    val startUs = Math.multiplyExact(startMs, 1_000L)
    val durationUs = Math.multiplyExact(endMs - startMs, 1_000L)
    encodeClipWithExistingPlayer(
        startUs = startUs,
        durationUs = durationUs,
        destination = destination,
        rotationDegrees = options.rotationDegrees,
        watermark = options.watermark,
        lightEnhancementTargetHeadroom = targetHeadroom,
        tonemapToSdr = sourceIsHdr && deviceCanViewHdrPhotos && !hdrEnabled,
        onProgress = { fraction -> onProgress(fraction * 0.90f) },
    )
    // If the job was cancelled after encoding, it stops here before anything is published.
    currentCoroutineContext().ensureActive()
    onProgress(0.95f)
    val uri = EncodedVideoPublisher.publish(appContext, destination, options.captureTimeMs)
    published.set(uri)
    return uri
}
