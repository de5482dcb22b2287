/*
 * Writes a motion photo to the output URI: the cover JPEG stamped with capture-time EXIF and XMP
 * metadata, followed directly by the clip bytes, and returns the total byte count written.
 */
package com.example.remote_camera.videoextraction

import android.net.Uri
import com.example.remote_camera.videoextraction.livephoto.MotionPhotoAssembler
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun writeMotionPhoto(
    cover: File,
    controller: Media3VideoPlayerController,
    options: ExportStillOptions,
    clip: File,
    coverTimestampUs: Long,
    outputUri: Uri,
): Long {
    val coverBytes = cover.readBytes()
    val exif = ImageCaptureTime.jpegWithCaptureTime(
        coverBytes,
        ImageCaptureTime.exifBlock(controller.exportDateTakenMs(options), TimeZone.getDefault()),
    )
    val clipLength = clip.length()
    // The XMP takes the clip length before any streaming, so the clip appended below must have
    // exactly that length.
    val xmpCover = MotionPhotoAssembler.coverWithXmp(exif, clipLength, coverTimestampUs)
    controller.appContext.contentResolver.openOutputStream(outputUri)?.use { output ->
        output.write(xmpCover)
        clip.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                // Checks for cancellation before each 256 KB chunk, so cancelling stops the copy
                // mid-stream.
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read <= 0) break
                output.write(buffer, 0, read)
            }
        }
    } ?: error("无法打开照片输出")
    return xmpCover.size.toLong() + clipLength
}
