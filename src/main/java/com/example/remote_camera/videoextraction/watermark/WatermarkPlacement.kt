/*
 * Holds a watermark position as two ratios of free space, from 0 at left/top to 1 at right/bottom;
 * of() is the clamping constructor.
 */
package com.example.remote_camera.videoextraction.watermark

data class WatermarkPlacement(
    val horizontalRatio: Float,
    val verticalRatio: Float,
) {
    companion object {
        val DEFAULT: WatermarkPlacement = WatermarkPosition.DEFAULT.placement()

        /**
         * Non-finite ratios become 0.
         */
        private fun clamp(value: Float): Float = if (value.isFinite()) value.coerceIn(0f, 1f) else 0f

        fun of(
            horizontalRatio: Float,
            verticalRatio: Float,
        ): WatermarkPlacement = WatermarkPlacement(
            horizontalRatio = clamp(horizontalRatio),
            verticalRatio = clamp(verticalRatio),
        )
    }
}
