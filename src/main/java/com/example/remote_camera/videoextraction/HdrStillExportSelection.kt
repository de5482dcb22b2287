/*
 * Three export outcomes: plain SDR, direct HDR, or no HDR together with the reason it cannot be
 * produced.
 */
package com.example.remote_camera.videoextraction

/** Still-output route chosen by [HdrStillPolicy.selectExport]. */
internal sealed interface HdrStillExportSelection {
    data object Sdr : HdrStillExportSelection
    data object DirectHdr : HdrStillExportSelection
    data class Unavailable(val reason: HdrUnavailableReason) : HdrStillExportSelection
}
