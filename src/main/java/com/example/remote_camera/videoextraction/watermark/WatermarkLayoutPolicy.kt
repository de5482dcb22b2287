/*
 * Computes where a watermark sits inside a frame. A scale, as a fraction of content width, is
 * chosen by orientation and clamped; contentFrame centres a rectangle of the media's aspect inside
 * a canvas; placeInContent then sizes the watermark within a margin and positions it by two ratios
 * in 0..1 that span the free space beside it. place turns that float result into integer pixels
 * for a whole frame. placementForCenter and translated go the other way, turning a screen centre
 * or a drag delta back into ratios that pass through WatermarkPlacement.of.
 */
package com.example.remote_camera.videoextraction.watermark

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

internal object WatermarkLayoutPolicy {
    const val MIN_SCALE: Float = 0.08f
    const val DEFAULT_VERTICAL_SCALE: Float = 0.30f
    const val DEFAULT_HORIZONTAL_SCALE: Float = 0.10f
    const val SAFE_MARGIN_RATIO: Float = 0.02f

    const val MAX_SCALE: Float = 0.95f

    /**
     * Non-finite scales fall back to the horizontal default rather than to a bound; finite ones
     * are held in 0.08..0.95, so 1.2 becomes 0.95.
     */
    fun clampScale(scale: Float): Float = if (scale.isFinite()) {
        scale.coerceIn(MIN_SCALE, MAX_SCALE)
    } else {
        DEFAULT_HORIZONTAL_SCALE
    }

    /**
     * Square frames count as portrait, so they use the vertical scale.
     */
    fun isPortrait(frameWidth: Int, frameHeight: Int): Boolean = frameHeight >= frameWidth

    fun scaleFor(
        frameWidth: Int,
        frameHeight: Int,
        horizontal: Float,
        vertical: Float,
    ): Float = clampScale(
        if (isPortrait(frameWidth, frameHeight)) {
            vertical
        } else {
            horizontal
        },
    )

    /**
     * Integer pixel rectangle; right and bottom are computed on each read, so they always follow
     * left, top, width and height.
     */
    data class Rect(
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
    ) {
        val right: Int get() = left + width
        val bottom: Int get() = top + height
    }

    data class FloatRect(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
    ) {
        val centerX: Float get() = left + width / 2f
        val centerY: Float get() = top + height / 2f
    }

    /**
     * Example: a 1000x1000 canvas with aspect 2 gives contentWidth min(1000, 2000) = 1000, height
     * 500, left 0 and top 250. Zero, negative or non-finite input yields null.
     */
    fun contentFrame(
        canvasWidth: Float,
        canvasHeight: Float,
        mediaAspect: Float,
    ): FloatRect? {
        if (
            !canvasWidth.isFinite() ||
            !canvasHeight.isFinite() ||
            !mediaAspect.isFinite() ||
            canvasWidth <= 0f ||
            canvasHeight <= 0f ||
            mediaAspect <= 0f
        ) {
            return null
        }
        // The smaller of the canvas width and the width the full canvas height allows, so the
        // rectangle overflows neither axis.
        val contentWidth = minOf(canvasWidth, canvasHeight * mediaAspect)
        val contentHeight = contentWidth / mediaAspect
        return FloatRect(
            left = (canvasWidth - contentWidth) / 2f,
            top = (canvasHeight - contentHeight) / 2f,
            width = contentWidth,
            height = contentHeight,
        )
    }

    /**
     * Example: content 1000x500 at (0,0), aspect 4, scale 0.10, ratios (0.5, 1): margin 20,
     * available 960x460, requested 100x25, no shrink, so left = 20 + 860 * 0.5 = 450 and top = 20
     * + 435 * 1 = 455.
     */
    fun placeInContent(
        content: FloatRect,
        watermarkAspect: Float,
        scale: Float,
        placement: WatermarkPlacement,
    ): FloatRect? {
        if (content.width <= 0f || content.height <= 0f || !watermarkAspect.isFinite() || watermarkAspect <= 0f) {
            return null
        }
        // The margin comes from the width and is used on both axes.
        val margin = content.width * SAFE_MARGIN_RATIO
        val availableWidth = (content.width - 2f * margin).coerceAtLeast(0f)
        val availableHeight = (content.height - 2f * margin).coerceAtLeast(0f)
        val requestedWidth = content.width * clampScale(scale)
        val requestedHeight = requestedWidth / watermarkAspect
        // Shrinks width and height by one factor, keeping the aspect, but never enlarges. When
        // available space is 0 the factor is 0, and the check below returns null.
        val scaleToFit = minOf(1f, availableWidth / requestedWidth, availableHeight / requestedHeight)
        val width = requestedWidth * scaleToFit
        val height = requestedHeight * scaleToFit
        if (width <= 0f || height <= 0f) return null

        // Re-clamps the ratios, because the data class constructor accepts values outside 0..1.
        val safePlacement = WatermarkPlacement.of(placement.horizontalRatio, placement.verticalRatio)
        return FloatRect(
            left = content.left + margin + ((availableWidth - width) * safePlacement.horizontalRatio),
            top = content.top + margin + ((availableHeight - height) * safePlacement.verticalRatio),
            width = width,
            height = height,
        )
    }

