/*
 * Holds the fixed dp sizes, paddings, corner radii and alpha values that lay out the extraction
 * screen's player card, control bar, top bar, export row, coach overlay, toast and loading panel.
 * All members are compile-time constants except two computed properties. The mode menu and
 * more-menu geometry objects read topBarButtonBottomDp to place their panels under the top bar.
 */
package com.example.remote_camera.videoextraction.moremenu

object ExtractionLayoutGeometry {
    /**
     * Converts the width to Float before dividing so the division is not integer division, which
     * would give 0. The result is 361 / 545 ≈ 0.662, so the card is taller than it is wide.
     */
    val playerCardAspectRatio: Float
        get() = PLAYER_CARD_WIDTH_DP.toFloat() / PLAYER_CARD_HEIGHT_DP

    /**
     * Returns 52, which equals TOP_BAR_BUTTON_TOP_DP 16 plus TOP_BAR_BUTTON_DP 36 and matches
     * TOP_BAR_HEIGHT_DP. Because this is a getter and not a const, any value derived from it, such
     * as PANEL_TOP_DP in the menu geometry objects, cannot be const either.
     */
    val topBarButtonBottomDp: Int
        get() = 52

    const val CARD_INSET_DP = 8
    const val PLAYER_CARD_WIDTH_DP = 361
    const val PLAYER_CARD_HEIGHT_DP = 545
    const val PLAYER_CARD_CORNER_DP = 12
    const val CONTROL_BAR_HEIGHT_DP = 60
    const val CONTROL_BAR_HORIZONTAL_PADDING_DP = 20
    /**
     * The alpha constants in this object are opacity fractions from 0 to 1, so 0.5f means half
     * opaque.
     */
    const val CONTROL_BAR_BACKGROUND_ALPHA = 0.5f
    const val TOP_BAR_HEIGHT_DP = 52
    const val TOP_BAR_BUTTON_DP = 36
    const val TOP_BAR_BUTTON_TOP_DP = 16
    const val TOP_BAR_BUTTON_GAP_DP = 8
    const val TOP_BAR_SIDE_MARGIN_DP = 24
    const val BADGE_HORIZONTAL_PADDING_DP = 8
    const val BADGE_VERTICAL_PADDING_DP = 5
    const val BADGE_CORNER_DP = 6
    const val CONTROL_BUTTON_DP = 40
    const val RANGE_BUTTON_WIDTH_DP = 64
    const val RANGE_BUTTON_LABEL_GAP_DP = 2
    const val SOUND_CIRCLE_DP = 31
    const val SOUND_TAP_TARGET_DP = 44
    const val SOUND_BORDER_ALPHA = 0.24f
    const val SOUND_CIRCLE_ALPHA = 0.62f
    const val EXPORT_ROW_HEIGHT_DP = 52
    const val EXPORT_ROW_GAP_DP = 8
    const val EXPORT_ROW_BOTTOM_PADDING_DP = 10
    const val EXPORT_ROW_HORIZONTAL_PADDING_DP = 16
    const val EXPORT_CORNER_DP = 12
    const val COACH_SCRIM_ALPHA = 0.68f
    const val COACH_HOLE_RADIUS_DP = 24
    const val COACH_RING_DP = 48
    const val COACH_RING_STROKE_DP = 3
    const val COACH_CARD_WIDTH_DP = 280
    const val COACH_CARD_PADDING_DP = 18
    const val COACH_CARD_BACKGROUND_ALPHA = 0.9f
    const val COACH_CARD_CORNER_DP = 20
    const val COACH_CARD_GAP_DP = 12
    const val MODE_PILL_CORNER_DP = 10
    const val MODE_PILL_HORIZONTAL_PADDING_DP = 12
    const val MODE_PILL_VERTICAL_PADDING_DP = 10
    const val MODE_PILL_LABEL_GAP_DP = 8
    const val CONTROL_BUTTON_BACKGROUND_ALPHA = 0.5f
    const val TOP_BAR_BUTTON_ALPHA = 0.8f
    const val TOP_BAR_LIGHT_BUTTON_ALPHA = 0.96f
    const val TOP_BAR_BUTTON_SHADOW_DP = 2
    const val TOP_BAR_LIGHT_BUTTON_SHADOW_DP = 3
    const val TOAST_BACKGROUND_ALPHA = 0.7f
    const val TOAST_CORNER_DP = 8
    const val TOAST_HORIZONTAL_PADDING_DP = 16
    const val TOAST_VERTICAL_PADDING_DP = 12
    const val TOAST_MAX_WIDTH_DP = 300
    const val LOADING_GAP_DP = 10
    const val LOADING_PADDING_DP = 20
    const val LOADING_CORNER_DP = 12
    const val LOADING_SPINNER_DP = 24
    const val LOADING_MIN_WIDTH_DP = 140
    /**
     * This is the only dp constant declared as a Float, which allows a fractional stroke width of
     * 2.4.
     */
    const val LOADING_SPINNER_STROKE_DP = 2.4f
    const val LOADING_BACKGROUND_ALPHA = 0.7f

}
