package com.example.remote_camera.videoextraction.watermark

/**
 * Copies the enum's ratios without clamping; every entry's ratios already lie within 0..1.
 */
fun WatermarkPosition.placement(): WatermarkPlacement = WatermarkPlacement(
    horizontalRatio = horizontalRatio,
    verticalRatio = verticalRatio,
)