    /**
     * Solves placeInContent's left/top formula for the ratio that centres the watermark on the
     * point. Size does not depend on placement, so DEFAULT is used only to measure it. Example:
     * content 1000 wide, watermark 100, margin 20, centerX 500 gives (500 - 50 - 20) / (1000 - 100
     * - 40) = 0.5.
     */
    fun placementForCenter(
        centerX: Float,
        centerY: Float,
        content: FloatRect,
        watermarkAspect: Float,
        scale: Float,
    ): WatermarkPlacement {
        // If the watermark cannot be sized, the default placement is returned.
        val placed = placeInContent(content, watermarkAspect, scale, WatermarkPlacement.DEFAULT)
            ?: return WatermarkPlacement.DEFAULT
        val margin = content.width * SAFE_MARGIN_RATIO
        return WatermarkPlacement.of(
            horizontalRatio = ratio(
                centerX - content.left - placed.width / 2f - margin,
                content.width - placed.width - 2f * margin,
            ),
            verticalRatio = ratio(
                centerY - content.top - placed.height / 2f - margin,
                content.height - placed.height - 2f * margin,
            ),
        )
    }

    /**
     * Uses the whole frame as content and rounds each edge on its own. Returns null when rounding
     * leaves a zero width or height.
     */
    fun place(
        frameWidth: Int,
        frameHeight: Int,
        watermarkWidth: Int,
        watermarkHeight: Int,
        scale: Float,
        placement: WatermarkPlacement,
    ): Rect? {
        // These guards also keep the aspect division below from dividing by zero.
        if (frameWidth <= 0 || frameHeight <= 0 || watermarkWidth <= 0 || watermarkHeight <= 0) return null
        val placed = placeInContent(
            content = FloatRect(0f, 0f, frameWidth.toFloat(), frameHeight.toFloat()),
            watermarkAspect = watermarkWidth.toFloat() / watermarkHeight,
            scale = scale,
            placement = placement,
        ) ?: return null
        val width = placed.width.roundToInt()
        val height = placed.height.roundToInt()
        if (width <= 0 || height <= 0) return null
        return Rect(
            left = placed.left.roundToInt(),
            top = placed.top.roundToInt(),
            width = width,
            height = height,
        )
    }

    /**
     * Turns a delta measured in the watermark's rotated axes into screen axes, rotating it by
     * [radians] in the same direction as rotationZ. At 90° a delta of (10, 0) becomes (0, 10).
     */
    fun rotateDelta(dx: Float, dy: Float, radians: Double): Pair<Float, Float> = Pair(
        (dx * cos(radians) - dy * sin(radians)).toFloat(),
        (dx * sin(radians) + dy * cos(radians)).toFloat(),
    )

    /**
     * Moves a [width] x [height] watermark by a pixel delta, inverting the left/top formula of
     * placeInContent; the ratios are clamped, so it stops at the margins of [frame]. An axis with
     * no free space keeps its ratio.
     */
    fun translated(
        frame: FloatRect,
        placement: WatermarkPlacement,
        dx: Float,
        dy: Float,
        width: Float,
        height: Float,
    ): WatermarkPlacement {
        // Mirrors availableWidth - width from placeInContent, so dividing a pixel delta by it
        // gives a ratio delta. Example: frame width 1000 and watermark width 100 give margin 20
        // and free width 860, so dx 86 adds 0.1.
        val margin = frame.width * SAFE_MARGIN_RATIO
        val freeWidth = frame.width - 2f * margin - width
        val freeHeight = frame.height - 2f * margin - height
        return WatermarkPlacement.of(
            horizontalRatio = if (freeWidth > 0f) placement.horizontalRatio + dx / freeWidth else placement.horizontalRatio,
            verticalRatio = if (freeHeight > 0f) placement.verticalRatio + dy / freeHeight else placement.verticalRatio,
        )
    }

    /**
     * The ratios measure the free space beside the watermark, so the same placement stays inside
     * [frame] at any [scale]: a resize keeps the anchored edge (e.g. BOTTOM grows upwards) and
     * only re-normalizes the ratios.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resized(frame: FloatRect, placement: WatermarkPlacement, scale: Float): WatermarkPlacement =
        WatermarkPlacement.of(placement.horizontalRatio, placement.verticalRatio)

    /**
     * A zero or negative range means the watermark fills the space, and it is centred at 0.5.
     */
    private fun ratio(
        offset: Float,
        range: Float,
    ): Float = if (range <= 0f) 0.5f else offset / range
}
