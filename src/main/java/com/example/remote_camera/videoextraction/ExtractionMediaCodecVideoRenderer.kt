/*
 * Media3 video renderer that decodes every input buffer and reports each frame it releases to
 * GopPreviewController, together with the content timestamp and the target snapshot taken at the
 * last position reset. processOutputBuffer places a RenderCandidate in pendingRenderCandidate only
 * for the duration of the superclass call. renderOutputBufferV21 then matches that candidate by
 * buffer index and registers the output, revoking the registration if the release throws. While
 * paused or scrubbing, some output is held in the codec instead of released. render makes a
 * bounded number of extra passes to push a paused final frame through the saved release control.
 * onPositionReset refreshes the target snapshot, the per-reset output count and the thumbnail tap
 * binding.
 */
package com.example.remote_camera.videoextraction

import android.content.Context
import android.media.MediaCodec
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper
import androidx.media3.exoplayer.video.VideoFrameReleaseControl
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.nio.ByteBuffer

/**
 * preserveExportFrames is invoked on every drop or skip decision rather than read once, so its
 * answer may change during playback.
 */
@UnstableApi
internal class ExtractionMediaCodecVideoRenderer(
    context: Context,
    mediaCodecSelector: MediaCodecSelector,
    allowedJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    private val gopPreviewController: GopPreviewController,
    private val decodedFrameTimeline: DecodedFrameTimeline,
    private val thumbnailFrameTapController: TimelineThumbnailFrameTapController?,
    private val diagnosticsEnabled: Boolean = false,
    private val preserveExportFrames: () -> Boolean = { false },
) : MediaCodecVideoRenderer(
    context,
    MediaCodecAdapter.Factory.getDefault(context),
    mediaCodecSelector,
    allowedJoiningTimeMs,
    enableDecoderFallback,
    eventHandler,
    eventListener,
    MAX_DROPPED_FRAMES_TO_NOTIFY,
    /* assumedMinimumCodecOperatingRate= */ 0f,
) {

    // Links one output buffer to what is known when it is processed; finalEligible is false for
    // decode-only buffers, and bufferIndex lets the release callback confirm it concerns the same
    // buffer.
    private data class RenderCandidate(
        val bufferIndex: Int,
        val contentPtsUs: Long,
        val finalEligible: Boolean,
        val targetSnapshot: GopPreviewController.TargetSnapshot,
    )

    // Replaced only in onPositionReset, so every output between two resets is attributed to the
    // same target even if the controller's own snapshot moves on meanwhile.
    private var rendererTargetSnapshot: GopPreviewController.TargetSnapshot =
        gopPreviewController.getTargetSnapshot()
    // Non-null only while super.processOutputBuffer runs; cleared in a finally block.
    private var pendingRenderCandidate: RenderCandidate? = null
    // Highest content timestamp consumed while routing forward; Long.MIN_VALUE means nothing yet,
    // and it is handed to GopPreviewCachePolicy.shouldPresentForward.
    private var lastForwardRoutedPtsUs = Long.MIN_VALUE
    // Incremented only after a release succeeds in renderOutputBufferV21, and zeroed on each
    // position reset.
    private var sinkOutputsSinceReset = 0
    private var streamStartInvariantReported = false
    // Last held timestamp that was logged, so a buffer offered again is not logged twice.
    private var heldPausedOutputPtsUs = Long.MIN_VALUE
    // Stays null until the playback graph wrapper is created; until then releasePausedFinalOutput
    // does nothing.
    private var pausedFinalReleaseControl: VideoFrameReleaseControl? = null

    override fun createPlaybackVideoGraphWrapper(
        context: Context,
        videoFrameReleaseControl: VideoFrameReleaseControl,
    ): PlaybackVideoGraphWrapper {
        // Keep the release control so paused final output can be released outside of playback.
        pausedFinalReleaseControl = videoFrameReleaseControl
        return super.createPlaybackVideoGraphWrapper(context, videoFrameReleaseControl)
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        super.render(positionUs, elapsedRealtimeUs)
        releasePausedFinalOutput(positionUs, elapsedRealtimeUs)
    }

    // Runs only when the renderer is not started, i.e. while paused, and only while the controller
    // reports output awaiting a paused release.
    private fun releasePausedFinalOutput(positionUs: Long, elapsedRealtimeUs: Long) {
        val control = pausedFinalReleaseControl ?: return
        if (getState() == STATE_STARTED) return
        // Keep rendering while output awaits release, until the render intent serial changes or
        // the attempt budget is used up.
        repeat(MAX_PAUSED_FINAL_RELEASE_ATTEMPTS) {
            if (!gopPreviewController.hasOutputAwaitingPausedRelease()) return
            val targetSerial = gopPreviewController.getRenderIntentSerial()
            // Resets the release control's stream state and joins with the next frame to be
            // rendered immediately, so the following super.render can release a frame even though
            // the renderer is not started.
            control.onStreamChanged(0)
            control.join(true)
            super.render(positionUs, elapsedRealtimeUs)
            // Stops after the pass in which the controller's render intent serial moved.
            if (gopPreviewController.getRenderIntentSerial() != targetSerial) return
        }
    }

    override fun onPositionReset(positionUs: Long, joining: Boolean, sampleStreamIsResetToKeyFrame: Boolean) {
        // Flush timing is measured only with diagnostics on and outside sweeping and scrubbing;
        // otherwise both timestamps stay 0.
        val profileFlushCommand = diagnosticsEnabled &&
            !gopPreviewController.isSweeping() &&
            !gopPreviewController.isScrubbing()
        val flushStartedAtMs =
            if (profileFlushCommand) SystemClock.elapsedRealtime() else 0L
        super.onPositionReset(positionUs, joining, sampleStreamIsResetToKeyFrame)
        val flushFinishedAtMs =
            if (profileFlushCommand) SystemClock.elapsedRealtime() else 0L
        // Normalized after super.onPositionReset, using the timestamp adjustment current at that
        // point.
        val contentPositionUs = normalizeTimestamp(positionUs)
        if (diagnosticsEnabled) noteStreamStartInvariant()
        decodedFrameTimeline.beginDecodeSegment()
        // Read before onTargetChanged so that a switch of direction can be seen below.
        val previousTargetSnapshot = gopPreviewController.getTargetSnapshot()
        // GopPreviewController.onTargetChanged takes a normalized content/media timestamp.
        gopPreviewController.onTargetChanged(contentPositionUs)
        val nextTargetSnapshot = gopPreviewController.getTargetSnapshot()
        if (profileFlushCommand) {
            Log.d(
                DIAGNOSTICS_TAG,
                "position reset sink+codec flush ms=" +
                    (flushFinishedAtMs - flushStartedAtMs) +
                    " positionUs=$positionUs revision=" +
                    nextTargetSnapshot.targetRevision +
                    " sinkOutputsSinceReset=$sinkOutputsSinceReset " +
                    "scrubbing=${gopPreviewController.isScrubbing()} " +
                    "atMs=${SystemClock.elapsedRealtime()} " +
                    "targetUs=${nextTargetSnapshot.targetUs} " +
                    "sourceGeneration=${nextTargetSnapshot.sourceGeneration}",
            )
        }
        // Reset so the scrubbing hold accepts the next sink output after this reset.
        sinkOutputsSinceReset = 0
        // Bind the thumbnail tap to the new target epoch.
        thumbnailFrameTapController?.bindTargetEpoch(
            sourceGeneration = nextTargetSnapshot.sourceGeneration,
            targetRevision = nextTargetSnapshot.targetRevision,
            targetUs = nextTargetSnapshot.targetUs,
        )
        // When the direction turns forward from zero or backward, the forward cursor is seeded
        // with the previous target: a previous target of 2_000_000 us with direction 0 followed by
        // direction 1 sets the cursor to 2_000_000.
        if (
            nextTargetSnapshot.direction > 0 &&
            previousTargetSnapshot.direction <= 0
        ) {
            lastForwardRoutedPtsUs = previousTargetSnapshot.targetUs
        }
        // Published last, so output processed after this reset is tied to the new target.
        rendererTargetSnapshot = nextTargetSnapshot
    }

    // While preserveExportFrames returns true, no late output buffer is dropped; otherwise the
    // base class decides.
    override fun shouldDropOutputBuffer(
        earlyUs: Long,
        elapsedRealtimeUs: Long,
        isLastBuffer: Boolean,
    ): Boolean = !preserveExportFrames() &&
        super.shouldDropOutputBuffer(earlyUs, elapsedRealtimeUs, isLastBuffer)

    // While preserveExportFrames returns true, the base class never drops ahead to the next
    // keyframe.
    override fun shouldDropBuffersToKeyframe(
        earlyUs: Long,
        elapsedRealtimeUs: Long,
        isLastBuffer: Boolean,
    ): Boolean = !preserveExportFrames() &&
        super.shouldDropBuffersToKeyframe(earlyUs, elapsedRealtimeUs, isLastBuffer)

    // While preserveExportFrames returns true, buffers with identical release times are all kept.
    override fun shouldSkipBuffersWithIdenticalReleaseTime(): Boolean = !preserveExportFrames() &&
        super.shouldSkipBuffersWithIdenticalReleaseTime()

    // Every input buffer is decoded, including those before the target.
    override fun shouldDiscardDecoderInputBuffer(buffer: DecoderInputBuffer): Boolean = false

    override fun processOutputBuffer(
        positionUs: Long,
        elapsedRealtimeUs: Long,
        codec: MediaCodecAdapter?,
        buffer: ByteBuffer?,
        bufferIndex: Int,
        bufferFlags: Int,
        sampleCount: Int,
        bufferPresentationTimeUs: Long,
        isDecodeOnlyBuffer: Boolean,
        isLastBuffer: Boolean,
        format: Format,
    ): Boolean {
        // Every output, held or not, is normalized and fed to the decoded-frame timeline first.
        val contentPtsUs = normalizeTimestamp(bufferPresentationTimeUs)
        decodedFrameTimeline.observe(contentPtsUs)
        val targetSnapshot = rendererTargetSnapshot
        // Once the final frame for this target has been released while paused, further non-EOS
        // output stays held in the codec.
        if (
            !isDecodeOnlyBuffer &&
            getState() != STATE_STARTED &&
            isReady() &&
            !gopPreviewController.isSweeping() &&
            (bufferFlags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
        ) {
            if (gopPreviewController.hasReleasedFinalFor(targetSnapshot)) {
                noteHeldPausedOutput(contentPtsUs, targetSnapshot)
                return false
            }
        }
        // While scrubbing, only the first sink output after a position reset is accepted; later
        // output stays held in the codec.
        if (
            gopPreviewController.isScrubbing() &&
            !isDecodeOnlyBuffer &&
            (bufferFlags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 &&
            sinkOutputsSinceReset >= 1
        ) {
            noteHeldPausedOutput(contentPtsUs, targetSnapshot)
            return false
        }
        val direction = targetSnapshot.direction
        // Cases: sweeping gives true, scrubbing without sweeping gives false, direction below 0
        // gives true, direction 0 gives false, and direction above 0 defers to the cache policy
        // against the forward cursor.
        val routeForward = gopPreviewController.isSweeping() ||
            (
                !gopPreviewController.isScrubbing() &&
                (
                    direction < 0 ||
                        (
                            direction > 0 &&
                                GopPreviewCachePolicy.shouldPresentForward(
                                    contentPtsUs,
                                    lastForwardRoutedPtsUs,
                                )
                            )
                    )
            )
        // A decode-only buffer routed forward is passed to the base class as a normal buffer, so
        // it can be rendered; all others keep their decode-only flag.
        val suppressDecodeOnlyRender = isDecodeOnlyBuffer && !routeForward
        val commitCandidate = RenderCandidate(
            bufferIndex = bufferIndex,
            contentPtsUs = contentPtsUs,
            finalEligible = !isDecodeOnlyBuffer,
            targetSnapshot = targetSnapshot,
        )
        // Throws IllegalStateException if a candidate is already pending, since a nested call
        // would overwrite the one the release callback needs.
        check(pendingRenderCandidate == null)
        pendingRenderCandidate = commitCandidate
        val rendered = try {
            super.processOutputBuffer(
                positionUs,
                elapsedRealtimeUs,
                codec,
                buffer,
                bufferIndex,
                bufferFlags,
                sampleCount,
                bufferPresentationTimeUs,
                suppressDecodeOnlyRender,
                isLastBuffer,
                format,
            )
        } finally {
            pendingRenderCandidate = null
        }
        // The forward cursor advances only when the base class reports the buffer handled, the
        // direction is forward and the timestamp is newer.
        if (
            rendered &&
            direction > 0 &&
            contentPtsUs > lastForwardRoutedPtsUs &&
            // Decode-only buffers advance the forward cursor only when they were routed forward.
            (!isDecodeOnlyBuffer || routeForward)
        ) {
            lastForwardRoutedPtsUs = contentPtsUs
        }
        return rendered
    }

    override fun renderOutputBufferV21(
        codec: MediaCodecAdapter,
        index: Int,
        presentationTimeUs: Long,
        releaseTimeNs: Long,
    ) {
        // Only a release for the buffer currently inside processOutputBuffer is registered; any
        // other release passes through unregistered.
        val candidate = pendingRenderCandidate?.takeIf { it.bufferIndex == index }
        val rendererOutput = candidate?.let { frame ->
            gopPreviewController.registerRendererOutput(
                (releaseTimeNs / NANOSECONDS_PER_MICROSECOND).coerceAtLeast(0L),
                frame.contentPtsUs,
                frame.finalEligible,
                frame.targetSnapshot,
            )
        }
        // On failure the registration is withdrawn and the error rethrown, so the controller never
        // keeps an output that was not released, and the count below is not incremented.
        try {
            super.renderOutputBufferV21(codec, index, presentationTimeUs, releaseTimeNs)
        } catch (throwable: Throwable) {
            rendererOutput?.let(gopPreviewController::revokeRendererOutput)
            throw throwable
        }
        sinkOutputsSinceReset++
    }

    // Logs once per distinct held paused frame; skipped while sweeping.
    private fun noteHeldPausedOutput(
        bufferPresentationTimeUs: Long,
        targetSnapshot: GopPreviewController.TargetSnapshot,
    ) {
        if (
            diagnosticsEnabled &&
            !gopPreviewController.isSweeping() &&
            heldPausedOutputPtsUs != bufferPresentationTimeUs
        ) {
            heldPausedOutputPtsUs = bufferPresentationTimeUs
            Log.d(
                DIAGNOSTICS_TAG,
                "paused output held in codec codedPtsUs=$bufferPresentationTimeUs revision=${targetSnapshot.targetRevision} " +
                    "atMs=${SystemClock.elapsedRealtime()}",
            )
        }
    }

    // Warns once if the stream start position shifts frame timestamps; exact-frame matching
    // assumes no shift.
    private fun noteStreamStartInvariant() {
        // The warning fires once per renderer; an offset of 1_000_000 with an adjustment of
        // -1_000_000 gives a shift of 0 and stays silent.
        val streamOffsetUs = outputStreamOffsetUs
        val adjustmentUs = bufferTimestampAdjustmentUs
        if (streamOffsetUs == C.TIME_UNSET || adjustmentUs == C.TIME_UNSET) return
        val shiftUs = streamOffsetUs + adjustmentUs
        if (shiftUs != 0L && !streamStartInvariantReported) {
            streamStartInvariantReported = true
            Log.w(
                DIAGNOSTICS_TAG,
                "stream start position offsets frame timestamps by ${-shiftUs}us; " +
                    "exact-frame matching assumes 0",
            )
        }
    }

    // Example: 1_000_033 with an adjustment of -1_000_000 gives 33; negative results clamp to 0,
    // and an unset timestamp or adjustment yields 0.
    private fun normalizeTimestamp(timestampUs: Long): Long {
        val bufferTimestampAdjustmentUs = bufferTimestampAdjustmentUs
        return if (
            timestampUs == C.TIME_UNSET ||
            bufferTimestampAdjustmentUs == C.TIME_UNSET
        ) {
            0L
        } else {
            (timestampUs + bufferTimestampAdjustmentUs).coerceAtLeast(0L)
        }
    }

    private companion object {
        const val DIAGNOSTICS_TAG = "Media3ExtractionPlayer"
        /**
         * Passed to the base renderer as the dropped-frame count at which it reports to the event
         * listener.
         */
        const val MAX_DROPPED_FRAMES_TO_NOTIFY = 50
        const val MAX_PAUSED_FINAL_RELEASE_ATTEMPTS = 64
        const val NANOSECONDS_PER_MICROSECOND = 1_000L
    }
}
