/*
 * Lays out a stateless control panel: a timeline slider with time readouts, an optional duration
 * line and a mode-dependent action row. Every value arrives as a parameter and every user action
 * leaves through a callback, so the caller owns playback position, selection range and export. The
 * slider block is blurred as one unit by blurRadius, while the action row below it stays sharp. In
 * LIVE_PHOTO and VIDEO modes the action row can be dimmed and locked through livePreviewLocked,
 * and its step buttons pass pressedMs to the start or end callbacks.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.VideoThumbnail

/**
 * One grey shared by both range glyphs, so the start and end step buttons always look alike.
 */
private val RangeButtonLabel = Color(0xFFAEAEB2)

/**
 * Width and height are applied together to both glyphs, so their icons keep the same size inside
 * the 64 by 52 dp buttons.
 */
private val RANGE_GLYPH_WIDTH = 18.dp
private val RANGE_GLYPH_HEIGHT = 16.dp

/**
 * Formatted strings and raw millisecond values are passed separately and shown side by side, so
 * callers must keep each pair in step. For example, currentTime "1:05" with currentMs 65000
 * renders "1:05 (65000)". onStartStep and onEndStep may be null, and a click then does nothing.
 * onExport and onScrubbingChanged default to no-ops.
 */
@Composable
fun ControlArea(
    player: Player,
    selectedMode: ExtractionMode,
    currentTime: String,
    currentMs: Long,
    totalDuration: String,
    totalMs: Long,
    duration: String,
    rangeStartMs: Long,
    rangeEndMs: Long,
    cursorFraction: Float = 30f,
    isPlaying: Boolean = false,
    fps: Int = 30,
    thumbnails: List<VideoThumbnail> = emptyList(),
    selectionStartMs: Long = 0L,
    selectionEndMs: Long = 0L,
    startLabel: String = "",
    endLabel: String = "",
    extraStartMs: Long = 0L,
    extraEndMs: Long = 0L,
    durationLabel: String = "",
    pressedMs: Long = 0L,
    onSliderChange: ((Long) -> Unit)? = null,
    onScrubbingChanged: (Boolean) -> Unit = {},
    onStartStep: ((Long) -> Unit)? = null,
    onEndStep: ((Long) -> Unit)? = null,
    blurRadius: Dp = 0.dp,
    sliderLabel: String? = null,
    onExport: () -> Unit = {},
    showStepButtons: Boolean = true,
    livePreviewProgress: Float? = null,
    previewLocked: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Only vertical padding is set here, and each row adds its own 16 dp horizontal padding. The
    // slider gets no horizontal padding from this code and can span the full width.
    Column(
        modifier = modifier
            .background(Color.White)
            .padding(horizontal = 0.dp, vertical = 16.dp)
    ) {
        // ── Row 1: Timeline slider with time labels below ──
        Column(modifier = Modifier.blur(blurRadius)) {
            // The slider receives both the visible window (rangeStartMs to rangeEndMs) and the
            // selected span (selectionStartMs to selectionEndMs). Seeks and scrub start/stop are
            // forwarded to the caller unchanged.
            TimelineSlider(
                player = player,
                startMs = rangeStartMs,
                endMs = rangeEndMs,
                cursorFraction = cursorFraction,
                isPlaying = isPlaying,
                fps = fps,
                thumbnails = thumbnails,
                mode = selectedMode,
                selectedStartMs = selectionStartMs,
                selectedEndMs = selectionEndMs,
                livePreviewProgress = livePreviewProgress,
                label = sliderLabel,
                onSeek = onSliderChange,
                onScrubbingChanged = onScrubbingChanged,
            )

            // This gap and the rows below sit inside the blurred column, so they blur together
            // with the slider.
            Spacer(modifier = Modifier.height(6.dp))

            // ── Row: current time + total duration ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With SpaceBetween the three texts spread across the row: current time on the
                // left, hint in the middle and total on the right.
                Text(
                    text = "$currentTime ($currentMs)",
                    color = Color.Black,
                    fontSize = 12.sp,
                )
                // The hint comes from string resources, so it follows the device locale.
                Text(
                    text = stringResource(R.string.timeline_pinch_zoom_hint),
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
                // Mirrors the left label: the formatted total followed by the raw milliseconds in
                // parentheses.
                Text(
                    text = "$totalDuration ($totalMs)",
                    color = Color.Black,
                    fontSize = 12.sp,
                )
            }

            // ── Duration label (centered, between slider and button) ──
            if (selectedMode == ExtractionMode.LIVE_PHOTO || selectedMode == ExtractionMode.VIDEO) {
                // This line appears only in the two range modes. In STATIC_IMAGE mode the blurred
                // block is one row shorter.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(24.dp)
                        .padding(horizontal = 16.dp)
                ) {
                    // durationLabel fills the format argument of duration_format, so the empty
                    // default still renders the template's fixed text.
                    Text(
                        text = stringResource(R.string.duration_format, durationLabel),
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // This spacer is outside the blurred column, so this gap and the action row below are
        // never blurred.
        Spacer(modifier = Modifier.height(16.dp))

        // ── Row 3: Wide export button with step buttons ──
        when (selectedMode) {
            // Both range modes share one row. The export button takes weight(1f), meaning whatever
            // width remains after the 64 dp step buttons and the 8 dp gaps. When showStepButtons
            // is false it fills the whole row.
            ExtractionMode.LIVE_PHOTO, ExtractionMode.VIDEO -> {
                // Single container for step buttons + export button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 0.dp)
                        .livePreviewLocked(previewLocked),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left step button
                    if (showStepButtons) {
                        // Reports pressedMs to onStartStep. Zero content padding keeps the 18 by
                        // 16 dp glyph centred in the narrow button instead of being squeezed by
                        // the default insets.
                        Button(
                            onClick = { onStartStep?.invoke(pressedMs) },
                            modifier = Modifier
                                .width(64.dp)
                                .height(52.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Black,
                            ),
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            PixelRangeStartOutlinedGlyph(
                                fontSize = 16.sp,
                                modifier = Modifier
                                    .width(RANGE_GLYPH_WIDTH)
                                    .height(RANGE_GLYPH_HEIGHT),
                            )
                        }
                    }

                    // Full-width export button
                    Button(
                        onClick = onExport,
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Black,
                        )
                    ) {
                        // The label is picked again by mode inside this shared row. LIVE_PHOTO and
                        // VIDEO each get their own string resource.
                        Text(
                            text = when (selectedMode) {
                                ExtractionMode.LIVE_PHOTO -> stringResource(R.string.export_live_photo)
                                ExtractionMode.VIDEO -> stringResource(R.string.export_video_clip)
                                else -> ""
                            },
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    // Right step button
                    if (showStepButtons) {
                        // Sends the same pressedMs to onEndStep. Both step buttons therefore act
                        // at one timeline position and differ only in which callback receives it.
                        Button(
                            onClick = { onEndStep?.invoke(pressedMs) },
                            modifier = Modifier
                                .width(64.dp)
                                .height(52.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Black,
                            ),
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            PixelRangeEndOutlinedGlyph(
                                fontSize = 16.sp,
                                modifier = Modifier
                                    .width(RANGE_GLYPH_WIDTH)
                                    .height(RANGE_GLYPH_HEIGHT),
                            )
                        }
                    }
                }
            }

            // Static image mode has no step buttons and no livePreviewLocked modifier. Its single
            // button stays fully opaque and clickable even when previewLocked is true.
            ExtractionMode.STATIC_IMAGE -> {
                // Full-width single button for static image
                Button(
                    onClick = onExport,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 0.dp)
                        .height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Black,
                    ),
                ) {
                    Text(
                        text = stringResource(R.string.extract_ultra_hd_original),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }

}

/** While a live preview runs the row is dimmed and swallows every touch before its buttons see it. */
internal fun Modifier.livePreviewLocked(locked: Boolean): Modifier =
    if (!locked) this else alpha(0.4f).pointerInput(Unit) {
        // The pointerInput key is Unit, so this handler is not restarted on recomposition. It
        // stops only when locked turns false and the modifier chain no longer includes it.
        awaitPointerEventScope {
            // Reading on the Initial pass sees each event before child buttons do. Consuming every
            // change here stops the buttons from reacting. The loop has no exit of its own and
            // ends only when its coroutine is cancelled.
            while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
        }
    }

/** Set-start glyph: an arrow to a bar on the left. It is drawn, not set in type: [fontSize] goes unused. */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun PixelRangeStartOutlinedGlyph(fontSize: TextUnit, modifier: Modifier) =
    ArrowToLineGlyph(RangeButtonLabel, flipped = true, modifier)

/** Set-end glyph: an arrow to a bar on the right. */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun PixelRangeEndOutlinedGlyph(fontSize: TextUnit, modifier: Modifier) =
    ArrowToLineGlyph(RangeButtonLabel, flipped = false, modifier)
