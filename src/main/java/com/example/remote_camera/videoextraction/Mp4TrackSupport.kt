/*
 * Asks the platform MediaMuxer whether it accepts a track format by adding it to a throwaway MP4
 * in the cache directory, which is deleted on every path. A source video is checked by its first
 * track whose MIME type starts with video/.
 */
package com.example.remote_camera.videoextraction

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File

internal object Mp4TrackSupport {
    fun canCarry(context: Context, format: MediaFormat): Boolean {
        val probe = File.createTempFile("mux-probe-", ".mp4", context.cacheDir)
        return try {
            val muxer = MediaMuxer(probe.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                // addTrack throws for a format the muxer rejects, which turns into false.
                runCatching { muxer.addTrack(format) }.isSuccess
            } finally {
                runCatching { muxer.release() }
            }
        } catch (_: Throwable) {
            false
        } finally {
            probe.delete()
        }
    }

    fun canCopySourceVideo(context: Context, source: Uri): Boolean {
        val extractor = MediaExtractor()
        // This is null when the source cannot be opened or has no video track.
        val format = try {
            extractor.setDataSource(context, source, null)
            (0 until extractor.trackCount)
                .firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                ?.let(extractor::getTrackFormat)
        } catch (_: Throwable) {
            null
        } finally {
            runCatching { extractor.release() }
        }
        // Without a readable video track the copy is allowed.
        return format?.let { canCarry(context, it) } != false
    }
}
