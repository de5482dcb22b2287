/*
 * The rows the more menu can show. MoreMenuPolicy.rowsFor picks and orders them for each mode.
 */
package com.example.remote_camera.videoextraction.moremenu

enum class MoreMenuRow {
    LIVE_PHOTO_DURATION_MODE,
    LIVE_COVER_POSITION,
    STATIC_IMAGE_FORMAT,
    WATERMARK_SELECTION,
    ROTATE_VIDEO,
    DISPLAY_FILL_MODE,
    USE_ORIGINAL_CAPTURE_TIME,
}
