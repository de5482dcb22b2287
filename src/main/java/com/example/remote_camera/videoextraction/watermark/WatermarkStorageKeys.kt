/*
 * Builds preference keys for per-watermark settings by embedding the watermark id, plus one fixed
 * key for the selected id.
 */
package com.example.remote_camera.videoextraction.watermark

object WatermarkStorageKeys {
    const val SELECTED_ID: String = "video_frame_selected_watermark_id"

    fun opacity(watermarkId: String): String =
        "watermark_opacity_$watermarkId"

    fun rotation(watermarkId: String): String =
        "watermark_rotation_$watermarkId"

    /**
     * Scale and placement keys put the id in the middle with an axis suffix, so each axis is
     * stored separately.
     */
    fun horizontalScale(watermarkId: String): String =
        "watermark_scale_${watermarkId}_horizontal"

    fun verticalScale(watermarkId: String): String =
        "watermark_scale_${watermarkId}_vertical"

    fun placementHorizontal(watermarkId: String): String =
        "watermark_placement_${watermarkId}_horizontal"

    fun placementVertical(watermarkId: String): String =
        "watermark_placement_${watermarkId}_vertical"
}
