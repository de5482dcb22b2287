/*
 * Sizes the mode menu panel. Its top is 52 + 6 = 58 dp, read at runtime from the top bar getter,
 * so PANEL_TOP_DP is a plain val and not a const.
 */
package com.example.remote_camera.videoextraction.moremenu

object ModeMenuGeometry {
    const val PANEL_WIDTH_DP = 250
    const val PANEL_GAP_UNDER_TOP_BAR_DP = 6
    val PANEL_TOP_DP = ExtractionLayoutGeometry.topBarButtonBottomDp + PANEL_GAP_UNDER_TOP_BAR_DP
    const val ROW_HEIGHT_DP = 44
    const val ROW_HORIZONTAL_PADDING_DP = 16
    const val PANEL_CORNER_DP = 14
    const val SEPARATOR_DP = 0.5f
    const val BACKGROUND_ALPHA = 0.97f
}
