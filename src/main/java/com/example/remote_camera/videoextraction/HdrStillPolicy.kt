/*
 * Decides HDR still export by checking the toggle, then the source, then the device. Device
 * support needs API 34 or higher plus an HDR display, and the control shows only when both source
 * and device qualify.
 */
package com.example.remote_camera.videoextraction

import android.os.Build

internal object HdrStillPolicy {
    const val CONTROL_LABEL = "HDR"

    /**
     * Only the pq and hlg transfer names count; any other string, including an empty one, is not
     * HDR.
     */
    fun isHdrSourceGamma(gamma: String): Boolean =
        gamma.equals(URI_TRANSFER_PQ, ignoreCase = true) ||
            gamma.equals(URI_TRANSFER_HLG, ignoreCase = true)

    fun selectExport(
        sourceIsHdr: Boolean,
        deviceCanViewHdrPhotos: Boolean,
        hdrEnabled: Boolean,
    ): HdrStillExportSelection = when {
        // Order matters: with the toggle off, Sdr wins before any HDR check, while an enabled
        // toggle on an SDR source reports SOURCE_NOT_HDR.
        !hdrEnabled -> HdrStillExportSelection.Sdr
        !sourceIsHdr -> HdrStillExportSelection.Unavailable(HdrUnavailableReason.SOURCE_NOT_HDR)
        !deviceCanViewHdrPhotos -> HdrStillExportSelection.Unavailable(
            HdrUnavailableReason.DEVICE_CANNOT_VIEW_HDR,
        )
        else -> HdrStillExportSelection.DirectHdr
    }

    fun deviceCanViewHdrPhotos(apiLevel: Int, displayIsHdr: Boolean): Boolean =
        apiLevel >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && displayIsHdr

    fun isControlVisible(sourceIsHdr: Boolean, deviceCanViewHdrPhotos: Boolean): Boolean =
        sourceIsHdr && deviceCanViewHdrPhotos

    // At least 10 bits per channel, a 10-bit pixel format and a PQ or HLG transfer.
    fun isDirectHdrFrame(bitDepth: Int, pixelFormat: Int, transfer: Int): Boolean =
        bitDepth >= 10 &&
            (pixelFormat == NativeFrameFormat.YUV420P10_LE ||
                pixelFormat == NativeFrameFormat.P010_LE) &&
            (transfer == NativeColorTransfer.PQ || transfer == NativeColorTransfer.HLG)

    // Transfer names are compared case-insensitively.
    private const val URI_TRANSFER_PQ = "pq"
    private const val URI_TRANSFER_HLG = "hlg"
}
