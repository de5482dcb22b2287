/*
 * Freezes a watermark request into an owned RGBA byte copy, along with clamped scale, placement,
 * opacity and rotation, so later changes to the request bitmap do not affect rendering. capture
 * builds the snapshot. uploadPixels gives each caller its own direct buffer over those bytes, and
 * layout asks WatermarkLayoutPolicy where the image lands for a given output size.
 */
package com.example.remote_camera.videoextraction

import android.graphics.Bitmap
import com.example.remote_camera.videoextraction.watermark.WatermarkAppearancePolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkLayoutPolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkPlacement
import java.nio.Buffer
import java.nio.ByteBuffer

/** Watermark pixels in RGBA byte order together with normalized placement and appearance. */
internal class FrozenVideoWatermark private constructor(
    val width: Int,
    val height: Int,
    private val rgba: ByteArray,
    val horizontalScale: Float,
    val verticalScale: Float,
    val placement: WatermarkPlacement,
    val opacity: Float,
    val rotationDegrees: Float,
) {
    /** Creates an independent read-only upload view, so concurrent sessions do not share cursors. */
    fun uploadPixels(): ByteBuffer =
        ByteBuffer.allocateDirect(rgba.size).apply {
            // put leaves the position at the end; flip resets it to zero and sets the limit to the
            // byte count, so readers see every pixel.
            put(rgba)
            (this as Buffer).flip()
        }.asReadOnlyBuffer()

    /**
     * Throws IllegalStateException instead of returning null when the policy rejects the geometry.
     */
    fun layout(outputWidth: Int, outputHeight: Int) =
        checkNotNull(
            WatermarkLayoutPolicy.place(
                outputWidth,
                outputHeight,
                width,
                height,
                WatermarkLayoutPolicy.scaleFor(outputWidth, outputHeight, horizontalScale, verticalScale),
                placement,
            )
        ) {
            "Invalid video watermark geometry"
        }

    companion object {
        /** Snapshots the request bitmap into RGBA bytes; returns null when there is no request. */
        fun capture(request: WatermarkRenderRequest?): FrozenVideoWatermark? {
            if (request == null) return null
            check(!request.bitmap.isRecycled) { "Watermark image is no longer available" }
            // The ARGB_8888 copy gives getPixels 32-bit colors and lets the finally block recycle
            // it without touching the caller's bitmap.
            val source = request.bitmap.copy(Bitmap.Config.ARGB_8888, false)
                ?: error("Could not snapshot watermark image")
            try {
                // Four bytes per pixel must fit an Int array size, and the product is taken in
                // Long so it cannot wrap; a 20000 by 20000 image (400,000,000 pixels) passes,
                // while 30000 by 30000 fails.
                require(source.width.toLong() * source.height <= Int.MAX_VALUE / 4) {
                    "Watermark image is too large"
                }
                val pixels = IntArray(source.width * source.height).also { colors ->
                    source.getPixels(colors, 0, source.width, 0, 0, source.width, source.height)
                }
                val rgba = ByteArray(pixels.size * 4)
                for (index in pixels.indices) {
                    val argb = pixels[index]
                    val offset = index * 4
                    // Reorders each ARGB int into R, G, B, A bytes; toByte keeps the low eight
                    // bits, so 0x80FF0000 becomes FF 00 00 80.
                    rgba[offset] = (argb ushr 16).toByte()
                    rgba[offset + 1] = (argb ushr 8).toByte()
                    rgba[offset + 2] = argb.toByte()
                    rgba[offset + 3] = (argb ushr 24).toByte()
                }
                return FrozenVideoWatermark(
                    source.width,
                    source.height,
                    rgba,
                    WatermarkLayoutPolicy.clampScale(request.horizontalScale),
                    WatermarkLayoutPolicy.clampScale(request.verticalScale),
                    WatermarkPlacement.of(request.placement.horizontalRatio, request.placement.verticalRatio),
                    WatermarkAppearancePolicy.opacityThousandths(request.opacity) / 1000f,
                    WatermarkAppearancePolicy.rotationMillidegrees(request.rotationDegrees) / 1000f,
                )
            } finally {
                source.recycle()
            }
        }
    }
}
