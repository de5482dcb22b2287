/*
 * Copies a finished MP4 into the shared MediaStore video collection and returns the new content
 * URI. It first writes the capture time into the file with Mp4CaptureTime, then inserts a row and
 * streams the bytes into it while reporting progress. On Android Q and later it then clears the
 * pending flag. If anything fails or is cancelled after the row exists, that row is deleted in a
 * non-cancellable block and the error is rethrown.
 */
package com.example.remote_camera.videoextraction

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object EncodedVideoPublisher {
    suspend fun publish(
        context: Context,
        video: File,
        captureTimeMs: Long? = null,
        onBytesCopied: (copied: Long, total: Long) -> Unit = { _, _ -> },
    ): Uri {
        val resolver = context.applicationContext.contentResolver
        // Set only once a row exists, so the catch block knows whether there is anything to
        // delete.
        var publishedUri: Uri? = null
        return try {
            withContext(Dispatchers.IO) {
                currentCoroutineContext().ensureActive()
                // Rejects a missing or zero-length file before any MediaStore row is created.
                require(video.isFile && video.length() > 0L) { "导出视频为空" }

                val now = System.currentTimeMillis()
                // `now` also names the file, so without a capture time the name and the date come
                // from the same instant.
                val effectiveCaptureTimeMs = captureTimeMs ?: now
                // This must run before the copy, because the copied bytes and the total size are
                // both read from this file afterwards.
                Mp4CaptureTime.write(video, effectiveCaptureTimeMs)
                currentCoroutineContext().ensureActive()

                val values = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, "CamFusion_$now.mp4")
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.DATE_TAKEN, effectiveCaptureTimeMs)
                    // MediaStore stores these two columns in seconds, so 12_345 ms becomes 12.
                    val captureTimeSeconds = effectiveCaptureTimeMs / 1_000L
                    put(MediaStore.Video.Media.DATE_ADDED, captureTimeSeconds)
                    put(MediaStore.Video.Media.DATE_MODIFIED, captureTimeSeconds)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(
                            MediaStore.Video.Media.RELATIVE_PATH,
                            "${Environment.DIRECTORY_MOVIES}/CamFusion",
                        )
                        // The item stays hidden from other apps until it is cleared after a
                        // complete copy.
                        put(MediaStore.Video.Media.IS_PENDING, 1)
                    }
                }
                // VOLUME_EXTERNAL_PRIMARY exists only from Q on, so older releases use the fixed
                // external URI.
                val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
                val uri = checkNotNull(resolver.insert(collection, values)) { "无法创建视频" }
                publishedUri = uri
                checkNotNull(resolver.openOutputStream(uri, "w")) { "无法写入视频" }.use { out ->
                    video.inputStream().use { input ->
                        val buffer = ByteArray(256 * 1024)
                        // Size after the capture time has been written into the file
                        val totalBytes = video.length()
                        var copiedBytes = 0L
                        while (true) {
                            // Checking on every 256 KiB chunk lets cancellation stop a long copy,
                            // and the catch block then removes the row.
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            out.write(buffer, 0, count)
                            copiedBytes += count
                            // Runs on the IO dispatcher; for example, a 600 KiB file reports 256,
                            // 512 and then 600 KiB.
                            onBytesCopied(copiedBytes, totalBytes)
                        }
                    }
                }
                currentCoroutineContext().ensureActive()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val ready = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
                    // Exactly one row must change; any other count fails, which sends control to
                    // the catch block's delete.
                    check(resolver.update(uri, ready, null, null) == 1) { "无法发布视频" }
                }
                uri
            }
        } catch (error: Throwable) {
            // Remove the partially written entry, even if the caller was cancelled
            withContext(NonCancellable + Dispatchers.IO) {
                publishedUri?.let { uri ->
                    try {
                        check(resolver.delete(uri, null, null) == 1) { "无法清理未完成的视频" }
                    } catch (cleanupError: Throwable) {
                        // The cleanup failure is attached to the original error rather than
                        // replacing it.
                        error.addSuppressed(cleanupError)
                    }
                }
            }
            throw error
        }
    }
}
