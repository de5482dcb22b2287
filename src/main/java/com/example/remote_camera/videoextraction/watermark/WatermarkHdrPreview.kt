/*
 * On API 34 and later with HDR playback on, returns a copy of the bitmap carrying a uniform gain
 * map, so HDR displays show it brighter; otherwise returns the source itself. A copy is capped at
 * 2048 pixels on its longest side.
 */
package com.example.remote_camera.videoextraction.watermark

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Gainmap
import android.os.Build
import kotlin.math.max

object WatermarkHdrPreview {
    const val CONTENT_HEADROOM = 8f

    const val MAX_PREVIEW_DIMENSION = 2_048

    fun render(source: Bitmap, hdrPlayback: Boolean): Bitmap {
        if (!hdrPlayback || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return source
        }
        val width = source.width
        val height = source.height
        val dimension = max(width, height)
        val base = if (dimension > MAX_PREVIEW_DIMENSION) {
            // For example, 4096x1000 scales by 0.5 to 2048x500; max(1, ...) stops a thin side from
            // truncating to 0.
            val scale = MAX_PREVIEW_DIMENSION.toDouble() / dimension
            Bitmap.createScaledBitmap(
                source,
                max(1, (width * scale).toInt()),
                max(1, (height * scale).toInt()),
                true,
            )
        } else {
            // Setting the gain map on a mutable copy leaves source untouched; checkNotNull throws
            // if copy returns null.
            checkNotNull(source.copy(Bitmap.Config.ARGB_8888, true))
        }
        // A uniform white gain map boosts the whole image to the full content headroom.
        val gain = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val gainmap = Gainmap(gain).apply {
            setRatioMin(1f, 1f, 1f)
            setRatioMax(CONTENT_HEADROOM, CONTENT_HEADROOM, CONTENT_HEADROOM)
            setGamma(1f, 1f, 1f)
            setEpsilonSdr(0f, 0f, 0f)
            setEpsilonHdr(0f, 0f, 0f)
            minDisplayRatioForHdrTransition = 1f
            displayRatioForFullHdr = CONTENT_HEADROOM
        }
        base.gainmap = gainmap
        return base
    }
}
