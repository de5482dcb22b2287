/*
 * Shows a timeline strip for choosing video positions by layering two Android views in one Box. A
 * 1dp Media3 PlayerControlView is bound to the player only for its EditorScrubbingTimeBar. A
 * ZoomableTimelineView covering the whole box draws the thumbnails and turns user drags into scrub
 * callbacks. Those callbacks reach the time bar through a shared AtomicReference, which the
 * control view's factory fills and its release clears. A scrub runs in order: begin (pausing
 * playback if it is playing), zero or more updates, then end.
 */
package com.example.remote_camera.ui.videoextraction

import android.view.LayoutInflater
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerControlView
import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.VideoThumbnail
import java.util.concurrent.atomic.AtomicReference

/**
 * Applied to the root Box, so tests locate the whole slider rather than either inner view.
 */
internal const val TIMELINE_TEST_TAG = "video_extraction_timeline"

/**
 * Hosts a tiny Media3 [PlayerControlView] whose [EditorScrubbingTimeBar] is driven by
 * scrubbing on the [ZoomableTimelineView] that fills the slider area.
 */
@OptIn(UnstableApi::class)
@Composable
internal fun TimelineSlider(
    player: Player?,
    endMs: Long,
    startMs: Long,
    cursorFraction: Float = 30f,
    isPlaying: Boolean = false,
    fps: Int = 30,
    thumbnails: List<VideoThumbnail> = emptyList(),
    mode: ExtractionMode = ExtractionMode.STATIC_IMAGE,
    selectedStartMs: Long = 0L,
    selectedEndMs: Long = 0L,
    livePreviewProgress: Float? = null,
    label: String? = null,
    onSeek: ((Long) -> Unit)? = null,
    onScrubbingChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Screen width and height in dp feed TimelineZoomMath, so the thumbnail cell size follows the
    // current configuration.
    val config = LocalConfiguration.current
    val cellSizeDp = TimelineZoomMath.timelineCellSizeDp(
        config.screenWidthDp, config.screenHeightDp
    ).dp
    // A fixed row sits under the thumbnail cells, so the box is one cell plus 20dp tall; a 60dp
    // cell gives an 80dp box.
    val barHeightDp = 20.dp
    val density = LocalDensity.current
    // Converted to whole pixels for the view, which takes them as thumbnailTargetPx and
    // rowHeightPx; at density 2.625, 20dp is 52.5 and rounds to 53.
    val cellSizePx = with(density) { cellSizeDp.roundToPx() }
    val barExtraHeightPx = with(density) { barHeightDp.roundToPx() }

    // Kept across recompositions and null until the control view's factory runs, so scrub
    // callbacks use ?. and do nothing without a bar. On release, compareAndSet clears it only if
    // it still holds that view's bar, so a bar stored by a newer factory is not wiped.
    val progressBarRef = remember { AtomicReference<EditorScrubbingTimeBar?>(null) }

    // Children share the top-start corner, and the timeline is declared second, so it lies over
    // the 1dp control view and receives the touches.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(cellSizeDp + barHeightDp)
            .testTag(TIMELINE_TEST_TAG),
        contentAlignment = Alignment.TopStart,
    ) {
        // Kept at 1dp: only its time bar is needed, as the scrub target for the timeline.
        AndroidView(
            factory = { ctx ->
                val playerControlView = LayoutInflater.from(ctx)
                    .inflate(R.layout.video_extraction_player_timebar, null, false) as PlayerControlView
                playerControlView.setShowTimeoutMs(0)
                val bar = playerControlView.findViewById<EditorScrubbingTimeBar>(
                    androidx.media3.ui.R.id.exo_progress
                )
                progressBarRef.set(bar)
                playerControlView.show()
                playerControlView
            },
            update = { playerControlView ->
                if (playerControlView.player !== player) {
                    // Assigned only when the instance differs, so recompositions with the same
                    // player do not rebind it; show() still runs on each update.
                    playerControlView.player = player
                }
                playerControlView.show()
            },
            modifier = Modifier.size(1.dp),
            onRelease = { playerControlView ->
                val bar = playerControlView.findViewById<EditorScrubbingTimeBar>(
                    androidx.media3.ui.R.id.exo_progress
                )
                bar?.cancelEditorScrub()
                progressBarRef.compareAndSet(bar, null)
                playerControlView.player = null
            },
        )

        // Every recomposition pushes the full data set and fresh callbacks into the same view
        // instance; release() runs when the view leaves composition.
        AndroidView(
            factory = { ctx -> ZoomableTimelineView(ctx) },
            modifier = Modifier.matchParentSize(),
            update = { timelineView ->
                timelineView.setLivePreviewProgress(livePreviewProgress)
                timelineView.setTimelineData(
                    thumbnails = thumbnails,
                    startMs = startMs,
                    endMs = endMs,
                    isPlaying = isPlaying,
                    fps = fps,
                    mode = mode,
                    selectedStartMs = selectedStartMs,
                    selectedEndMs = selectedEndMs,
                    cursorFraction = cursorFraction,
                    thumbnailTargetPx = cellSizePx,
                    rowHeightPx = barExtraHeightPx,
                    label = label,
                    onStartScrub = { fromMs ->
                        if (player != null && player.isPlaying) {
                            // Paused only if playing, so playback does not move the position while
                            // the user drags.
                            player.pause()
                        }
                        onScrubbingChanged(true)
                        progressBarRef.get()?.beginEditorScrub(fromMs)
                    },
                    onScrub = { ms -> progressBarRef.get()?.updateEditorScrub(ms) },
                    onStopScrub = { ms ->
                        progressBarRef.get()?.endEditorScrub(ms)
                        onScrubbingChanged(false)
                    },
                    onSeek = onSeek,
                )
            },
            onRelease = { timelineView -> timelineView.release() },
        )
    }
}
