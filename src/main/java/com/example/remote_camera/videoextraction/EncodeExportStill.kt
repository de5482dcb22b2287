/*
 * Writes an export still into a scratch file opened read-write, giving its descriptor to
 * LinearFrameEncoderBridge with the frame, HDR flag, JPEG quality, rotation and optional
 * watermark. The first attempt also passes the light-enhancement fraction and display headroom. If
 * that attempt throws IllegalStateException for an authored encode and the controller classifies
 * the error as nothing to author, a plain encode using plainIsHdr is written instead. Every other
 * failure is rethrown. use closes the descriptor on every path.
 */
package com.example.remote_camera.videoextraction

import android.os.ParcelFileDescriptor
import android.util.Log
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementRequest
import com.example.remote_camera.videoextraction.moremenu.StillEncodeSelection
import java.io.File

/** Encodes a linear frame to a (optionally light-enhanced) still through [scratch].
 *  If an authored encode throws "nothing to author", a plain [LinearFrameEncoderBridge]
 *  fallback encode is written instead.
 */
internal fun encodeExportStill(
    scratch: File,
    enhancement: LightEnhancementRequest,
    options: ExportStillOptions,
    selection: StillEncodeSelection,
    stamp: Media3VideoPlayerController.WatermarkStamp?,
    frame: FullResolutionFrameTapController.CapturedLinearFrame,
    isHdr: Boolean,
    authored: Boolean,
    controller: Media3VideoPlayerController,
    plainIsHdr: Boolean,
): LinearFrameEncoderBridge.EncodedImage =
    ParcelFileDescriptor.open(
        scratch,
        ParcelFileDescriptor.MODE_READ_WRITE,
    ).use { pfd ->
        try {
            LinearFrameEncoderBridge.encode(
                frame,
                isHdr,
                pfd.fd,
                selection.jpegQuality,
                enhancement.fraction,
                enhancement.displayHeadroom,
                rotationDegrees = options.rotationDegrees,
                watermarkPixels = stamp?.pixels,
                watermarkLayout = stamp?.layout,
                watermarkWhiteLevel = stamp?.whiteLevel ?: 1f,
            )
        } catch (e: IllegalStateException) {
            // Non-authored encodes and any other IllegalStateException propagate unchanged, so
            // only the classified case falls back.
            if (!authored || !controller.hasNothingToAuthor(e)) throw e
            Log.i(Media3VideoPlayerController.TAG, "light enhancement had nothing to author; wrote the plain still")
            // Reuses the same descriptor and leaves out the enhancement arguments; a missing stamp
            // still gives a white level of 1f, as in the first attempt.
            LinearFrameEncoderBridge.encode(
                frame,
                plainIsHdr,
                pfd.fd,
                selection.jpegQuality,
                rotationDegrees = options.rotationDegrees,
                watermarkPixels = stamp?.pixels,
                watermarkLayout = stamp?.layout,
                watermarkWhiteLevel = stamp?.whiteLevel ?: 1f,
            )
        }
    }
