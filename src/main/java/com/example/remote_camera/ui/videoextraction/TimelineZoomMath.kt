/*
 * Pure numeric helpers for a zoomable video timeline, with no mutable state, so the functions can
 * be called in any order. Counts from baseThumbnailCount feed zoomRange, which bounds the pinch
 * scale from cumulativeZoomScale. That scale drives displayCellCount, thumbnailIndexForCell and
 * visibleCellRange. Scroll offsets and times convert linearly through the total content width, and
 * the tick helpers pick a rounded interval, the first and last tick in view, and a label for each.
 * Most functions return a fixed fallback for non-positive or non-finite input instead of throwing.
 */
package com.example.remote_camera.ui.videoextraction

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object TimelineZoomMath {
    private const val FALLBACK_MIN_ZOOM = 0.3f
    private const val FALLBACK_MAX_ZOOM = 10f
    private const val ABSOLUTE_MIN_ZOOM = 0.1f
    private const val ABSOLUTE_MAX_ZOOM = 200f
    /**
     * Zooming in stops once one cell would span 0.2 s; see zoomRange.
     */
    private const val TARGET_SECONDS_PER_CELL = 0.2
    private const val DEFAULT_MIN_TICK_SPACING_PX = 70.0
    private const val MAX_BASE_THUMBNAIL_COUNT = 30

    /**
     * Candidate tick spacings in seconds. calculateIdealTickInterval only ever returns a member of
     * this list, so spacing never exceeds one hour.
     */
    private val NICE_TICK_INTERVALS = listOf(
        0.1, 0.2, 0.5,
        1.0, 2.0, 5.0,
        10.0, 15.0, 30.0,
        60.0, 120.0, 300.0,
        600.0, 900.0, 1800.0,
        3600.0,
    )

    fun baseThumbnailCount(
        durationMs: Long,
        frameRate: Float,
        maxThumbnailCount: Int = MAX_BASE_THUMBNAIL_COUNT,
    ): Int {
        if (
            durationMs <= 0L ||
            !frameRate.isFinite() ||
            frameRate <= 0f ||
            maxThumbnailCount <= 0
        ) {
            return 0
        }
        // One column per frame, capped: 2500 ms at 30 fps gives floor(75) = 75, capped to 30.
        val referenceColumnCount = floor(durationMs / 1_000.0 * frameRate)
            .coerceAtMost(maxThumbnailCount.toDouble())
            .toInt()
        // A clip shorter than one frame still gets one thumbnail: 20 ms at 30 fps gives floor(0.6)
        // = 0, raised to 1.
        return referenceColumnCount.coerceAtLeast(1)
    }

    fun zoomRange(
        baseThumbnailCount: Int,
        thumbnailSizePx: Int,
        screenWidthPx: Int,
        durationMs: Long,
    ): TimelineZoomRange {
        // screenWidthPx is not checked here; at 0 the minimum falls to ABSOLUTE_MIN_ZOOM.
        if (baseThumbnailCount <= 0 || thumbnailSizePx <= 0 || durationMs <= 0L) {
            return TimelineZoomRange(FALLBACK_MIN_ZOOM, FALLBACK_MAX_ZOOM)
        }
        val cellWidthPx = baseThumbnailCount.toFloat() * thumbnailSizePx.toFloat()
        // The minimum zoom lets the whole strip shrink to screen width: 30 cells of 100 px with a
        // 1080 px screen give 1080 / 3000 = 0.36.
        val minZoom = max(ABSOLUTE_MIN_ZOOM, screenWidthPx / cellWidthPx)
        val durationSeconds = durationMs / 1_000.0
        // With 60 s over 30 cells each cell covers 2 s, so maxZoom = 2 / 0.2 = 10. The result is
        // kept at least minZoom and at least 1.
        val secondsPerCellAtNormalZoom = durationSeconds / baseThumbnailCount
        // Zooming in stops once a cell would cover less than the target duration.
        val maxZoom = max(
            ABSOLUTE_MAX_ZOOM.coerceAtMost((secondsPerCellAtNormalZoom / TARGET_SECONDS_PER_CELL).toFloat()),
            minZoom,
        ).coerceAtLeast(1f)
        return TimelineZoomRange(min = minZoom, max = maxZoom)
    }

    fun cumulativeZoomScale(
        startZoomScale: Float,
        startSpan: Float,
        currentSpan: Float,
        range: TimelineZoomRange,
    ): Float {
        // Swapping min and max tolerates a reversed range, so coerceIn cannot throw.
        val minZoom = min(range.min, range.max)
        val maxZoom = max(range.min, range.max)
        val safeStart = if (startZoomScale.isFinite()) startZoomScale else minZoom
        val clampedStart = safeStart.coerceIn(minZoom, maxZoom)
        if (!startSpan.isFinite() || startSpan <= 0f || !currentSpan.isFinite() || currentSpan <= 0f) {
            return clampedStart
        }
        // The scale grows with the pinch span ratio: starting at 2 with the span going from 100 to
        // 150 gives 3. It multiplies the unclamped start, then clamps the product.
        return (safeStart * (currentSpan / startSpan)).coerceIn(minZoom, maxZoom)
    }

    fun isDragPastTouchSlop(
        downX: Float,
        currentX: Float,
        touchSlopPx: Float,
    ): Boolean {
        if (!downX.isFinite() || !currentX.isFinite() || !touchSlopPx.isFinite()) return false
        // Strictly greater, so a move exactly equal to the slop is not yet a drag. A negative slop
        // acts as 0.
        return abs(currentX - downX) > touchSlopPx.coerceAtLeast(0f)
    }

    fun smoothFollowOffset(
        currentOffsetPx: Float,
        targetOffsetPx: Float,
        interpolationFactor: Float = 0.2f,
    ): Float {
        // Non-finite input leaves the offset unchanged rather than spreading NaN.
        if (!currentOffsetPx.isFinite() || !targetOffsetPx.isFinite()) return currentOffsetPx
        val factor =
            if (interpolationFactor.isFinite()) interpolationFactor.coerceIn(0f, 1f) else 0.2f
        // Each call closes a fixed fraction of the gap: 0 toward 100 at 0.2 gives 20, then 36.
        // Repeated calls approach the target but never pass it.
        return currentOffsetPx + (targetOffsetPx - currentOffsetPx) * factor
    }

    fun timelineCellSizeDp(screenWidthDp: Int, screenHeightDp: Int): Float {
        if (screenWidthDp <= 0 || screenHeightDp <= 0) return 0f
        // One eighth of the shorter side: 360 by 800 dp gives 45 dp.
        return min(screenWidthDp, screenHeightDp) / 8f
    }

    /**
     * Falls back from frameRate to fallbackFrameRate to 30 fps, taking the first finite positive
     * value.
     */
    fun normalizedFrameRate(
        frameRate: Float,
        fallbackFrameRate: Float = 30f,
    ): Float = frameRate.takeIf { it.isFinite() && it > 0f }
        ?: fallbackFrameRate.takeIf { it.isFinite() && it > 0f }
        ?: 30f

    fun frameCount(durationMs: Long, frameRate: Float): Long {
        if (durationMs <= 0L || !frameRate.isFinite() || frameRate <= 0f) return 0L
        return floor(durationMs / 1_000.0 * frameRate).toLong()
    }

    fun displayCellCount(baseThumbnailCount: Int, zoomScale: Float): Int {
        // toInt truncates, so 30 cells at zoom 0.36 give 10.8, which becomes 10. The result is
        // never below 1.
        return max(1, (baseThumbnailCount * zoomScale).toInt())
    }

    fun thumbnailIndexForCell(
        cellIndex: Int,
        zoomScale: Float,
        baseThumbnailCount: Int,
    ): Int? {
        if (cellIndex < 0 || zoomScale <= 0f || baseThumbnailCount <= 0) return null
        // Several cells share one thumbnail when zoomed in: at zoom 2, cell 5 maps to 2.5, which
        // becomes thumbnail 2. The index is then clamped to the last thumbnail.
        val thumbnailIndex = (cellIndex / zoomScale).toInt()
        return thumbnailIndex.coerceIn(0, baseThumbnailCount - 1)
    }

    /**
     * Linear mapping: offset 500 of 1000 px over 60000 ms gives 30000 ms. Offsets outside the
     * content are clamped to its ends first.
     */
    fun offsetToTimeMs(scrollOffsetPx: Float, totalContentWidthPx: Float, durationMs: Long): Long {
        if (totalContentWidthPx <= 0f || durationMs <= 0L) return 0L
        val clampedOffset = scrollOffsetPx.coerceIn(0f, totalContentWidthPx)
        val fraction = (clampedOffset / totalContentWidthPx).coerceIn(0f, 1f)
        return (durationMs * fraction).toLong().coerceIn(0L, durationMs)
    }

    fun timeToOffsetPx(timeMs: Long, durationMs: Long, totalContentWidthPx: Float): Float {
        if (durationMs <= 0L || totalContentWidthPx <= 0f) return 0f
        // Inverse of offsetToTimeMs; times past either end pin to 0 or the full width.
        return (timeMs.toFloat() / durationMs).coerceIn(0f, 1f) * totalContentWidthPx
    }

    fun clampScrollOffsetPx(scrollOffsetPx: Float, totalContentWidthPx: Float): Float {
        if (totalContentWidthPx <= 0f) return 0f
        return scrollOffsetPx.coerceIn(0f, totalContentWidthPx)
    }

    fun centerCropWindow(
        sourceWidth: Int,
        sourceHeight: Int,
        destinationWidth: Float,
        destinationHeight: Float,
    ): TimelineCropWindow {
        if (
            sourceWidth <= 0 ||
            sourceHeight <= 0 ||
            destinationWidth <= 0f ||
            destinationHeight <= 0f ||
            !destinationWidth.isFinite() ||
            !destinationHeight.isFinite()
        ) {
            return TimelineCropWindow(
                left = 0,
                top = 0,
                right = 0,
                bottom = 0,
            )
        }

        val destinationAspectRatio = destinationWidth / destinationHeight
        val sourceAspectRatio = sourceWidth.toFloat() / sourceHeight.toFloat()
        // A source wider than the destination keeps full height and trims the sides; otherwise it
        // keeps full width and trims top and bottom.
        return if (sourceAspectRatio > destinationAspectRatio) {
            // 1920 by 1080 into a square: width = 1080, left = (1920 - 1080) / 2 = 420, right =
            // 1500.
            val width = (sourceHeight * destinationAspectRatio)
                .roundToInt()
                .coerceIn(1, sourceWidth)
            val left = (sourceWidth - width) / 2
            TimelineCropWindow(
                left = left,
                top = 0,
                right = left + width,
                bottom = sourceHeight,
            )
        } else {
            val height = (sourceWidth / destinationAspectRatio)
                .roundToInt()
                .coerceIn(1, sourceHeight)
            val top = (sourceHeight - height) / 2
            TimelineCropWindow(
                left = 0,
                top = top,
                right = sourceWidth,
                bottom = top + height,
            )
        }
    }

    fun visibleCellRange(
        scrollOffsetPx: Float,
        viewportWidthPx: Int,
        cellSizePx: Int,
        displayCellCount: Int,
    ): TimelineCellRange {
        if (viewportWidthPx <= 0 || cellSizePx <= 0 || displayCellCount <= 0) {
            // last below first encodes an empty range.
            return TimelineCellRange(first = 0, last = -1)
        }
        // scrollOffsetPx marks the viewport centre, so half a viewport is scanned each side:
        // offset 500, width 400, cells 100 px give cells 3 to 7.
        val halfViewport = viewportWidthPx / 2f
        val start = max(0, ((scrollOffsetPx - halfViewport) / cellSizePx).toInt())
        val end = min(
            displayCellCount - 1,
            ((scrollOffsetPx + halfViewport) / cellSizePx).toInt(),
        )
        return TimelineCellRange(first = start, last = end)
    }

    fun calculateIdealTickInterval(
        visibleDurationSeconds: Double,
        visiblePixelWidth: Double,
        minimumTickSpacingPx: Double = DEFAULT_MIN_TICK_SPACING_PX,
    ): Double {
        if (visibleDurationSeconds <= 0.0 || visiblePixelWidth <= 0.0) return 1.0
        // At least two ticks are kept, and spacing below 1 px is treated as 1 px.
        val maxTicks = max(2.0, visiblePixelWidth / minimumTickSpacingPx.coerceAtLeast(1.0))
        // 60 s over 1000 px allows 14.3 ticks, so the ideal is 4.2 s. Of 2 and 5, ln 5 lies
        // closest to ln 4.2, so 5 s is chosen.
        val idealInterval = visibleDurationSeconds / maxTicks
        // Pick the nice interval closest to the ideal one on a logarithmic scale.
        return NICE_TICK_INTERVALS.minByOrNull { candidate ->
            abs(ln(candidate) - ln(idealInterval))
        } ?: NICE_TICK_INTERVALS.last()
    }

    fun formatTickLabel(seconds: Double, frameRate: Float): String {
        if (seconds < 0) return "00:00"
        val fraction = seconds - floor(seconds)
        // Non-whole seconds show only the frame within the second: 0.5 s at 30 fps gives "15f".
        // Whole seconds use mm:ss, so 125 gives "02:05".
        if (abs(fraction) > 1e-9) {
            return "${(fraction * frameRate).roundToInt()}f"
        }
        val totalSeconds = seconds.roundToInt()
        val minutes = totalSeconds / 60
        val remainingSeconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, remainingSeconds)
    }

    fun firstTickTimeSeconds(visibleStartSeconds: Double, tickIntervalSeconds: Double): Double {
        if (tickIntervalSeconds <= 0.0) return visibleStartSeconds
        // Rounds up to the next multiple of the interval: start 7.3 with interval 5 gives 10.
        return ceil(visibleStartSeconds / tickIntervalSeconds) * tickIntervalSeconds
    }

    fun lastTickTimeSeconds(
        visibleEndSeconds: Double,
        durationSeconds: Double,
        tickIntervalSeconds: Double,
    ): Double {
        if (tickIntervalSeconds <= 0.0) return min(visibleEndSeconds, durationSeconds)
        // Rounds down to a multiple, capped at the clip end: end 23, interval 5 and duration 20
        // give 20.
        return min(
            floor(visibleEndSeconds / tickIntervalSeconds) * tickIntervalSeconds,
            durationSeconds,
        )
    }

    fun effectiveThumbnailCount(
        actualThumbnailCount: Int,
        placeholderThumbnailCount: Int,
        durationMs: Long,
    ): Int {
        // Loaded thumbnails take priority. Placeholders count only while the duration is positive.
        if (actualThumbnailCount > 0) return actualThumbnailCount
        if (durationMs <= 0L || placeholderThumbnailCount <= 0) return 0
        return placeholderThumbnailCount
    }
}
