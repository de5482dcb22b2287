/*
 * Tests ZoomableTimelineView by sending it raw MotionEvents and drawing it onto a bitmap canvas.
 * The view is attached to an activity window, so its posted and delayed work runs, and the tests
 * release that work by advancing Robolectric's main looper. Every scrub callback is logged as a
 * string in calls, so both the order and the times of start, scrub, stop and seek can be checked
 * against exact lists. Drawing goes to a ShadowCanvas, which records the bitmaps and texts drawn,
 * so the visible cells and the tick labels can be read back.
 */
package com.example.remote_camera.ui.videoextraction

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.videoextraction.VideoThumbnail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ZoomableTimelineViewTest {
    /**
     * The scrub callbacks append to this log in the order the view calls them.
     */
    private val calls = mutableListOf<String>()
    // 60 s at 30 fps gives 30 cells of 100 px at zoom 1: 3000 px of content, 20 ms per px. The view
    // is attached to a window, so its delayed seeks run.
    private val view = ZoomableTimelineView(ApplicationProvider.getApplicationContext()).apply {
        // The view fills a 1000 x 120 window, so 1000 px of the 3000 px strip are visible at once.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContentView(this, ViewGroup.LayoutParams(1000, 120))
    }

    /**
     * Sets the default data and idles the looper, so layout and any posted setup finish before a
     * test sends its first touch.
     */
    init {
        setData()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The 60 s range has the cursor at 0.5, which is 30 s. With onSeek = false the view gets a
     * null seek callback, so no seeks are logged.
     */
    private fun setData(thumbnails: List<VideoThumbnail> = emptyList(), label: String? = null, onSeek: Boolean = true) =
        view.setTimelineData(
            thumbnails = thumbnails, startMs = 0L, endMs = 60_000L, isPlaying = false, fps = 30,
            mode = ExtractionMode.VIDEO, selectedStartMs = 0L, selectedEndMs = 3_000L, cursorFraction = 0.5f,
            thumbnailTargetPx = 100, rowHeightPx = 20, label = label,
            onStartScrub = { calls += "start $it" }, onScrub = { calls += "scrub $it" },
            onStopScrub = { calls += "stop $it" }, onSeek = { ms: Long -> calls += "seek $ms" }.takeIf { onSeek },
        )

    /**
     * A single-pointer event at y = 60, the middle of the 120 px view; it is recycled after use.
     */
    private fun touch(action: Int, x: Float, timeMs: Long) {
        val event = MotionEvent.obtain(0L, timeMs, action, x, 60f, 0)
        view.onTouchEvent(event)
        event.recycle()
    }

    @Test
    fun aDragScrubsInOrderAndPacesTheSeeks() {
        touch(MotionEvent.ACTION_DOWN, 600f, 0L)
        touch(MotionEvent.ACTION_MOVE, 604f, 100L) // inside the touch slop: nothing yet
        // This 20 px move passes the slop, so the drag starts and reports the cursor time of 30000
        // without scrolling yet.
        touch(MotionEvent.ACTION_MOVE, 620f, 200L)
        // Moving 50 px left at 20 ms per px adds 1000 ms, which gives a scrub and an immediate
        // seek at 31000.
        touch(MotionEvent.ACTION_MOVE, 570f, 1_200L)
        touch(MotionEvent.ACTION_MOVE, 520f, 2_200L) // within 33 ms of the last seek: held back
        assertEquals(listOf("start 30000", "scrub 31000", "seek 31000", "scrub 32000"), calls)
        // Advancing the looper by 33 ms releases the held seek of 32000; the events are 1000 ms
        // apart, yet the seek was still held, so the pacing follows the looper clock.
        ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS)
        // 20 px more adds 400 ms, giving 32400; the up then reports stop and a final seek there.
        touch(MotionEvent.ACTION_MOVE, 500f, 3_200L)
        touch(MotionEvent.ACTION_UP, 500f, 4_200L)
        assertEquals(
            listOf(
                "start 30000", "scrub 31000", "seek 31000", "scrub 32000", "seek 32000",
                "scrub 32400", "stop 32400", "seek 32400",
            ),
            calls,
        )
        // The player has not reached the new place yet: the old cursor does not pull the strip back.
        calls.clear()
        // Without a seek callback, the 20 px move only starts the drag and the cancel only stops
        // it, both at 32400.
        setData(onSeek = false)
        touch(MotionEvent.ACTION_DOWN, 500f, 5_000L)
        touch(MotionEvent.ACTION_MOVE, 520f, 6_000L)
        touch(MotionEvent.ACTION_CANCEL, 520f, 7_000L)
        assertEquals(listOf("start 32400", "stop 32400"), calls)
    }

    @Test
    fun aQuickSwipeFlingsOnAndStopsWhereTheFlingEnds() {
        // Fast 180 px and 200 px steps 10 ms apart leave velocity behind. The drag started at 880,
        // and the 380 px to 500 give 7600 ms, so the last scrub lands at 37600.
        touch(MotionEvent.ACTION_DOWN, 900f, 0L)
        touch(MotionEvent.ACTION_MOVE, 880f, 10L)
        touch(MotionEvent.ACTION_MOVE, 700f, 20L)
        touch(MotionEvent.ACTION_MOVE, 500f, 30L)
        touch(MotionEvent.ACTION_UP, 500f, 35L)
        assertEquals("scrub 37600", calls.last())
        // Each 16 ms step of the looper followed by computeScroll advances the fling, until it
        // ends further along with a stop and a seek at the same time.
        repeat(200) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            view.computeScroll()
        }
        val stop = calls.single { it.startsWith("stop") }.substringAfter(' ').toLong()
        assertTrue(stop > 37_600L)
        assertEquals(listOf("stop $stop", "seek $stop"), calls.takeLast(2))
        assertEquals("scrub $stop", calls.last { it.startsWith("scrub") })
    }

    /**
     * Draws the whole view into a bitmap of its own size and returns the shadow that recorded the
     * draw calls.
     */
    private fun draw(): ShadowCanvas {
        val canvas = Canvas(Bitmap.createBitmap(1000, 120, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return Shadow.extract(canvas)
    }

    private fun drawnTexts(): List<String> = draw().let { canvas ->
        (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).text }
    }

    /**
     * Two pointers with ids 0 and 1, both at y = 60, sent as one multi-touch event.
     */
    private fun pinch(action: Int, leftX: Float, rightX: Float, timeMs: Long) {
        val ids = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = arrayOf(leftX, rightX).map { MotionEvent.PointerCoords().apply { x = it; y = 60f } }.toTypedArray()
        val event = MotionEvent.obtain(0L, timeMs, action, 2, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.onTouchEvent(event)
        event.recycle()
    }

    @Test
    fun thumbnailsFillTheVisibleCellsCroppedToSquares() {
        // Thumbnail i is (100 + i) x 50 px; the one without a bitmap leaves a placeholder cell.
        setData(List(30) { VideoThumbnail(it * 2_000L, Bitmap.createBitmap(100 + it, 50, Bitmap.Config.ARGB_8888).takeIf { _ -> it != 15 }) }, label = "1/3")
        // The 30 cells of 100 px span 3000 px; with 30 s at 1500 px, the view shows 1000 to 2000
        // px, cells 10 to 20. Cell 15 has no bitmap, so 10 bitmaps are drawn. Cell 10 is 110 x 50,
        // and its centred 50 px square starts at (110 - 50) / 2 = 30. The label is the last text
        // drawn.
        val canvas = draw()
        // The centre (30 s) shows cells 10 to 20, cell 10 at the left edge.
        val cells = canvas.description.lines().filter { "taken from" in it }
        assertEquals(10, cells.size)
        assertEquals("Bitmap (110 x 50) at (0.0,0.0) with height=100.0 and width=100.0 taken from Rect(30, 0 - 80, 50)", cells.first())
        assertTrue(cells.last().startsWith("Bitmap (120 x 50) at (1000.0,0.0)"))
        assertEquals("1/3", canvas.getDrawnTextEvent(canvas.textHistoryCount - 1).text)
    }

    @Test
    fun aPinchZoomsInAroundTheCursorAndTheTicksGetFiner() {
        // At zoom 1 the 20 s in view get a tick each second.
        assertEquals((20..40).map { "00:%02d".format(it) }, drawnTexts())
        // The first finger goes down alone at 400; a second finger at 600 turns the gesture into a
        // pinch, which then spreads to 100 and 900.
        touch(MotionEvent.ACTION_DOWN, 400f, 0L)
        pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f, 600f, 10L)
        pinch(MotionEvent.ACTION_MOVE, 300f, 700f, 20L)
        pinch(MotionEvent.ACTION_MOVE, 100f, 900f, 30L)
        pinch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 900f, 40L)
        touch(MotionEvent.ACTION_UP, 100f, 50L)
        // Twice the span from the pinch's start: 10 s in view, ticks every half second around 30 s.
        val texts = drawnTexts()
        // Zoom 2 halves 20 ms per px to 10, so 1000 px cover 25 s to 35 s. The half second between
        // whole-second ticks is labelled as a frame, 15f, which is frame 15 at 30 fps.
        assertEquals(listOf("00:25", "15f", "00:26"), texts.take(3))
        assertEquals("00:35", texts.last())
        // A pinch changes only the zoom and reports no scrub or seek.
        assertEquals(emptyList<String>(), calls)
    }
}
