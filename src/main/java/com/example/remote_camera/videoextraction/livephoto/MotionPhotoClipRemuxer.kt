/*
 * Copies a window of a source video into an MP4 whose timestamps start at zero, then appends a
 * marker box to the end of the file. remux drives the whole job. It opens the source, picks the
 * first video and audio tracks, and checks whether the audio has samples in range. It then
 * configures and starts the muxer and copies video and audio in two separate passes over one
 * shared MediaExtractor, with only one track selected at a time. The muxer has to be stopped and
 * released before the marker bytes are appended. checkActive signals cancellation by throwing, and
 * finally releases whatever is still open.
 */
package com.example.remote_camera.videoextraction.livephoto

import android.content.ContentResolver
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

/**
 * Copies a time range of a video's samples into a standalone MP4 without re-encoding and appends
 * the vivo live-photo marker to the result. Audio is copied along when the MP4 muxer accepts it.
 */
internal class MotionPhotoClipRemuxer(context: Context) {
    private val appContext: Context = context.applicationContext

    @Throws(RemuxException::class)
    fun remux(
        source: Uri,
        startMs: Long,
        endMs: Long,
        output: File,
        additionalRotationDegrees: Int = 0,
        checkActive: () -> Unit = {},
    ): Clip {
        // The hint is taken modulo 360, so base 270 plus 180 gives 450 % 360 = 90.
        require(additionalRotationDegrees in listOf(0, 90, 180, 270))
        require(endMs > startMs) { "motion photo clip range must be positive" }

        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        var finished = false
        try {
            checkActive()
            setDataSource(extractor, source)
            val videoTrack = firstTrack(extractor, "video/")
                ?: throw RemuxException("source has no video track to embed")
            // Milliseconds become microseconds, so 1500 ms becomes 1_500_000 µs.
            val windowStartUs = startMs * 1_000
            val windowEndUs = endMs * 1_000

            extractor.selectTrack(videoTrack)
            // The clip starts on a sync sample, so firstSampleUs can fall before the window start.
            // With a window at 1000 ms and keyframes at 0 and 2000 ms, it is 0.
            extractor.seekTo(windowStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val firstSampleUs = extractor.sampleTime
            if (firstSampleUs < 0) throw RemuxException("source has no video sample at the requested position")
            // Only one track stays selected at a time, so sampleTime and advance act on the track
            // currently being read.
            extractor.unselectTrack(videoTrack)

            // Audio is kept only if it has a sample between firstSampleUs and the window end;
            // otherwise the clip has no audio track.
            val audioTrack = firstTrack(extractor, "audio/")
                ?.takeIf { track -> hasSampleInRange(extractor, track, firstSampleUs, windowEndUs, checkActive) }

            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // A missing rotation or a rotation of zero both fall back to 0.
            val baseRotation = rotationDegrees(extractor.getTrackFormat(videoTrack)) ?: 0
            muxer.setOrientationHint((baseRotation + additionalRotationDegrees) % 360)
            val videoMuxerTrack = muxer.addTrack(extractor.getTrackFormat(videoTrack))
            // Tracks must be added before start; if the muxer rejects the audio format,
            // audioMuxerTrack is null and the audio pass is skipped.
            val audioMuxerTrack = audioTrack?.let { track ->
                runCatching {
                    muxer.addTrack(extractor.getTrackFormat(track))
                }.getOrElse { error ->
                    // Audio the muxer rejects is dropped; the clip is still written as video.
                    Log.i(TAG, "motion photo clip drops audio the MP4 muxer will not take: ${extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME)}")
                    null
                }
            }
            muxer.start()
            // This flag tells finally and appendLivePhotoMarker whether stop is still owed.
            muxerStarted = true

            // One buffer serves both passes. It is sized to the larger declared max input size of
            // the two tracks.
            val buffer = ByteBuffer.allocateDirect(maxInputSize(extractor, videoTrack, audioTrack))
            val bufferInfo = MediaCodec.BufferInfo()
            var videoSamples = 0
            var firstVideoSampleUs = -1L
            // firstVideoSampleUs stays -1 until a sample is written; the zero-sample check below
            // turns that case into an error.
            var lastVideoSampleUs = firstSampleUs

            extractor.selectTrack(videoTrack)
            // The read position must be reset here, because the audio probe and the earlier
            // unselect moved it.
            extractor.seekTo(firstSampleUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            while (true) {
                checkActive()
                val sampleUs = extractor.sampleTime
                // A negative time means end of stream. The window end is exclusive.
                if (sampleUs < 0 || sampleUs >= windowEndUs) break
                val size = extractor.readSampleData(buffer, 0)
                if (size <= 0) break
                // Times are rebased to the first sync sample: a sample at 2_033_000 µs with
                // firstSampleUs 2_000_000 is written at 33_000.
                val outputTimeUs = sampleUs - firstSampleUs
                bufferInfo.set(0, size, outputTimeUs, sampleFlags(extractor))
                muxer.writeSampleData(videoMuxerTrack, buffer, bufferInfo)
                if (firstVideoSampleUs < 0) firstVideoSampleUs = sampleUs
                lastVideoSampleUs = sampleUs
                videoSamples += 1
                if (!extractor.advance()) break
            }
            extractor.unselectTrack(videoTrack)

            var audioSamples = 0
            if (audioTrack != null && audioMuxerTrack != null) {
                extractor.selectTrack(audioTrack)
                // Seeking may land on audio before firstSampleUs. Those samples are skipped below,
                // so no audio timestamp goes negative.
                extractor.seekTo(firstSampleUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                while (true) {
                    checkActive()
                    val sampleUs = extractor.sampleTime
                    if (sampleUs < 0 || sampleUs >= windowEndUs) break
                    if (sampleUs >= firstSampleUs) {
                        val size = extractor.readSampleData(buffer, 0)
                        if (size <= 0) break
                        bufferInfo.set(0, size, sampleUs - firstSampleUs, sampleFlags(extractor))
                        muxer.writeSampleData(audioMuxerTrack, buffer, bufferInfo)
                        audioSamples += 1
                    }
                    if (!extractor.advance()) break
                }
                extractor.unselectTrack(audioTrack)
            }

            // At this point the muxer is still started, so finally stops and releases it.
            if (videoSamples == 0) throw RemuxException("no video samples in the requested range")
            checkActive()
            appendLivePhotoMarker(output, muxer, muxerStarted)
            // appendLivePhotoMarker has already stopped and released the muxer, so finally must
            // not stop it again.
            muxerStarted = false
            // The duration spans from the first to the last video sample start, so samples at 0
            // and 2_966_000 give 2_966_000. The Clip's firstSampleUs is a source time, not a
            // rebased one.
            val durationUs = lastVideoSampleUs - firstVideoSampleUs
            Log.i(
                TAG,
                "motion photo clip remuxed videoSamples=$videoSamples audioSamples=$audioSamples " +
                    "firstSampleUs=$firstVideoSampleUs durationUs=$durationUs",
            )
            finished = true
            return Clip(
                firstSampleUs = firstVideoSampleUs,
                durationUs = durationUs,
                videoSamples = videoSamples,
                audioSamples = audioSamples,
            )
        } catch (error: Exception) {
            // Cancellation and RemuxException pass through unchanged. Any other exception is
            // wrapped with its cause, so callers only see IOException subtypes.
            if (error is RemuxException || error is CancellationException) throw error
            throw RemuxException(
                "could not copy the motion photo clip: ${error.javaClass.simpleName}: ${error.message}",
                error,
            )
        } finally {
            // On failure, each cleanup step runs inside runCatching, so one failing step neither
            // skips the next nor replaces the original exception.
            if (!finished) {
                runCatching {
                    if (muxerStarted) muxer?.stop()
                }
                runCatching {
                    muxer?.release()
                }
            }
            // The extractor is released on every path, success or failure.
            runCatching { extractor.release() }
        }
    }

    @Throws(IOException::class)
    private fun appendLivePhotoMarker(output: File, muxer: MediaMuxer, muxerStarted: Boolean) {
        // stop finishes the MP4 before the marker is written in append mode past its end.
        if (muxerStarted) muxer.stop()
        muxer.release()
        FileOutputStream(output, true).use { stream ->
            stream.write(VivoLivePhotoMarker.box())
        }
    }

    /**
     * A rotation of zero is reported as null, the same as a missing rotation key.
     */
    private fun rotationDegrees(format: MediaFormat): Int? = if (format.containsKey("rotation-degrees")) {
        format.getInteger("rotation-degrees").takeIf { degrees -> degrees != 0 }
    } else {
        null
    }

    /** Whether the track has a sample between [startUs] and [endUs]. */
    private fun hasSampleInRange(
        extractor: MediaExtractor,
        track: Int,
        startUs: Long,
        endUs: Long,
        checkActive: () -> Unit,
    ): Boolean {
        // The probed track is unselected in finally, even when checkActive throws, so the
        // single-selected-track rule still holds for the caller.
        extractor.selectTrack(track)
        return try {
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // Sample times are read through this lambda so that cancellation is checked on each
            // step.
            AudioSampleWindow.advanceIntoRange(startUs, endUs, {
                checkActive()
                extractor.sampleTime
            }, extractor::advance)
        } finally {
            extractor.unselectTrack(track)
        }
    }

    @Throws(IOException::class)
    private fun setDataSource(extractor: MediaExtractor, source: Uri) {
        if (source.scheme == ContentResolver.SCHEME_CONTENT) {
            appContext.contentResolver.openAssetFileDescriptor(source, "r")?.use { descriptor ->
                if (descriptor.declaredLength < 0) {
                    extractor.setDataSource(descriptor.fileDescriptor)
                } else {
                    extractor.setDataSource(
                        descriptor.fileDescriptor,
                        descriptor.startOffset,
                        descriptor.declaredLength,
                    )
                }
                // The fallback below runs for non-content URIs, or when no descriptor is returned.
                return
            }
        }
        extractor.setDataSource(appContext, source, null)
    }

    /**
     * Returns the lowest-indexed track whose MIME starts with the prefix, or null if none matches.
     */
    private fun firstTrack(extractor: MediaExtractor, mimePrefix: String): Int? {
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith(mimePrefix)) return index
        }
        return null
    }

    /**
     * A track without KEY_MAX_INPUT_SIZE counts as 0. For example, 300_000 and an absent value
     * give 300_000, which is raised to 1_048_576.
     */
    private fun maxInputSize(extractor: MediaExtractor, vararg tracks: Int?): Int {
        val declared = tracks.filterNotNull().maxOfOrNull { track ->
            val format = extractor.getTrackFormat(track)
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else {
                0
            }
        } ?: 0
        return declared.coerceIn(MIN_BUFFER_BYTES, MAX_BUFFER_BYTES)
    }

    /**
     * Only the sync flag is carried over, as a key-frame flag; every other extractor flag becomes
     * 0.
     */
    private fun sampleFlags(extractor: MediaExtractor): Int = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
        MediaCodec.BUFFER_FLAG_KEY_FRAME
    } else {
        0
    }

    data class Clip(
        val firstSampleUs: Long,
        val durationUs: Long,
        val videoSamples: Int,
        val audioSamples: Int,
    )

    class RemuxException(message: String, cause: Throwable? = null) : IOException(message, cause)

    private companion object {
        const val TAG = "Media3ExtractionPlayer"

        /**
         * 1 MiB lower bound; the upper bound below is 16 MiB.
         */
        const val MIN_BUFFER_BYTES = 1 shl 20

        const val MAX_BUFFER_BYTES = 16 shl 20
    }
}
