/*
 * Decides which more-menu rows appear for each extraction mode, and when the cover row, the range
 * buttons and the image format row apply.
 */
package com.example.remote_camera.videoextraction.moremenu

import com.example.remote_camera.ui.videoextraction.ExtractionMode

object MoreMenuPolicy {
    /**
     * The order is fixed: live photo rows first, then the format row, then four rows that every
     * mode gets. For example, LIVE_PHOTO with the flag on yields six rows, while VIDEO yields only
     * the four common rows.
     */
    fun rowsFor(mode: ExtractionMode, showLiveCoverPosition: Boolean): List<MoreMenuRow> = buildList {
        if (mode == ExtractionMode.LIVE_PHOTO) {
            add(MoreMenuRow.LIVE_PHOTO_DURATION_MODE)
            if (showLiveCoverPosition) add(MoreMenuRow.LIVE_COVER_POSITION)
        }
        if (mode == ExtractionMode.STATIC_IMAGE) add(MoreMenuRow.STATIC_IMAGE_FORMAT)
        add(MoreMenuRow.WATERMARK_SELECTION)
        add(MoreMenuRow.ROTATE_VIDEO)
        add(MoreMenuRow.DISPLAY_FILL_MODE)
        add(MoreMenuRow.USE_ORIGINAL_CAPTURE_TIME)
    }

    fun showsLiveCoverPosition(mode: ExtractionMode, durationMode: LivePhotoDurationMode): Boolean =
        mode == ExtractionMode.LIVE_PHOTO && durationMode == LivePhotoDurationMode.FIXED

    /**
     * Range buttons show for VIDEO, and for LIVE_PHOTO only in FREE duration mode.
     */
    fun showsRangeButtons(mode: ExtractionMode, durationMode: LivePhotoDurationMode): Boolean =
        mode == ExtractionMode.VIDEO ||
            (mode == ExtractionMode.LIVE_PHOTO && durationMode == LivePhotoDurationMode.FREE)

    /**
     * The format choice is not interactive while HDR is on.
     */
    fun isStaticImageFormatInteractive(hdrEnabled: Boolean): Boolean = !hdrEnabled

    const val DISABLED_LABEL_ALPHA = 0.45f
    const val DISABLED_CHEVRON_ALPHA = 0.40f
    const val DISABLED_BACKGROUND_ALPHA = 0.55f
}
