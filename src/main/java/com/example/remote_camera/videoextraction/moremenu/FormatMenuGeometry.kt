/*
 * Fixed dp sizes and alphas for the format drop-down menu, which opens 6 dp below its chip.
 */
package com.example.remote_camera.videoextraction.moremenu

object FormatMenuGeometry {
    const val WIDTH_DP = 250
    const val ROW_HEIGHT_DP = 44
    const val ROW_HORIZONTAL_PADDING_DP = 16
    const val CORNER_DP = 14
    const val SHADOW_DP = 12
    const val GAP_BELOW_CHIP_DP = 6
    const val SEPARATOR_DP = 0.5f
    const val BACKGROUND_ALPHA = 0.97f
}
