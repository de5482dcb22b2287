/*
 * Asks for a transparency warning when there is no alpha channel or 99.9% or more opaque pixels;
 * NaN alone never does.
 */
package com.example.remote_camera.videoextraction.watermark

object WatermarkImagePolicy {
    const val FULLY_OPAQUE_THRESHOLD = 0.999f

    fun warnsAboutMissingTransparency(
        hasAlphaChannel: Boolean,
        opaquePixelFraction: Float,
    ): Boolean = !hasAlphaChannel ||
        (opaquePixelFraction.isFinite() && opaquePixelFraction >= FULLY_OPAQUE_THRESHOLD)
}
