/*
 * Encodes a captured linear frame into the cover file through one read-write descriptor, applying
 * rotation and an optional watermark. If authored light enhancement throws an
 * IllegalStateException that the controller classes as nothing to author, a plain cover is
 * re-encoded into the same descriptor instead.
 */
package com.example.remote_camera.videoextraction

import android.os.ParcelFileDescriptor
import android.util.Log
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementRequest
import java.io.File

internal suspend fun encodeExportCover(
    cover: File,
    options: ExportStillOptions,
    stamp: Media3VideoPlayerController.WatermarkStamp?,
    isHdr: Boolean,
    authored: Boolean,
    request: LightEnhancementRequest,
    frame: FullResolutionFrameTapController.CapturedLinearFrame,
    controller: Media3VideoPlayerController,
    selection: HdrStillExportSelection,
): LinearFrameEncoderBridge.EncodedImage = ParcelFileDescriptor.open(
    cover,
    ParcelFileDescriptor.MODE_READ_WRITE,
).use { fd ->
    try {
        // HDR encodes pass quality 0 while SDR uses the motion-photo JPEG quality, and the
        // enhancement fraction is zero unless authored.
        LinearFrameEncoderBridge.encode(
            frame,
            isHdr,
            fd.fd,
            if (isHdr) 0 else LinearFrameEncoderBridge.MOTION_PHOTO_JPEG_QUALITY,
            if (authored) request.fraction else 0f,
            request.displayHeadroom,
            rotationDegrees = options.rotationDegrees,
            watermarkPixels = stamp?.pixels,
            watermarkLayout = stamp?.layout,
            watermarkWhiteLevel = stamp?.whiteLevel ?: 1f,
        )
    } catch (error: IllegalStateException) {
        // Any other failure, or any failure when not authored, propagates unchanged.
        if (!authored || !controller.hasNothingToAuthor(error)) throw error
        Log.i(
            Media3VideoPlayerController.TAG,
            "light enhancement had nothing to author; wrote the plain cover",
        )
        // 退回不带增强的普通封面
        val directHdr = selection == HdrStillExportSelection.DirectHdr
        // HDR here follows the selection rather than isHdr, and the enhancement arguments take
        // their defaults.
        LinearFrameEncoderBridge.encode(
            frame,
            directHdr,
            fd.fd,
            if (directHdr) 0 else LinearFrameEncoderBridge.MOTION_PHOTO_JPEG_QUALITY,
            rotationDegrees = options.rotationDegrees,
            watermarkPixels = stamp?.pixels,
            watermarkLayout = stamp?.layout,
            watermarkWhiteLevel = stamp?.whiteLevel ?: 1f,
        )
    }
}
