package com.example.remote_camera.videoextraction

import com.example.remote_camera.videoextraction.moremenu.StaticImageFormat

/**
 * Options for exporting a single still frame.
 */
data class ExportStillOptions(
    val captureTimeMs: Long? = null,
    val rotationDegrees: Int = 0,
    val staticImageFormat: StaticImageFormat = StaticImageFormat.DEFAULT,
    val watermark: WatermarkRenderRequest? = null
)
