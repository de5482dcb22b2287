package com.example.remote_camera.videoextraction

/**
 * Limits the presented image resolution to the display's short side, clamped between
 * [MIN_SHORT_SIDE_PX] and [MAX_SHORT_SIDE_PX]. Falls back to [FALLBACK_SHORT_SIDE_PX] when the
 * display size is unknown.
 */
object PreviewPresentationPolicy {
    const val MIN_SHORT_SIDE_PX: Int = 360
    const val MAX_SHORT_SIDE_PX: Int = 900
    const val FALLBACK_SHORT_SIDE_PX: Int = 720

    /**
     * Example: 1080×2400 gives 900, 320×480 gives 360, and any non-positive dimension gives 720.
     */
    fun shortSidePx(displayWidthPx: Int, displayHeightPx: Int): Int =
        if (displayWidthPx > 0 && displayHeightPx > 0) {
            minOf(displayWidthPx, displayHeightPx).coerceIn(MIN_SHORT_SIDE_PX, MAX_SHORT_SIDE_PX)
        } else {
            FALLBACK_SHORT_SIDE_PX
        }
}
