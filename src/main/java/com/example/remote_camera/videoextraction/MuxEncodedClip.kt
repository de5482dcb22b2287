/*
 * Muxes the encoded intermediate with the source over startUs and durationUs into output. It
 * passes a copied list of the session's queued timestamps and a skew tolerance.
 */
package com.example.remote_camera.videoextraction

import android.net.Uri
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Muxes the encoded intermediate with [source]; the muxer's callback checks the calling
 *  coroutine for cancellation.
 */
internal suspend fun muxEncodedClip(
    controller: Media3VideoPlayerController,
    intermediate: File,
    source: Uri,
    startUs: Long,
    durationUs: Long,
    session: RawTextureVideoEncoderSession,
    output: File,
): EncodedVideoClipMuxer.Result {
    // The context is read once here. The callback's ensureActive then throws CancellationException
    // once this coroutine is cancelled.
    val context = currentCoroutineContext()
    return EncodedVideoClipMuxer(controller.appContext).mux(
        intermediate,
        source,
        startUs,
        durationUs,
        session.queuedPts.toList(),
        ExportedFrameCoverage.TIMESTAMP_SKEW_US,
        output,
        { context.ensureActive() },
    )
}
