/*
 * Loads a watermark bitmap for display and passes it through the HDR preview renderer. It returns
 * null when loading fails, and frees the decoded bitmap only when rendering produced a different
 * bitmap.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.Context
import android.graphics.Bitmap

import com.example.remote_camera.videoextraction.watermark.Watermark
import com.example.remote_camera.videoextraction.watermark.WatermarkHdrPreview
import com.example.remote_camera.videoextraction.watermark.WatermarkManager

/**
 * 加载水印位图用于显示，并按 [hdrPlayback] 经 [WatermarkHdrPreview.render] 处理。
 * 处理结果为新位图时回收原位图；加载失败返回 null。
 */
internal suspend fun loadWatermarkBitmap(context: Context, watermark: Watermark, hdrPlayback: Boolean): Bitmap? {
    val decoded = WatermarkManager.loadBitmapForDisplay(context, watermark) ?: return null
    val rendered = WatermarkHdrPreview.render(decoded, hdrPlayback)
    // Compared by identity: when render returns the same instance, that bitmap is the return value
    // and must not be recycled.
    if (rendered !== decoded) decoded.recycle()
    return rendered
}
