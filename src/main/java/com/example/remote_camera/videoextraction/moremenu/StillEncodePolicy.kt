/*
 * Decides how a still frame is encoded: an HDR request forces JPEG, and a JPEG becomes HDR only
 * when HDR is also available; otherwise it gets full quality.
 */
package com.example.remote_camera.videoextraction.moremenu

object StillEncodePolicy {
    const val FULL_JPEG_QUALITY = 100

    fun effectiveFormat(storedFormat: StaticImageFormat, hdrRequested: Boolean): StaticImageFormat {
        return if (hdrRequested) StaticImageFormat.JPEG else storedFormat
    }

    fun select(
        format: StaticImageFormat,
        hdrRequested: Boolean,
        hdrAvailable: Boolean,
    ): StillEncodeSelection {
        if (format == StaticImageFormat.PNG) {
            // StillEncodeSelection reads hdr false with quality 0 as PNG.
            return StillEncodeSelection(hdr = false, jpegQuality = 0)
        }
        val hdr = hdrRequested && hdrAvailable
        return StillEncodeSelection(
            hdr = hdr,
            jpegQuality = if (hdr) 0 else FULL_JPEG_QUALITY,
        )
    }
}
