/*
 * Reduces a Media3 video Format to its frame rate, HDR status and linear reference brightness in
 * nits.
 */
package com.example.remote_camera.videoextraction

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

internal object Media3VideoFormatPolicy {

    fun inspect(format: Format, fallbackFrameRate: Float): Media3VideoFormatFacts {
        val colorTransfer = format.colorInfo?.colorTransfer
        val isDolbyVision = format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION
        // Dolby Vision counts as HDR by its MIME type alone, even without HLG or PQ color
        // transfer.
        val isHdr =
            colorTransfer == C.COLOR_TRANSFER_HLG ||
                colorTransfer == C.COLOR_TRANSFER_ST2084 ||
                isDolbyVision
        // HLG has its own reference; any other HDR, including Dolby Vision, uses the PQ value; SDR
        // uses 203.
        val linearReferenceNits = when {
            colorTransfer == C.COLOR_TRANSFER_HLG -> HLG_REFERENCE_NITS
            isHdr -> PQ_REFERENCE_NITS
            else -> SDR_WHITE_NITS
        }
        // An unknown or invalid rate, such as Media3's NO_VALUE of -1, NaN or zero, falls back to
        // fallbackFrameRate.
        val frameRate = format.frameRate.takeIf { it.isFinite() && it > 0f } ?: fallbackFrameRate

        return Media3VideoFormatFacts(
            frameRate = frameRate,
            isHdr = isHdr,
            linearReferenceNits = linearReferenceNits
        )
    }

    const val SDR_WHITE_NITS = 203f
    const val HLG_REFERENCE_NITS = 1000f
    const val PQ_REFERENCE_NITS = 1000f
}
