/*
 * Gives a white level of 1 unless output is linear F16 with a positive finite reference; then it
 * is 203 divided by the reference, doubled for HDR export.
 */
package com.example.remote_camera.videoextraction.watermark

internal object WatermarkRenderPolicy {
    const val SDR_WHITE_NITS: Float = 203f
    const val HDR_WHITE_BOOST: Float = 2f

    fun whiteLevel(
        linearF16: Boolean,
        linearReferenceNits: Float,
        hdrExport: Boolean,
    ): Float {
        if (!linearF16) return 1f
        if (!linearReferenceNits.isFinite() || linearReferenceNits <= 0f) return 1f

        val sdrLevel = SDR_WHITE_NITS / linearReferenceNits
        return if (hdrExport) sdrLevel * HDR_WHITE_BOOST else sdrLevel
    }
}
