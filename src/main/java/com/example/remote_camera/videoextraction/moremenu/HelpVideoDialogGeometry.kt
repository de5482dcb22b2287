/*
 * Sizes the help dialog and its 9:16 portrait video, clamping the video height between a 220 dp
 * floor and the room left on screen.
 */
package com.example.remote_camera.videoextraction.moremenu

object HelpVideoDialogGeometry {
    const val MAX_WIDTH_DP = 320
    const val CORNER_DP = 22
    const val SHADOW_DP = 24
    const val OUTER_HORIZONTAL_MARGIN_DP = 32
    const val HORIZONTAL_PADDING_DP = 28
    const val BOTTOM_PADDING_DP = 16
    const val VIDEO_TOP_PADDING_DP = 24
    const val VIDEO_BOTTOM_PADDING_DP = 16
    const val VIDEO_CORNER_DP = 12
    const val VIDEO_MIN_HEIGHT_DP = 220
    const val VIDEO_ASPECT_RATIO = 9f / 16f
    /**
     * Sums to 100 dp, which is subtracted from the available height before the video is sized.
     */
    const val FIXED_CONTENT_HEIGHT_DP = VIDEO_TOP_PADDING_DP + VIDEO_BOTTOM_PADDING_DP + 44 + 16

    const val BACKGROUND_ALPHA = 0.90f
    const val SCRIM_ALPHA = 0.30f
    const val BUFFERING_SCRIM_ALPHA = 0.30f
    const val TEXT_ALPHA = 0.92f
    const val BUTTON_HEIGHT_DP = 44
    const val BUTTON_CORNER_DP = 14
    const val BUTTON_FONT_SP = 17

    /**
     * A 320 dp dialog gives 320 − 56 = 264 dp. A dialog narrower than 56 dp gives 0 instead of a
     * negative width.
     */
    fun videoWidthDp(dialogWidthDp: Float): Float = (dialogWidthDp - HORIZONTAL_PADDING_DP * 2).coerceAtLeast(0f)

    /**
     * For example, width 264 gives an ideal height of about 469. With 400 dp available, the cap is
     * 300, which beats the 220 floor, so the result is 300. The floor never exceeds the ideal
     * height.
     */
    fun videoHeightDp(videoWidthDp: Float, availableHeightDp: Float): Float {
        val idealHeight = videoWidthDp / VIDEO_ASPECT_RATIO
        val maxHeight = (availableHeightDp - FIXED_CONTENT_HEIGHT_DP).coerceAtMost(idealHeight)
        val minHeight = VIDEO_MIN_HEIGHT_DP.toFloat().coerceAtMost(idealHeight)
        return maxHeight.coerceAtLeast(minHeight)
    }
}
