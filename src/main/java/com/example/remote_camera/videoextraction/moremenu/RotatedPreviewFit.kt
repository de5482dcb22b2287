/*
 * Scales down a preview that is rotated by 90 or 270 degrees so it fits its view.
 */
package com.example.remote_camera.videoextraction.moremenu

object RotatedPreviewFit {
    fun scale(rotationDegrees: Int, viewWidthPx: Float, viewHeightPx: Float): Float {
        if (VideoRotationPolicy.normalize(rotationDegrees).let { it != 90 && it != 270 }) return 1f
        if (viewWidthPx <= 0f || viewHeightPx <= 0f) return 1f
        // For example, a 1080×1920 view gives 0.5625.
        return minOf(viewWidthPx / viewHeightPx, viewHeightPx / viewWidthPx)
    }
}
