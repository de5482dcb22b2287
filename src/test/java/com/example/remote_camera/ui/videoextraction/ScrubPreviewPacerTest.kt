/*
 * Drives ScrubPreviewPacer with explicit timestamps to check how scrub previews are spaced by
 * TimelinePreviewPolicy.scrubPreviewIntervalMs, which the assertions pin at 33 ms: a seek inside
 * the interval is scheduled for the remainder, newer seeks replace the pending one, and cancel
 * clears both the pending seek and the spacing.
 */
package com.example.remote_camera.ui.videoextraction

import com.example.remote_camera.videoextraction.TimelinePreviewPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScrubPreviewPacerTest {
    private val pacer = ScrubPreviewPacer(TimelinePreviewPolicy.scrubPreviewIntervalMs)

    @Test
    fun seeksInsideTheIntervalWaitAndOnlyTheNewestIsSent() {
        assertEquals(ScrubPreviewDecision.Dispatch(100L), pacer.submit(100L, nowMs = 1_000L))
        // 10 ms after the dispatch at 1000, 33 − 10 = 23 ms remain.
        assertEquals(ScrubPreviewDecision.Schedule(23L), pacer.submit(200L, nowMs = 1_010L))
        // The newer position 300 replaces 200 as the pending seek; 33 − 20 = 13 ms remain.
        assertEquals(ScrubPreviewDecision.Schedule(13L), pacer.submit(300L, nowMs = 1_020L))
        // A timer firing at 1030 is still 3 ms early, so it is rescheduled rather than sent.
        assertEquals(ScrubPreviewDecision.Schedule(3L), pacer.onScheduledDispatch(nowMs = 1_030L))
        // At 1033 the interval since 1000 is complete and only the newest pending position, 300,
        // goes out.
        assertEquals(ScrubPreviewDecision.Dispatch(300L), pacer.onScheduledDispatch(nowMs = 1_033L))
        // Nothing is pending after the dispatch, so a later timer produces no decision.
        assertNull(pacer.onScheduledDispatch(nowMs = 1_100L))
        // A clock that went back waits the whole interval.
        assertEquals(ScrubPreviewDecision.Schedule(33L), pacer.submit(400L, nowMs = 900L))
    }

    @Test
    fun cancelDropsThePendingSeekAndTheNextOneGoesAtOnce() {
        pacer.submit(100L, nowMs = 1_000L)
        pacer.submit(200L, nowMs = 1_001L)
        pacer.cancel()
        assertNull(pacer.onScheduledDispatch(nowMs = 1_050L))
        // Only 2 ms after the dispatch at 1000, yet 300 goes out at once, so cancel also cleared
        // the timing of the last dispatch.
        assertEquals(ScrubPreviewDecision.Dispatch(300L), pacer.submit(300L, nowMs = 1_002L))
    }
}
