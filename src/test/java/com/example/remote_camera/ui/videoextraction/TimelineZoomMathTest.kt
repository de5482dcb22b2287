/*
 * Pins TimelineZoomMath's pure functions with worked values: zoom limits and pinch accumulation,
 * tick labels and spacing, visible cell ranges, center-crop windows, and the mapping from zoomed
 * cells back to base thumbnails.
 */
package com.example.remote_camera.ui.videoextraction

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimelineZoomMathTest {
    @Test
    fun zoomStopsBetweenTheWholeStripAndTwoTenthsOfASecondPerCell() {
        // A 60 s clip with 30f as the second argument gives 30 base thumbnails.
        val base = TimelineZoomMath.baseThumbnailCount(60_000L, 30f)
        assertEquals(30, base)
        val range = TimelineZoomMath.zoomRange(base, 100, 1080, 60_000L)
        // 0.36 = 1080 / (30 cells × 100 px), the zoom at which the whole strip fits the 1080 px
        // width.
        assertEquals(0.36f, range.min, 1e-4f)
        // 60 s at 0.2 s per cell needs 300 cells, and 300 / 30 base cells = 10.
        assertEquals(10f, range.max, 1e-4f)
        // At the maximum a cell covers 0.2 s; a wider pinch stays there, a narrower one at the minimum.
        val maxCells = TimelineZoomMath.displayCellCount(base, range.max)
        assertEquals(0.2, 60.0 / maxCells, 1e-9)
        // 5 × 1000 / 100 = 50, clamped down to the maximum 10.
        assertEquals(range.max, TimelineZoomMath.cumulativeZoomScale(5f, 100f, 1_000f, range), 0f)
        // 1 × 10 / 1000 = 0.01, clamped up to the minimum 0.36.
        assertEquals(range.min, TimelineZoomMath.cumulativeZoomScale(1f, 1_000f, 10f, range), 0f)
        // 1.5 × 300 / 200 = 2.25, inside the range and returned unchanged.
        assertEquals(2.25f, TimelineZoomMath.cumulativeZoomScale(1.5f, 200f, 300f, range), 1e-4f)
        // A clip already finer than 0.2 s per cell can still reach zoom 1; no duration gives the fallback.
        assertEquals(1f, TimelineZoomMath.zoomRange(30, 100, 1080, 3_000L).max, 0f)
        // A zero duration returns the fixed range 0.3 to 10.
        assertEquals(TimelineZoomRange(0.3f, 10f), TimelineZoomMath.zoomRange(30, 100, 1080, 0L))
    }

    @Test
    fun tickLabelsShowMinutesAndSecondsOrFrames() {
        assertEquals("01:05", TimelineZoomMath.formatTickLabel(65.0, 30f))
        // 1.5 s is not a whole second and is shown in frames: 0.5 s × 30 fps = 15.
        assertEquals("15f", TimelineZoomMath.formatTickLabel(1.5, 30f))
        // A negative time is shown as zero.
        assertEquals("00:00", TimelineZoomMath.formatTickLabel(-1.0, 30f))
        assertEquals(5.0, TimelineZoomMath.calculateIdealTickInterval(60.0, 700.0), 0.0)
        assertEquals(0.2, TimelineZoomMath.calculateIdealTickInterval(2.0, 700.0), 0.0)
        // The first multiple of the 5 s interval at or after 7.3 s is 10 s.
        assertEquals(10.0, TimelineZoomMath.firstTickTimeSeconds(7.3, 5.0), 0.0)
        assertEquals(12.0, TimelineZoomMath.lastTickTimeSeconds(30.0, 12.0, 5.0), 0.0)
    }

    @Test
    fun visibleCellsAndTheCropWindowOfACell() {
        assertEquals(TimelineCellRange(0, 7), TimelineZoomMath.visibleCellRange(250f, 1000, 100, 30))
        // The upper end is clamped to the last of the 30 cells, index 29.
        assertEquals(TimelineCellRange(24, 29), TimelineZoomMath.visibleCellRange(2_900f, 1000, 100, 30))
        val none = TimelineZoomMath.visibleCellRange(250f, 0, 100, 30)
        // With no viewport width the range is empty, its last below its first.
        assertTrue(none.last < none.first)
        // A square target on 1920 × 1080 keeps the full height and a centered 1080 px width: (1920
        // − 1080) / 2 = 420, so left 420, right 1500.
        assertEquals(TimelineCropWindow(420, 0, 1500, 1080), TimelineZoomMath.centerCropWindow(1920, 1080, 100f, 100f))
        assertEquals(TimelineCropWindow(0, 420, 1080, 1500), TimelineZoomMath.centerCropWindow(1080, 1920, 50f, 50f))
        // A zero source width yields an all-zero window.
        assertEquals(TimelineCropWindow(0, 0, 0, 0), TimelineZoomMath.centerCropWindow(0, 1080, 100f, 100f))
        // A zoomed-in cell maps back to the base thumbnail under it, clamped to the last one.
        assertEquals(2, TimelineZoomMath.thumbnailIndexForCell(7, 2.5f, 30))
        // 500 / 2.5 = 200 exceeds the last index and is clamped to 29.
        assertEquals(29, TimelineZoomMath.thumbnailIndexForCell(500, 2.5f, 30))
    }
}
