/*
 * Draws a translucent black bar with three round buttons: step back a frame, play or pause, and
 * step forward a frame. The play/pause button is a plain clickable that calls onPlayPause and
 * picks its icon and label from isPlaying, which the caller owns and passes in. Both frame buttons
 * use RepeatableFrameButton, which reads raw pointer events itself, so a tap calls its action once
 * and a held press calls it again and again. VideoControlRow passes the same callback as both the
 * tap and the repeat action, so holding a frame button steps through many frames.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.remote_camera.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val BUTTON_BACKGROUND_ALPHA = 0.5f
private const val BACKGROUND_ALPHA = 0.5f

private val HORIZONTAL_PADDING = 20.dp
private val ROW_HEIGHT = 60.dp
private val NAVIGATION_BUTTON_SIZE = 40.dp
private val PLAY_PAUSE_BUTTON_SIZE = 40.dp
private val NAVIGATION_ICON_SIZE = 24.dp
private val PLAY_PAUSE_ICON_SIZE = 24.dp

@Composable
fun VideoControlRow(
    isPlaying: Boolean = false,
    onPreviousFrame: () -> Unit = {},
    onPlayPause: () -> Unit = {},
    onNextFrame: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The background comes before the padding, so it fills the whole 60 dp bar, including the 20
    // dp side margins.
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = BACKGROUND_ALPHA))
            .height(ROW_HEIGHT)
            .padding(horizontal = HORIZONTAL_PADDING),
        contentAlignment = Alignment.Center
    ) {
        // SpaceBetween pushes the two 40 dp frame buttons to the padded edges, and play/pause sits
        // midway between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Previous Frame Button (long-press capable)
            RepeatableFrameButton(
                iconRes = R.drawable.ic_backward_frame_fill,
                labelRes = R.string.previous_frame,
                onClick = onPreviousFrame,
                onRepeat = onPreviousFrame
            )

            // Play/Pause Button (center)
            Box(
                modifier = Modifier
                    .size(PLAY_PAUSE_BUTTON_SIZE)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = BUTTON_BACKGROUND_ALPHA))
                    .clickable { onPlayPause() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(PLAY_PAUSE_ICON_SIZE),
                    tint = Color.White
                )
            }

            // Next Frame Button (long-press capable)
            RepeatableFrameButton(
                iconRes = R.drawable.ic_forward_frame_fill,
                labelRes = R.string.next_frame,
                onClick = onNextFrame,
                onRepeat = onNextFrame
            )
        }
    }
}

@Composable
private fun RepeatableFrameButton(
    @DrawableRes iconRes: Int,
    @StringRes labelRes: Int,
    onClick: () -> Unit,
    onRepeat: () -> Unit
) {
    // The repeat job is launched in this scope and cancelled by hand on release; it also ends if
    // the button leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The gesture handler below outlives recompositions, so it calls the latest callbacks.
    val latestOnClick by rememberUpdatedState(onClick)
    val latestOnRepeat by rememberUpdatedState(onRepeat)
    // A short tap fires onClick; holding past the threshold fires onRepeat repeatedly until release.
    val pointerInput: suspend PointerInputScope.() -> Unit = {
        awaitEachGesture {
            // With requireUnconsumed = false, a press starts even if another handler already
            // consumed the down event; consuming it here marks it handled for other pointer
            // handlers.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            var isLongPress = false
            // The gesture block can only suspend on pointer events, so the delay and the repeat
            // loop run in a separate coroutine that waits for the hold threshold.
            val job = coroutineScope.launch {
                delay(LONG_PRESS_THRESHOLD_MS)
                isLongPress = true
                while (true) {
                    latestOnRepeat()
                    delay(REPEAT_INTERVAL_MS)
                }
            }
            // This returns null when the gesture is cancelled, for example when the pointer slides
            // off the button or another handler consumes it, and then no click fires.
            val up = waitForUpOrCancellation()
            job.cancel()
            // If the press is released at 200 ms, the job is cancelled before the threshold,
            // isLongPress stays false and onClick runs once. If it is held for 450 ms, onRepeat
            // runs at about 300 and 400 ms, and no onClick follows.
            if (!isLongPress && up != null) {
                latestOnClick()
            }
            up?.consume()
        }
    }

    Box(
        modifier = Modifier
            .size(NAVIGATION_BUTTON_SIZE)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = BUTTON_BACKGROUND_ALPHA))
            .pointerInput(Unit, pointerInput),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = stringResource(labelRes),
            modifier = Modifier.size(NAVIGATION_ICON_SIZE),
            tint = Color.White
        )
    }
}

/**
 * A press must last 300 ms before repeating starts; after that the step fires about ten times a
 * second.
 */
private const val LONG_PRESS_THRESHOLD_MS = 300L
private const val REPEAT_INTERVAL_MS = 100L
