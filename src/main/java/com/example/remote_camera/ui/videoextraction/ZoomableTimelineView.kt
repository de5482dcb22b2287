/*
 * Draws a horizontally scrolling strip of video thumbnails with a tick row under it and a fixed
 * centre playhead, and turns touches into scrubbing and zoom. The owner pushes fresh data through
 * setTimelineData on each update, and the interaction state decides what onTouchEvent,
 * computeScroll and followCursor may do. The scroll position is kept as centerFraction, a share of
 * the content width, so a change in zoom or cell count keeps the same time under the centre line.
 * All geometry goes through TimelineZoomMath, and seeks made during a scrub pass through the
 * pacer, which either dispatches a seek now or schedules a delayed Runnable.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller
import com.example.remote_camera.videoextraction.TimelinePreviewPolicy
import com.example.remote_camera.videoextraction.VideoThumbnail
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Private, so only code in this file can refer to these states.
 */
private enum class TimelineInteractionState {
    IDLE,
    /**
     * Finger down but not yet past touch slop; a lift here returns to IDLE without any scrub
     * callbacks.
     */
    PRESSED,
    DRAGGING,
    /**
     * The scroller is still moving after a fast lift; each frame in computeScroll scrubs, and the
     * scrub ends when the scroller stops or a new touch lands.
     */
    FLINGING,
    /**
     * Entered from a second finger while PRESSED or from onScaleBegin; the next lift returns to
     * IDLE.
     */
    PINCHING,
}

/**
 * The thumbnail strip of [TimelineSlider]: a row of square cells over a row of time ticks. The
 * playhead is the fixed centre line and the strip moves under it. A drag or fling scrubs
 * (onStartScrub, onScrub..., onStopScrub) and sends seeks to onSeek, paced by [ScrubPreviewPacer];
 * a pinch zooms within [TimelineZoomMath.zoomRange]. While idle, the strip follows cursorFraction,
 * the playhead's share of startMs..endMs: smoothly while isPlaying, otherwise at once.
 */
internal class ZoomableTimelineView(context: Context) : View(context) {
    private var thumbnails: List<VideoThumbnail> = emptyList()
    private var startMs = 0L
    private var endMs = 0L
    private var isPlaying = false
    private var fps = 30
    private var mode = ExtractionMode.STATIC_IMAGE
    private var selectedStartMs = 0L
    private var selectedEndMs = 0L
    private var cursorFraction = 0f
    private var cellSizePx = 0
    private var rowHeightPx = 0
    private var label: String? = null
    private var onStartScrub: (Long) -> Unit = {}
    private var onScrub: (Long) -> Unit = {}
    private var onStopScrub: (Long) -> Unit = {}
    private var onSeek: ((Long) -> Unit)? = null
    private var livePreviewProgress: Float? = null

    private var state = TimelineInteractionState.IDLE
    /**
     * Stored unclamped; effectiveZoom clamps it on each read, because the allowed range moves with
     * width, duration and thumbnail count.
     */
    private var zoomScale = 1f
    // The share of the content under the centre line, so zooming keeps the time there.
    private var centerFraction = 0f
    // The cursorFraction held when a scrub ended: the player has not caught up with it yet.
    private var staleCursorFraction: Float? = null
    private var lastX = 0f
    private var downX = 0f
    private var pinchStartZoom = 1f
    private var pinchStartSpan = 0f

