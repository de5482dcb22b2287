/*
 * Pairs a time in milliseconds with a bitmap that may be absent.
 */
package com.example.remote_camera.videoextraction

import android.graphics.Bitmap

data class VideoThumbnail(
    val timeMs: Long,
    val bitmap: Bitmap?,
)
