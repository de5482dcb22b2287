/*
 * Passes the context, watermark and thumbnail side straight to
 * WatermarkManager.loadLibraryThumbnail, so this package can call that loader through its own
 * internal function.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.Context
import com.example.remote_camera.videoextraction.watermark.Watermark
import com.example.remote_camera.videoextraction.watermark.WatermarkManager

internal fun loadLibraryThumbnail(
    context: Context,
    watermark: Watermark,
    thumbnailSide: Int,
) = WatermarkManager.loadLibraryThumbnail(
    context,
    watermark,
    thumbnailSide
)
