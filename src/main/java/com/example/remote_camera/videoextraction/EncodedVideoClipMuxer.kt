/*
 * Builds an MP4 clip by copying already-encoded video samples from one file and audio samples from
 * the original source, without decoding the video. mux reads every encoded video timestamp first
 * and maps them back through EncodedVideoTimeline. It then positions the audio at the requested
 * start, first transcoding it to a temporary AAC file when MP4 cannot carry the source format.
 * Both tracks are shifted by one shared origin, and checkActive is called between steps so that a
 * throw from it aborts the work through the same cleanup that deletes the partial output and the
 * temporary audio.
 */
package com.example.remote_camera.videoextraction

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import java.io.File
import java.nio.ByteBuffer

/** Muxes re-encoded video with source audio, transcoding the audio to AAC when MP4 cannot carry it. */
internal class EncodedVideoClipMuxer(private val context: Context) {
    /**
     * sourceOriginUs is the source time that output time zero stands for. lastSampleTimeUs is the
     * largest output timestamp written across both tracks.
     */
    data class Result(
        val sourceOriginUs: Long,
        val videoSamples: Int,
        val audioSamples: Int,
        val lastSampleTimeUs: Long,
    )

    fun mux(
        encodedVideo: File,
        originalSource: Uri,
        requestedStartUs: Long,
        durationUs: Long,
        submittedVideoTimesUs: List<Long>,
        intermediateQuantizationUs: Long,
        output: File,
        checkActive: () -> Unit = {},
    ): Result {
        // With the same file, opening the muxer would overwrite the input, and a failure would
        // delete it in the finally block.
        require(encodedVideo.canonicalFile != output.canonicalFile)
        val window = VideoExportTimestampWindow(requestedStartUs, durationUs)
        val timeline = EncodedVideoTimeline(submittedVideoTimesUs)
        // Submitted times are relative to the requested start, so the last one must fall inside
        // the clip.
        require(timeline.submittedTimesUs.last() < durationUs)
        val videoExtractor = MediaExtractor(); val audioExtractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var compatibleAudio: File? = null
        var complete = false
        try {
            checkActive(); videoExtractor.setDataSource(encodedVideo.absolutePath)
            val videoTrack = firstTrack(videoExtractor, "video/") ?: error("Encoded output has no video")
            val videoFormat = videoExtractor.getTrackFormat(videoTrack)
            videoExtractor.selectTrack(videoTrack)
            val encodedVideoTimes = ArrayList<Long>()
            // This first pass only collects timestamps. Having more encoded frames than submitted
            // ones fails at once instead of after the whole file is read.
            while (videoExtractor.sampleTime >= 0) {
                checkActive(); encodedVideoTimes += videoExtractor.sampleTime
                check(encodedVideoTimes.size <= timeline.submittedTimesUs.size) { "Unexpected encoded frames" }
                if (!videoExtractor.advance()) break
            }
            // The second pass writes exactly one encoded sample per restored time, in extractor
            // order.
            val videoTimes = timeline.restore(encodedVideoTimes, intermediateQuantizationUs)
            // The pass rewinds to the start, and the first sample must be a sync frame or the clip
            // could not begin decoding.
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            check(videoExtractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) { "Encoded clip has no initial sync frame" }

            // This is null when the source audio can be muxed as is or no usable audio was found;
            // in that case the original source is read directly.
            compatibleAudio = compatibleAudioSource(originalSource, requestedStartUs, durationUs, checkActive)
            if (compatibleAudio != null) audioExtractor.setDataSource(compatibleAudio.absolutePath)
            else audioExtractor.setDataSource(context, originalSource, null)
            val audioTrack = firstTrack(audioExtractor, "audio/")
            if (audioTrack != null) {
                audioExtractor.selectTrack(audioTrack)
                // Seeking to the previous sync sample can land before the start, so earlier
                // samples are skipped until one is at or after requestedStartUs.
                audioExtractor.seekTo(requestedStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                while (audioExtractor.sampleTrackIndex >= 0 && audioExtractor.sampleTime < requestedStartUs) { checkActive(); if (!audioExtractor.advance()) break }
            }
            // A null result here leaves the audio track out of the output entirely.
            val firstAudio = audioTrack?.let { window.relativeTimeUs(audioExtractor.sampleTime) }
            // For example, if video starts at 33000 and audio at 10000, origin is 10000, so video
            // is written from 23000 and audio from 0.
            val origin = minOf(timeline.firstTimeUs, firstAudio ?: timeline.firstTimeUs)
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val videoOutput = muxer.addTrack(videoFormat)
            // The orientation hint has to be set before start.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION))
            val audioOutput = firstAudio?.let { muxer.addTrack(audioExtractor.getTrackFormat(checkNotNull(audioTrack))) }
            muxer.start()
            // This direct buffer is reused; writeSample returns a larger one when a sample needs
            // it, and that buffer replaces this one.
            var buffer = ByteBuffer.allocateDirect(1024 * 1024)
            val info = MediaCodec.BufferInfo()
            videoTimes.forEach { timeUs ->
                check(videoExtractor.sampleTime >= 0) { "Encoded sample disappeared" }
                buffer = writeSample(checkActive, buffer, info, muxer, videoExtractor, videoOutput, timeUs - origin)
                videoExtractor.advance()
            }
            // lastSample starts at the final video time and grows with any later audio sample.
            var lastSample = videoTimes.last() - origin; var audioCount = 0
            if (audioOutput != null) {
                var previousAudio = Long.MIN_VALUE
                while (true) {
                    // The loop ends once the window maps a sample outside the clip to null, or
                    // when the extractor runs out of samples.
                    checkActive(); val sourceTime = window.relativeTimeUs(audioExtractor.sampleTime) ?: break
                    // Duplicate or backward audio timestamps fail instead of being passed to the
                    // muxer.
                    check(sourceTime > previousAudio) { "Non-increasing source audio timestamps" }
                    previousAudio = sourceTime; val adjusted = sourceTime - origin
                    buffer = writeSample(checkActive, buffer, info, muxer, audioExtractor, audioOutput, adjusted)
                    lastSample = maxOf(lastSample, adjusted); audioCount++
                    if (!audioExtractor.advance()) break
                }
            }
            // Stopping inside the try lets muxer errors surface. Clearing muxer stops finally from
            // repeating the calls, and complete is set only after the last check, so a late cancel
            // still deletes the output.
            checkActive(); muxer.stop(); muxer.release(); muxer = null; checkActive(); complete = true
            return Result(requestedStartUs + origin, videoTimes.size, audioCount, lastSample)
        } finally {
            // Each release is wrapped on its own so that one failure does not skip the rest of the
            // cleanup.
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { videoExtractor.release() }
            runCatching { audioExtractor.release() }
            compatibleAudio?.delete()
            if (!complete) output.delete()
        }
    }

    /**
     * On Android P and later the declared sample size sets the buffer capacity exactly; earlier
     * releases get at least a 16 MiB buffer because the size is not known in advance.
     */
    private fun writeSample(checkActive: () -> Unit, initial: ByteBuffer, info: MediaCodec.BufferInfo, muxer: MediaMuxer, extractor: MediaExtractor, track: Int, outputTimeUs: Long): ByteBuffer {
        checkActive(); check(extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED == 0) { "Encrypted sample cannot be exported" }
        check(extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME == 0) { "Partial sample cannot be exported" }
        val declaredSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) extractor.sampleSize else null
        var buffer = initial
        if (declaredSize != null) {
            // An out-of-range size is rejected before any allocation is made.
            check(declaredSize in 1..MAX_SAMPLE_BYTES) { "Invalid compressed sample size: $declaredSize" }
            if (declaredSize > buffer.capacity()) buffer = ByteBuffer.allocateDirect(declaredSize.toInt())
        } else if (buffer.capacity() < LEGACY_SAMPLE_BUFFER_BYTES) {
            buffer = ByteBuffer.allocateDirect(LEGACY_SAMPLE_BUFFER_BYTES)
        }
        buffer.clear(); val size = extractor.readSampleData(buffer, 0)
        // The bytes read must match the declared size, so a truncated read is never muxed.
        check(size > 0 && (declaredSize == null || size.toLong() == declaredSize)) { "Incomplete compressed sample" }
        // The extractor's sync flag becomes the muxer's key-frame flag.
        info.set(0, size, outputTimeUs, if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        muxer.writeSampleData(track, buffer, info); return buffer
    }

    /**
     * This returns null when there is no audio, probing fails, or MP4 can carry the format.
     * Otherwise it returns a temporary AAC file, or null if the transcoder reports that nothing
     * was exported.
     */
    private fun compatibleAudioSource(originalSource: Uri, start: Long, duration: Long, checkActive: () -> Unit): File? {
        val probe = MediaExtractor(); val format = try {
            probe.setDataSource(context, originalSource, null)
            firstTrack(probe, "audio/")?.let { probe.getTrackFormat(it) }
        } catch (ignored: Throwable) { null } finally { runCatching { probe.release() } }
        if (format == null) return null
        if (Mp4TrackSupport.canCarry(context, format)) return null
        val candidate = File.createTempFile("clip-audio-", ".m4a", context.cacheDir)
        return try {
            val exported = ClipAudioTranscoder.transcodeToAac(
                context,
                originalSource,
                start,
                duration,
                candidate,
                checkActive,
            )
            if (exported) candidate else { candidate.delete(); null }
        } catch (cleanup: Throwable) {
            candidate.delete()
            throw cleanup
        }
    }

    /**
     * This returns the index of the first track whose MIME type starts with the prefix, or null if
     * there is none.
     */
    private fun firstTrack(extractor: MediaExtractor, mimePrefix: String): Int? =
        (0 until extractor.trackCount).firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true }
    private companion object {
        const val LEGACY_SAMPLE_BUFFER_BYTES = 16 * 1024 * 1024
        /**
         * Declared samples larger than this are rejected as invalid.
         */
        const val MAX_SAMPLE_BYTES = 64L * 1024L * 1024L
    }
}
