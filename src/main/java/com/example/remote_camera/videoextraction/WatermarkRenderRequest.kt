/*
 * Bundles a watermark bitmap with its scales and placement; opacity defaults to 1 and rotation to
 * 0 degrees.
 */
package com.example.remote_camera.videoextraction

import android.graphics.Bitmap
import com.example.remote_camera.videoextraction.watermark.WatermarkPlacement

data class WatermarkRenderRequest(
    val bitmap: Bitmap,
    val horizontalScale: Float,
    val verticalScale: Float,
    val placement: WatermarkPlacement,
    val opacity: Float = 1f,
    val rotationDegrees: Float = 0f,
)
