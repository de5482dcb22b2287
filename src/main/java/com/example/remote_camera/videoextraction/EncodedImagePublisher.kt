/*
 * Puts an exported image into the shared image collection under Pictures/CamFusion through
 * MediaStore. The file-based publish wraps the general one: it passes a writer that streams the
 * file into the new row, with the capture time set in its EXIF, and checks for cancellation while
 * it copies. The general publish inserts the row and hands its Uri to the writer. On API 29 and up
 * it then clears the pending flag so the gallery shows the image. Any failure deletes the row and
 * rethrows the first error.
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

/** Publishes exported stills and motion photos into Pictures/CamFusion, as [EncodedVideoPublisher] does clips. */
internal object EncodedImagePublisher {
    /** Copies [image] into the gallery with [captureTimeMs] written into its EXIF. */
    suspend fun publish(context: Context, image: File, mimeType: String, extension: String, captureTimeMs: Long): Uri =
        publish(context, mimeType, extension, captureTimeMs) { uri ->
            val active = currentCoroutineContext()
            // A null output stream fails the check with IllegalStateException, which the general
            // publish catches to remove the row it inserted.
            checkNotNull(context.contentResolver.openOutputStream(uri, "w")) { "无法写入图片" }.use { output ->
                ImageCaptureTime.copyWithCaptureTime(image, output, captureTimeMs) { active.ensureActive() }
            }
        }

    /**
     * Inserts a hidden gallery row, lets [write] fill it, then shows it. A failure or cancellation
     * removes the row again.
     */
    suspend fun publish(
        context: Context,
        mimeType: String,
        extension: String,
        captureTimeMs: Long,
        write: suspend (Uri) -> Unit,
    ): Uri {
        // The application context's resolver serves both the insert and the cleanup, which may run
        // after the caller's context is gone.
        val resolver = context.applicationContext.contentResolver
        var publishedUri: Uri? = null
        return try {
            withContext(Dispatchers.IO) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "CamFusion_${System.currentTimeMillis()}.$extension")
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                    put(MediaStore.Images.Media.DATE_TAKEN, captureTimeMs)
                    // DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in
                    // seconds, so 12_345 ms is stored here as 12.
                    put(MediaStore.Images.Media.DATE_ADDED, captureTimeMs / 1_000L)
                    put(MediaStore.Images.Media.DATE_MODIFIED, captureTimeMs / 1_000L)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/CamFusion")
                        // IS_PENDING 1 keeps the row hidden from other apps until the write
                        // finishes. Below API 29 there is no pending state, so the row is visible
                        // as soon as it is inserted.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                }
                val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                val uri = checkNotNull(resolver.insert(collection, values)) { "无法创建图片" }
                // The Uri is recorded before write runs so the catch block can delete the row when
                // writing fails; if insert itself fails, nothing is deleted.
                publishedUri = uri
                write(uri)
                // A cancellation that arrived during write stops the publish here, before the row
                // is made visible.
                currentCoroutineContext().ensureActive()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val ready = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                    // Exactly one updated row counts as success; any other count fails and goes
                    // through the cleanup below.
                    check(resolver.update(uri, ready, null, null) == 1) { "无法发布图片" }
                }
                uri
            }
        } catch (error: Throwable) {
            // NonCancellable lets the delete run even when the caught error is the cancellation
            // itself.
            withContext(NonCancellable + Dispatchers.IO) {
                // A failed delete is attached to the first error as suppressed, so the caller
                // still sees the first cause.
                publishedUri?.let { uri ->
                    runCatching { check(resolver.delete(uri, null, null) == 1) { "无法清理未完成的图片" } }
                        .onFailure(error::addSuppressed)
                }
            }
            throw error
        }
    }
}
