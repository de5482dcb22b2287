/*
 * Models one watermark option with fixed ids for the built-in ones, and copies a
 * WatermarkPosition's two ratios into a WatermarkPlacement.
 */
package com.example.remote_camera.videoextraction.watermark

data class Watermark(
    val id: String,
    val name: String,
    val type: Type,
    val fileName: String? = null,
    val createdAtMs: Long = 0L,
) {
    enum class Type { BUILT_IN, CUSTOM }

    /**
     * The none option is recognized by its id alone, whatever its type.
     */
    val isNone: Boolean get() = id == NONE_ID

    val isBuiltIn: Boolean get() = type == Type.BUILT_IN

    companion object {
        const val NONE_ID = "no_watermark"
        const val WHITE_ID = "default_white"
        const val BLACK_ID = "default_black"

        /**
         * Only the white and black ids have asset paths; NONE_ID has none.
         */
        val BUILT_IN_ASSETS: Map<String, String> = mapOf(
            WHITE_ID to "watermark/camfusion_short_watermark_white.png",
            BLACK_ID to "watermark/camfusion_short_watermark_black.png",
        )
    }
}

fun WatermarkPosition.placement(): WatermarkPlacement = WatermarkPlacement(
    horizontalRatio = horizontalRatio,
    verticalRatio = verticalRatio,
)
