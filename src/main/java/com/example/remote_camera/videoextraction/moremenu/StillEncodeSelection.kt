package com.example.remote_camera.videoextraction.moremenu

data class StillEncodeSelection(
    val hdr: Boolean,
    val jpegQuality: Int,
) {
    // A non-HDR selection with quality 0 stands for PNG output.
    val isPng: Boolean get() = !hdr && jpegQuality == 0
    /**
     * An HDR selection also has quality 0 but still maps to jpg.
     */
    val extension: String get() = if (isPng) "png" else "jpg"
    val mimeType: String get() = if (isPng) "image/png" else "image/jpeg"
}