    private val density = resources.displayMetrics.density
    private val viewConfig = ViewConfiguration.get(context)
    private val scroller = OverScroller(context)
    private var velocityTracker: VelocityTracker? = null
    /**
     * Shared by moveTo and the scheduled Runnable, and reset by finishScrub and release.
     */
    private val pacer = ScrubPreviewPacer(TimelinePreviewPolicy.scrubPreviewIntervalMs)
    /**
     * Asks the pacer at run time what to send, so a delayed seek carries the latest scrub position
     * rather than the one current when it was posted.
     */
    private val scheduledSeek = Runnable { dispatchSeek(pacer.onScheduledDispatch(SystemClock.uptimeMillis())) }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // A drag that turns into a pinch ends its scrub first, so every onStartScrub is
            // matched by an onStopScrub.
            if (state == TimelineInteractionState.DRAGGING) finishScrub()
            state = TimelineInteractionState.PINCHING
            // Starts from the clamped zoom, so an out-of-range zoomScale does not make the first
            // pinch step jump.
            pinchStartZoom = effectiveZoom()
            pinchStartSpan = detector.currentSpan
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Computed from the pinch's starting zoom and span rather than by per-event
            // increments, so rounding does not build up over a long pinch.
            zoomScale = TimelineZoomMath.cumulativeZoomScale(pinchStartZoom, pinchStartSpan, detector.currentSpan, zoomRange())
            invalidate()
            return true
        }
    })

    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val placeholderPaint = Paint().apply { color = 0xFFE5E5EA.toInt() }
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFCC00.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }
    private val previewPaint = Paint().apply { color = 0x66FFFFFF }
    private val cursorPaint = Paint().apply {
        color = Color.BLACK
        strokeWidth = 2f * density
    }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        strokeWidth = density
        textSize = 9f * density
        textAlign = Paint.Align.CENTER
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 10f * density
        textAlign = Paint.Align.CENTER
    }
    private val labelBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val srcRect = Rect()
    private val dstRect = RectF()

    /**
     * Replaces all data and callbacks on each call; the scroll position, zoom and interaction
     * state are left as they are.
     */
    fun setTimelineData(
        thumbnails: List<VideoThumbnail>,
        startMs: Long,
        endMs: Long,
        isPlaying: Boolean,
        fps: Int,
        mode: ExtractionMode,
        selectedStartMs: Long,
        selectedEndMs: Long,
        cursorFraction: Float,
        thumbnailTargetPx: Int,
        rowHeightPx: Int,
        label: String?,
        onStartScrub: (Long) -> Unit,
        onScrub: (Long) -> Unit,
        onStopScrub: (Long) -> Unit,
        onSeek: ((Long) -> Unit)?,
    ) {
        this.thumbnails = thumbnails
        this.startMs = startMs
        this.endMs = endMs
        this.isPlaying = isPlaying
        this.fps = fps
        this.mode = mode
        this.selectedStartMs = selectedStartMs
        this.selectedEndMs = selectedEndMs
        // The requested thumbnail size is used as the side of every square cell.
        this.cellSizePx = thumbnailTargetPx
        this.rowHeightPx = rowHeightPx
        this.label = label
        this.onStartScrub = onStartScrub
        this.onScrub = onScrub
        this.onStopScrub = onStopScrub
        this.onSeek = onSeek
        // A fraction that differs from the one held at the end of a scrub means the player has
        // moved, so the hold is dropped and following resumes.
        if (cursorFraction != staleCursorFraction) staleCursorFraction = null
        this.cursorFraction = cursorFraction
        // While playing, following happens frame by frame in computeScroll instead.
        if (!isPlaying) followCursor()
        invalidate()
    }

    fun setLivePreviewProgress(progress: Float?) {
        livePreviewProgress = progress
        invalidate()
    }

    /** Drops the callbacks, a pending seek and the thumbnails. */
    fun release() {
        pacer.cancel()
        removeCallbacks(scheduledSeek)
        scroller.forceFinished(true)
        velocityTracker?.recycle()
        velocityTracker = null
        state = TimelineInteractionState.IDLE
        thumbnails = emptyList()
        onStartScrub = {}
        onScrub = {}
        onStopScrub = {}
        onSeek = null
    }

    /**
     * A range whose end comes before its start counts as zero length.
     */
    private val durationMs get() = (endMs - startMs).coerceAtLeast(0L)

    private fun baseCount(): Int = TimelineZoomMath.effectiveThumbnailCount(
        thumbnails.size,
        TimelineZoomMath.baseThumbnailCount(durationMs, TimelineZoomMath.normalizedFrameRate(fps.toFloat())),
        durationMs,
    )

    private fun zoomRange() = TimelineZoomMath.zoomRange(baseCount(), cellSizePx, width, durationMs)

    private fun effectiveZoom(): Float = zoomRange().let { zoomScale.coerceIn(it.min, it.max) }

    /**
     * With no base thumbnails there are zero cells, so the content width is 0 and both onDraw and
     * moveTo return early.
     */
    private fun cellCount(): Int = if (baseCount() > 0) TimelineZoomMath.displayCellCount(baseCount(), effectiveZoom()) else 0

    private fun contentWidthPx(): Float = cellCount().toFloat() * cellSizePx

    /**
     * For example, 40 cells of 50 px make 2000 px of content, so a centerFraction of 0.25 puts 500
     * px of content left of the centre line.
     */
    private fun scrollOffsetPx(): Float = centerFraction * contentWidthPx()

    /** The time under the centre line. */
    private fun currentTimeMs(): Long =
        startMs + TimelineZoomMath.offsetToTimeMs(scrollOffsetPx(), contentWidthPx(), durationMs)

    /**
     * The content point at scrollOffsetPx sits at the view centre, and every other time is placed
     * relative to it.
     */
    private fun xForTimeMs(timeMs: Long): Float =
        width / 2f + TimelineZoomMath.timeToOffsetPx(timeMs - startMs, durationMs, contentWidthPx()) - scrollOffsetPx()

    /**
     * Does nothing during a touch or fling, or while a finished scrub's position is still held.
     */
    private fun followCursor() {
        // A fraction outside 0..1 (NaN included) places no cursor.
        if (state != TimelineInteractionState.IDLE || staleCursorFraction != null || cursorFraction !in 0f..1f) return
        val target = cursorFraction
        centerFraction = if (isPlaying) TimelineZoomMath.smoothFollowOffset(centerFraction, target) else target
        // Keeps animating until the gap is at most half a pixel, then snaps. On 2000 px of
        // content, a 0.0002 gap (0.4 px) snaps, while 0.001 (2 px) posts another frame.
        if (abs(centerFraction - target) * contentWidthPx() > 0.5f) postInvalidateOnAnimation() else centerFraction = target
    }

    private fun moveTo(offsetPx: Float) {
        val contentWidth = contentWidthPx()
        if (contentWidth <= 0f) return
        // The clamped pixel offset is turned back into a fraction, so the position survives later
        // zoom changes.
        centerFraction = TimelineZoomMath.clampScrollOffsetPx(offsetPx, contentWidth) / contentWidth
        val timeMs = currentTimeMs()
        onScrub(timeMs)
        // onScrub gets every position, but seeks reach onSeek only as the pacer allows.
        if (onSeek != null) dispatchSeek(pacer.submit(timeMs, SystemClock.uptimeMillis()))
        invalidate()
    }

    private fun dispatchSeek(decision: ScrubPreviewDecision?) {
        when (decision) {
            is ScrubPreviewDecision.Dispatch -> onSeek?.invoke(decision.positionMs)
            is ScrubPreviewDecision.Schedule -> {
                // Clearing the posted Runnable first leaves at most one scheduled seek pending.
                removeCallbacks(scheduledSeek)
                postDelayed(scheduledSeek, decision.delayMs)
            }
            null -> Unit
        }
    }

    /**
     * Cancels any paced or scheduled seek and sends the final time straight to onSeek, so the last
     * scrub position always arrives.
     */
    private fun finishScrub() {
        val timeMs = currentTimeMs()
        pacer.cancel()
        removeCallbacks(scheduledSeek)
        state = TimelineInteractionState.IDLE
        // Holds the cursor from before the scrub ended, so followCursor does not pull the strip
        // back before the player reports the new time.
        staleCursorFraction = cursorFraction
        onStopScrub(timeMs)
        onSeek?.invoke(timeMs)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees every event first; the velocity tracker is created on demand and
        // recycled on each lift or cancel.
        scaleDetector.onTouchEvent(event)
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch during a fling stops the scroller and closes that scrub before the new
                // press begins.
                if (state == TimelineInteractionState.FLINGING) {
                    scroller.forceFinished(true)
                    finishScrub()
                }
                state = TimelineInteractionState.PRESSED
                downX = event.x
                // Stops a scrolling parent from taking over the horizontal drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            // A second finger before any drag starts a pinch, not a scrub.
            MotionEvent.ACTION_POINTER_DOWN -> if (state == TimelineInteractionState.PRESSED) state = TimelineInteractionState.PINCHING
            MotionEvent.ACTION_MOVE -> when (state) {
                TimelineInteractionState.PRESSED -> if (
                    TimelineZoomMath.isDragPastTouchSlop(downX, event.x, viewConfig.scaledTouchSlop.toFloat())
                ) {
                    state = TimelineInteractionState.DRAGGING
                    lastX = event.x
                    onStartScrub(currentTimeMs())
                }
                TimelineInteractionState.DRAGGING -> {
                    // Dragging the strip left moves later times under the centre line.
                    moveTo(scrollOffsetPx() + lastX - event.x)
                    lastX = event.x
                }
                else -> Unit
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Velocity in pixels per second, capped at the platform's maximum fling speed.
                tracker.computeCurrentVelocity(1000, viewConfig.scaledMaximumFlingVelocity.toFloat())
                val velocity = tracker.xVelocity
                if (state == TimelineInteractionState.DRAGGING) {
                    // Only a real lift faster than the minimum fling speed flings; a cancel always
                    // ends the scrub where it is.
                    if (event.actionMasked == MotionEvent.ACTION_UP && abs(velocity) > viewConfig.scaledMinimumFlingVelocity) {
                        state = TimelineInteractionState.FLINGING
                        // The velocity is negated because a finger moving right brings earlier
                        // times, that is smaller offsets, under the centre line; the fling bounds
                        // are 0 to the content width.
                        scroller.fling(scrollOffsetPx().roundToInt(), 0, -velocity.roundToInt(), 0, 0, contentWidthPx().roundToInt(), 0, 0)
                        postInvalidateOnAnimation()
                    } else {
                        finishScrub()
                    }
                } else if (state != TimelineInteractionState.FLINGING) {
                    state = TimelineInteractionState.IDLE
                }
                tracker.recycle()
                velocityTracker = null
            }
        }
        return true
    }

    override fun computeScroll() {
        when (state) {
            // Each fling frame scrubs through moveTo, and the scrub is finished once the scroller
            // stops.
            TimelineInteractionState.FLINGING -> if (scroller.computeScrollOffset()) {
                moveTo(scroller.currX.toFloat())
                postInvalidateOnAnimation()
            } else {
                finishScrub()
            }
            // Playback following runs here once per frame while idle.
            TimelineInteractionState.IDLE -> if (isPlaying) followCursor()
            else -> Unit
        }
    }

    override fun onDraw(canvas: Canvas) {
        val contentWidth = contentWidthPx()
        if (contentWidth <= 0f || cellSizePx <= 0) return
        val cells = cellCount()
        val base = baseCount()
        val zoom = effectiveZoom()
        val left = width / 2f - scrollOffsetPx()
        val cellTop = 0f
        val cellBottom = cellSizePx.toFloat()
        // Only the cells inside the view are drawn, whatever the total cell count.
        val visible = TimelineZoomMath.visibleCellRange(scrollOffsetPx(), width, cellSizePx, cells)
        for (cell in visible.first..visible.last) {
            dstRect.set(left + cell * cellSizePx, cellTop, left + (cell + 1) * cellSizePx, cellBottom)
            val index = TimelineZoomMath.thumbnailIndexForCell(cell, zoom, base)
            val bitmap = index?.let { thumbnails.getOrNull(it)?.bitmap }
            // Cells with no matching thumbnail, or whose bitmap was recycled, get a placeholder
            // narrowed by half a pixel on each side, which leaves a thin gap between cells.
            if (bitmap == null || bitmap.isRecycled) {
                canvas.drawRect(dstRect.left + density / 2, cellTop, dstRect.right - density / 2, cellBottom, placeholderPaint)
                continue
            }
            // The crop window keeps the bitmap's aspect ratio inside the square cell, so
            // thumbnails are cropped instead of stretched.
            val crop = TimelineZoomMath.centerCropWindow(bitmap.width, bitmap.height, dstRect.width(), dstRect.height())
            srcRect.set(crop.left, crop.top, crop.right, crop.bottom)
            canvas.drawBitmap(bitmap, srcRect, dstRect, cellPaint)
        }

        // Static-image mode and empty or reversed ranges draw no selection.
        if (mode != ExtractionMode.STATIC_IMAGE && selectedEndMs > selectedStartMs) {
            val selectionLeft = xForTimeMs(selectedStartMs)
            val selectionRight = xForTimeMs(selectedEndMs)
            livePreviewProgress?.takeIf { it.isFinite() }?.let { progress ->
                val previewRight = selectionLeft + (selectionRight - selectionLeft) * progress.coerceIn(0f, 1f)
                canvas.drawRect(selectionLeft, cellTop, previewRight, cellBottom, previewPaint)
            }
            // The stroke is inset by half its width, so the whole outline falls inside the
            // selected span.
            val inset = selectionPaint.strokeWidth / 2
            canvas.drawRect(selectionLeft + inset, cellTop + inset, selectionRight - inset, cellBottom - inset, selectionPaint)
        }

        drawTicks(canvas, contentWidth, cellBottom)

        val centerX = width / 2f
        canvas.drawLine(centerX, 0f, centerX, height.toFloat(), cursorPaint)
        label?.let { text ->
            val baseline = cellBottom + (rowHeightPx + labelPaint.textSize) / 2
            val halfWidth = labelPaint.measureText(text) / 2 + 4 * density
            canvas.drawRect(centerX - halfWidth, cellBottom, centerX + halfWidth, cellBottom + rowHeightPx, labelBackgroundPaint)
            canvas.drawText(text, centerX, baseline, labelPaint)
        }
    }

    private fun drawTicks(canvas: Canvas, contentWidth: Float, rowTop: Float) {
        val durationSeconds = durationMs / 1_000.0
        // Visible times in seconds are measured from startMs, and the left edge can be negative
        // near the start; the first tick clamps it to 0.
        val secondsPerPx = durationSeconds / contentWidth
        val visibleStart = (scrollOffsetPx() - width / 2f) * secondsPerPx
        val visibleEnd = (scrollOffsetPx() + width / 2f) * secondsPerPx
        val interval = TimelineZoomMath.calculateIdealTickInterval(visibleEnd - visibleStart, width.toDouble())
        val first = TimelineZoomMath.firstTickTimeSeconds(visibleStart.coerceAtLeast(0.0), interval)
        val last = TimelineZoomMath.lastTickTimeSeconds(visibleEnd, durationSeconds, interval)
        val tickBottom = rowTop + 4 * density
        val textBaseline = rowTop + (rowHeightPx + tickPaint.textSize) / 2
        var i = 0
        // Each tick is computed from first plus a multiple of the interval rather than by repeated
        // adding, so floating-point error does not build up along the row.
        while (true) {
            // Rounded to whole milliseconds, so 30 steps of 0.1 s label "00:03" and not "30f".
            val seconds = ((first + i++ * interval) * 1_000).roundToLong() / 1_000.0
            // The small tolerance keeps a tick that lands exactly on the last tick time from being
            // dropped by rounding.
            if (seconds > last + 1e-9) break
            val x = xForTimeMs(startMs + (seconds * 1_000).roundToLong())
            canvas.drawLine(x, rowTop, x, tickBottom, tickPaint)
            canvas.drawText(TimelineZoomMath.formatTickLabel(seconds, fps.toFloat()), x, textBaseline, tickPaint)
        }
    }
}
