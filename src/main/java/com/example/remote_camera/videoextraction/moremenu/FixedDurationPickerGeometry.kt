/*
 * Fixed dp sizes and the scrim alpha for the duration picker dialog. The wheel shows five 34 dp
 * rows, with the highlight band 84 dp from its top.
 */
package com.example.remote_camera.videoextraction.moremenu

object FixedDurationPickerGeometry {
    const val DIALOG_WIDTH_DP = 342
    const val DIALOG_CORNER_DP = 20
    const val TITLE_TOP_PADDING_DP = 20
    const val CONTENT_PADDING_DP = 20
    const val VISIBLE_ROWS = 5
    const val ROW_HEIGHT_DP = 34
    const val WHEEL_HEIGHT_DP = 200
    const val HIGHLIGHT_TOP_DP = 84
    const val BUTTON_GAP_DP = 12
    const val BUTTON_HEIGHT_DP = 50
    const val BUTTON_CORNER_DP = 12
    const val HIGHLIGHT_CORNER_DP = 8
    const val SCRIM_ALPHA = 0.4f
}
