/*
 * Scans every sample of the first video track in a source URI with MediaExtractor, collecting the
 * timestamps that the export window maps to relative times and estimating the stream's bitrate.
 * One pass over the samples feeds the timestamp list, first and last times, frame count and byte
 * total, and the bitrate is derived from those afterwards. The caller's checkActive callback runs
 * before each sample; since it returns Unit, its only way to stop the scan is to throw. The
 * extractor is released on every exit path, including thrown checks.
 */
package com.example.remote_camera.videoextraction

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import java.nio.ByteBuffer
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal object SourceVideoSampleTimes {
    fun read(
        context: Context,
        source: Uri,
        window: VideoExportTimestampWindow,
        checkActive: () -> Unit,
    ): Samples {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, source, null)
            // The first track whose MIME type starts with "video/" is used; other video tracks are
            // ignored.
            val videoIndex = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            } ?: error("Source has no video track")
            val format = extractor.getTrackFormat(videoIndex)
            extractor.selectTrack(videoIndex)

            // Before API 28 the sample size is only known by reading the sample into a buffer.
            val sampleBuffer = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                ByteBuffer.allocateDirect(16 * 1024 * 1024)
            } else {
                null
            }
            val times = mutableListOf<Long>()
            // Start at the opposite extremes so the first sample sets both bounds.
            var firstTime = Long.MAX_VALUE
            var lastTime = Long.MIN_VALUE
            var frames = 0L
            var totalBytes = 0L
            // sampleTrackIndex becomes negative once no samples remain, which also ends the loop
            // for an empty track.
            while (extractor.sampleTrackIndex >= 0) {
                checkActive()
                firstTime = min(firstTime, extractor.sampleTime)
                lastTime = max(lastTime, extractor.sampleTime)
                val sampleBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    extractor.sampleSize
                } else {
                    val buffer = checkNotNull(sampleBuffer)
                    buffer.clear()
                    extractor.readSampleData(buffer, 0).toLong()
                }
                // A zero or negative size stops the whole read rather than skipping the sample.
                check(sampleBytes > 0L) { "Invalid source sample size" }
                // addExact throws ArithmeticException instead of silently wrapping past
                // Long.MAX_VALUE.
                totalBytes = Math.addExact(totalBytes, sampleBytes)
                frames += 1L
                // Samples for which the window returns null still count toward frames and bytes
                // but add no timestamp.
                window.relativeTimeUs(extractor.sampleTime)?.let(times::add)
                if (!extractor.advance()) break
            }
            times.sort()
            // Sorting first means any repeated timestamp appears as an equal neighbour, so
            // duplicates fail this strict check.
            check(times.zipWithNext().all { (left, right) -> right > left }) {
                "Ambiguous source frame timestamps"
            }
            val containerDuration = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION)
            } else {
                0L
            }
            // Scales the first-to-last gap by frames/(frames-1) to cover the last frame's length,
            // e.g. 3 frames at 0, 33333 and 66666 µs give 66666*3/2 = 99999 µs; a single frame
            // gives 0.
            val sampleSpan = if (frames > 1L) (lastTime - firstTime).toDouble() *
                frames / (frames - 1L) else 0.0
            // A positive container duration wins; otherwise the sample span is used.
            val durationUs = containerDuration.toDouble().takeIf { it > 0.0 } ?: sampleSpan
            val measuredBitrate = if (durationUs <= 0.0) {
                0
            } else {
                // Bits per second: 1,000,000 bytes over 2,000,000 µs gives 4,000,000; the result
                // is capped at Int.MAX_VALUE before conversion.
                minOf(ceil(totalBytes * 8.0 * 1_000_000.0 / durationUs), Int.MAX_VALUE.toDouble()).toInt()
            }
            val reportedBitrate = if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                format.getInteger(MediaFormat.KEY_BIT_RATE)
            } else {
                0
            }
            // Taking the larger of the measured and reported rates means a missing reported rate
            // (0) falls back to the measured one.
            return Samples(times, maxOf(measuredBitrate, reportedBitrate))
        } finally {
            extractor.release()
        }
    }

    data class Samples(val timesUs: List<Long>, val estimatedBitrate: Int)
}
