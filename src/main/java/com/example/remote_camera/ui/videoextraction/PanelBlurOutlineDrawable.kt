/*
 * Draws nothing; its outline is a rounded rectangle whose lower corners sit below the view's
 * bounds, so only the top corners look rounded.
 */
package com.example.remote_camera.ui.videoextraction

import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable

/**
 * 仅用于提供圆角轮廓的透明 Drawable。
 */
internal class PanelBlurOutlineDrawable(
    private val cornerRadiusPx: Float
) : ColorDrawable(Color.TRANSPARENT) {
    /**
     * With bounds bottom 100 and radius 16.5, the outline's bottom becomes 116, because toInt
     * truncates.
     */
    override fun getOutline(outline: Outline) {
        val bounds = bounds
        // 底边向下扩出一个圆角半径。
        outline.setRoundRect(
            bounds.left,
            bounds.top,
            bounds.right,
            (bounds.bottom + cornerRadiusPx).toInt(),
            cornerRadiusPx
        )
    }
}
