/*
 * Preset positions, each centred horizontally at a fixed vertical ratio, with a string key for
 * persistence. fromStorage maps null or unknown keys to BOTTOM.
 */
package com.example.remote_camera.videoextraction.watermark

enum class WatermarkPosition(
    val storageValue: String,
    val horizontalRatio: Float,
    val verticalRatio: Float,
) {
    TOP(
        storageValue = "top",
        horizontalRatio = 0.5f,
        verticalRatio = 0f,
    ),
    TOP_CENTER(
        storageValue = "top_center",
        horizontalRatio = 0.5f,
        verticalRatio = 0.25f,
    ),
    CENTER(
        storageValue = "center",
        horizontalRatio = 0.5f,
        verticalRatio = 0.5f,
    ),
    BOTTOM_CENTER(
        storageValue = "bottom_center",
        horizontalRatio = 0.5f,
        verticalRatio = 0.75f,
    ),
    BOTTOM(
        storageValue = "bottom",
        horizontalRatio = 0.5f,
        verticalRatio = 1f,
    );

    companion object {
        val DEFAULT: WatermarkPosition = BOTTOM

        fun fromStorage(value: String?): WatermarkPosition =
            entries.firstOrNull { it.storageValue == value }
                ?: DEFAULT

        /**
         * Only vertical distance counts. Ties go to the earlier entry: 0.125 is equally near TOP
         * and TOP_CENTER, so TOP is chosen.
         */
        fun closestTo(placement: WatermarkPlacement): WatermarkPosition =
            entries.minByOrNull { position ->
                kotlin.math.abs(position.verticalRatio - placement.verticalRatio)
            } ?: DEFAULT
    }
}
