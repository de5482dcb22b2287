package com.example.remote_camera.videoextraction.lightenhancement

/**
 * Geometry of the light-enhancement panel, in dp unless the name ends in _PX.
 */
internal object LightEnhancementPanelGeometry {
    const val PANEL_WIDTH_FRACTION = 0.80f
    const val PANEL_HEIGHT_DP = 659
    const val PANEL_LEFT_DP = 16
    const val PANEL_CORNER_DP = 30

    const val FOOTER_HEIGHT_DP = 44

    const val CONTENT_MARGIN_DP = 16
    const val PREVIEW_WIDTH_DP = 271
    const val PREVIEW_MIN_HEIGHT_DP = 160
    const val PREVIEW_HEIGHT_DP = 411
    /**
     * Subtracted from the available height before the preview is clamped. With 600 available the
     * preview is 347. With 300 available it rises to the 160 minimum, and with 800 it is capped at
     * 411.
     */
    const val FIXED_CONTENT_HEIGHT_DP = 253

    const val PREVIEW_CORNER_DP = 18
    const val PREVIEW_TOP_GAP_DP = 17
    /** Settled preview size in px. */
    const val SETTLED_PREVIEW_PX = 1088
    /** Card preview size in px. */
    const val CARD_PREVIEW_PX = 256

    const val HEADER_WIDTH_DP = 271
    const val HEADER_HEIGHT_DP = 28

    const val CARD_ROW_TOP_GAP_DP = 14.2f
    const val CARD_GAP_DP = 7.74f
    const val CARD_WIDTH_DP = 61.9f
    const val CARD_HEIGHT_DP = 93.9f
    const val CARD_CORNER_DP = 10
    const val CARD_LABEL_GAP_DP = 4

    const val HINT_TOP_GAP_DP = 2
    const val HINT_HEIGHT_DP = 16

    const val SWITCH_WIDTH_DP = 51
    const val SWITCH_HEIGHT_DP = 31
    const val SWITCH_KNOB_DP = 27

    const val TOP_CLEARANCE_DP = 32
    const val BOTTOM_CLEARANCE_DP = 106

    const val BACKDROP_BLUR_DP = 8

    const val CARD_COUNT = 4
    const val MAX_CONTENT_WIDTH_DP = 271f
    /**
     * This is 4 × 61.9 + 3 × 7.74 = 270.82. It is a literal rather than derived from the card
     * constants, so it must be updated by hand when they change.
     */
    val cardRowWidthDp: Float get() = 270.82f

    /**
     * The preview height: whatever is left of [availableHeightDp] after the fixed content
     * ([FIXED_CONTENT_HEIGHT_DP]), clamped to [PREVIEW_MIN_HEIGHT_DP]..[PREVIEW_HEIGHT_DP].
     */
    fun previewHeightDp(availableHeightDp: Float): Float =
        (availableHeightDp - FIXED_CONTENT_HEIGHT_DP)
            .coerceIn(PREVIEW_MIN_HEIGHT_DP.toFloat(), PREVIEW_HEIGHT_DP.toFloat())

    /**
     * The inner content block's width: the panel minus a [CONTENT_MARGIN_DP] on each side,
     * capped at [MAX_CONTENT_WIDTH_DP].
     */
    fun contentWidthDp(panelWidthDp: Float): Float =
        (panelWidthDp - CONTENT_MARGIN_DP * 2).coerceIn(0f, MAX_CONTENT_WIDTH_DP)

    /** Card width for the row's content width (4 cards, 3 gaps). */
    fun cardWidthDp(contentWidthDp: Float): Float =
        ((contentWidthDp - CARD_GAP_DP * (CARD_COUNT - 1)) / CARD_COUNT).coerceAtLeast(0f)

    /** Card height, proportional to its width (61.9:93.9 at full scale). */
    fun cardHeightDp(cardWidthDp: Float): Float = cardWidthDp * CARD_HEIGHT_DP / CARD_WIDTH_DP
}
