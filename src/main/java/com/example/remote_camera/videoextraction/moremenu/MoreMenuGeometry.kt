/*
 * Dimensions for the more-menu panel, its chips, toggle rows and switches, which is placed 24 dp
 * from the left and below the top bar.
 */
package com.example.remote_camera.videoextraction.moremenu

object MoreMenuGeometry {
    /**
     * Evaluates to 52 + 8 = 60 dp. Referencing the const declared below is fine because const
     * values are inlined at compile time and not read in declaration order.
     */
    val PANEL_TOP_DP = ExtractionLayoutGeometry.topBarButtonBottomDp + PANEL_GAP_UNDER_TOP_BAR_DP
    const val PANEL_GAP_UNDER_TOP_BAR_DP = 8
    const val PANEL_LEFT_DP = 24
    const val PANEL_WIDTH_DP = 280
    const val PANEL_PADDING_DP = 14
    const val PANEL_CORNER_DP = 14
    const val PANEL_MAX_HEIGHT_DP = 786
    const val CHIP_CORNER_DP = 10
    const val CHIP_HORIZONTAL_PADDING_DP = 12
    const val CHIP_VERTICAL_PADDING_DP = 8
    const val CHIP_LABEL_GAP_DP = 6
    const val ROW_SPACING_DP = 12
    const val TOGGLE_ROW_MIN_HEIGHT_DP = 44
    const val SWITCH_WIDTH_DP = 51
    const val SWITCH_HEIGHT_DP = 31
    const val SWITCH_KNOB_DP = 27
    const val SCRIM_ALPHA = 0.2f
    const val SHADOW_DP = 6
}
