/*
 * Collects the key strings for the video-frame more-menu settings as compile-time constants in one
 * object; each constant carries only the key text, not the setting's value, type or default.
 */
package com.example.remote_camera.videoextraction.moremenu

object VideoFrameMoreSettingsKeys {
    const val USE_ORIGINAL_CAPTURE_TIME = "use_original_video_capture_time_enabled"
    const val STATIC_IMAGE_FORMAT = "video_frame_static_image_format"
    const val VIDEO_ROTATION_DEGREES = "video_frame_rotation_degrees"
    const val SELECTED_WATERMARK_ID = "video_frame_selected_watermark_id"
    const val LIVE_PHOTO_DURATION_MODE = "live_photo_duration_mode"
    const val FIXED_LIVE_PHOTO_DURATION_VALUE = "fixed_live_photo_duration_value"
    const val LIVE_COVER_POSITION = "live_cover_position"
    const val VIDEO_DISPLAY_FILL_MODE = "video_display_fill_mode_enabled"
}
