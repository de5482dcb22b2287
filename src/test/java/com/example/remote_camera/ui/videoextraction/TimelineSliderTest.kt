/*
 * Tests TimelineSlider against a SimpleBasePlayer subclass, and EditorScrubbingTimeBar on its own.
 * PlayingClip builds its state from playing on every getState call and records requested seek
 * positions, so the first test can check that a drag paused playback and that the
 * PlayerControlView seek landed on the last position onSeek reported. The second test feeds begin,
 * update, end and cancel calls to the time bar and reads back the OnScrubListener events it
 * emitted.
 */
package com.example.remote_camera.ui.videoextraction

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.ui.TimeBar
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineSliderTest {
    @get:Rule
    val rule = createComposeRule()

    /** A playing 60 s clip that records the seeks it is asked for. */
    private class PlayingClip : SimpleBasePlayer(Looper.getMainLooper()) {
        // Read by getState and written by handleSetPlayWhenReady, so a pause requested by the
        // slider shows up here.
        var playing = true
        val seeks = mutableListOf<Long>()

        // addAllCommands keeps seek and play commands available; the duration is in microseconds,
        // 60_000_000 µs being 60 s.
        override fun getState(): State = State.Builder()
            .setAvailableCommands(Player.Commands.Builder().addAllCommands().build())
            .setPlaylist(listOf(MediaItemData.Builder("clip").setDurationUs(60_000_000L).build()))
            .setPlaybackState(Player.STATE_READY)
            .setPlayWhenReady(playing, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .build()

        override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
            playing = playWhenReady
            // An already completed future lets SimpleBasePlayer apply the change immediately.
            return Futures.immediateVoidFuture()
        }

        override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
            seeks += positionMs
            return Futures.immediateVoidFuture()
        }
    }

    @Test
    fun aDragOnTheStripPausesAndSeeksThroughTheControlViewsTimeBar() {
        val player = PlayingClip()
        val onSeek = mutableListOf<Long>()
        val scrubbing = mutableListOf<Boolean>()
        rule.setContent {
            TimelineSlider(
                player = player, endMs = 60_000L, startMs = 0L, cursorFraction = 0f, onSeek = { onSeek += it },
                onScrubbingChanged = { scrubbing += it },
            )
        }
        // Two leftward moves of 50 and 100 px from the center, a second apart, then release.
        rule.onNodeWithTag(TIMELINE_TEST_TAG).performTouchInput {
            down(center)
            moveBy(Offset(-50f, 0f))
            advanceEventTime(1_000L)
            moveBy(Offset(-100f, 0f))
            advanceEventTime(1_000L)
            up()
        }
        rule.waitForIdle()
        assertFalse(player.playing)
        // The scrub's start and stop reach the player controller's scrub hold.
        assertEquals(listOf(true, false), scrubbing)
        assertTrue(onSeek.last() > 0L)
        // The time bar's scrub stop made the PlayerControlView seek to where the strip stopped.
        assertEquals(listOf(onSeek.last()), player.seeks)
    }

    @Test
    fun theTimeBarReportsEditorScrubsAndCancelsOnlyARunningOne() {
        val bar = EditorScrubbingTimeBar(ApplicationProvider.getApplicationContext())
        val events = mutableListOf<String>()
        bar.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) { events += "start $position" }
            override fun onScrubMove(timeBar: TimeBar, position: Long) { events += "move $position" }
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) { events += "stop $position $canceled" }
        })
        // Cancelling with no scrub running emits nothing.
        bar.cancelEditorScrub()
        bar.beginEditorScrub(100L)
        bar.updateEditorScrub(200L)
        bar.endEditorScrub(300L)
        // An update after the scrub has ended is ignored.
        bar.updateEditorScrub(400L)
        bar.beginEditorScrub(500L)
        bar.updateEditorScrub(600L)
        // Setting the position during a scrub does not end or alter it.
        bar.setPosition(0L)
        // Cancel ends the running scrub at its last moved position, 600, flagged canceled; the
        // second cancel finds nothing running.
        bar.cancelEditorScrub()
        bar.cancelEditorScrub()
        assertEquals(
            listOf("start 100", "move 200", "stop 300 false", "start 500", "move 600", "stop 600 true"),
            events,
        )
    }
}
