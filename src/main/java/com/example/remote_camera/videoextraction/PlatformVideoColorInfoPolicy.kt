/*
 * Supplies fallback color info, limited range SDR, for MPEG-2 and MPEG-4 Part 2 video that carries
 * none.
 */
package com.example.remote_camera.videoextraction

import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
internal object PlatformVideoColorInfoPolicy {
    // HD material is treated as BT.709; SD uses BT.601.
    fun defaultColorInfo(width: Int, height: Int): ColorInfo = ColorInfo.Builder()
        .setColorSpace(if (height < HD_HEIGHT_LINES && width <= HD_WIDTH_PIXELS) {
            C.COLOR_SPACE_BT601
        } else {
            C.COLOR_SPACE_BT709
        })
        .setColorRange(C.COLOR_RANGE_LIMITED)
        .setColorTransfer(C.COLOR_TRANSFER_SDR)
        .build()

    fun needsDefaultColorInfo(mimeType: String?, hasColorInfo: Boolean): Boolean {
        // A null MIME type never matches the set, so it returns false.
        return !hasColorInfo && mimeType in legacyMimes
    }

    private const val HD_HEIGHT_LINES = 720
    private const val HD_WIDTH_PIXELS = 1_024
    private val legacyMimes = setOf(MimeTypes.VIDEO_MPEG2, MimeTypes.VIDEO_MP4V)
}
