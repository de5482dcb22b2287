/*
 * Shows a help video from a URL in a centred dark panel over a dimmed scrim, with a Close button
 * underneath. One ExoPlayer is built per videoUrl and starts playing right away, looping. A
 * listener added in a DisposableEffect writes two state flags. Those flags decide whether the
 * video area shows error text, the player view, or the player view under a spinner. When the
 * effect is disposed, the player is released. Both system back and the button call onClose, and
 * the panel's sizes come from the available constraints through HelpVideoDialogGeometry.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.moremenu.HelpVideoDialogGeometry

@Composable
fun HelpVideoDialog(videoUrl: String, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on videoUrl so a new URL starts over, buffering and with no failure shown. It starts
    // true so the spinner shows before the first state callback arrives.
    val isBuffering = remember(videoUrl) { mutableStateOf(true) }
    val loadFailed = remember(videoUrl) { mutableStateOf(false) }

    // Built and prepared during composition, once per videoUrl. playWhenReady starts playback as
    // soon as enough is buffered, and REPEAT_MODE_ONE loops the single item. The effect below owns
    // its release.
    val exoPlayer = remember(videoUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoUrl))
            repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = true
            prepare()
        }
    }

    // Keyed on the player instance, so a new videoUrl disposes the old effect first. That removes
    // the listener and releases the old player before the listener is attached to the new one.
    // Leaving composition releases the player the same way.
    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Every state other than buffering hides the spinner, including idle and ended.
                isBuffering.value = playbackState == Player.STATE_BUFFERING
                // A later ready state clears a failure flag set earlier.
                if (playbackState == Player.STATE_READY) {
                    loadFailed.value = false
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Switches the video box to error text, so the PlayerView leaves composition. The
                // player itself lives on until the effect is disposed.
                isBuffering.value = false
                loadFailed.value = true
            }
        }
        exoPlayer.addListener(listener)
        onDispose {
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    // While the dialog is composed, system back closes it the same way the button does.
    BackHandler(onBack = onClose)

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val horizontalMargin = 32.dp
        // For example, maxWidth 400dp gives min(320, 400 − 64) = 320dp, and a 360dp-wide screen
        // gives 296dp.
        val maxDialogWidth = min(320.dp, maxWidth - horizontalMargin * 2)
        // Here the computed width only feeds videoHeightDp. The video box below takes its width
        // from fillMaxWidth inside the padded column.
        val videoWidth = HelpVideoDialogGeometry.videoWidthDp(
            dialogWidthDp = maxDialogWidth.value,
        ).dp
        val videoHeight = HelpVideoDialogGeometry.videoHeightDp(
            videoWidthDp = videoWidth.value,
            availableHeightDp = maxHeight.value,
        ).dp
        val scrimInteractionSource = remember { MutableInteractionSource() }
        // Scrim swallows taps so they don't reach the content behind the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.30f))
                .clickable(
                    interactionSource = scrimInteractionSource,
                    indication = null,
                    onClick = {},
                ),
        )
        // Composed after the scrim in the same box, so it sits on top and gets its own taps.
        // shadow comes before clip so the shadow is drawn outside the rounded shape instead of
        // being cut off.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = maxDialogWidth)
                .shadow(
                    elevation = 24.dp,
                    shape = RoundedCornerShape(22.dp),
                )
                .clip(RoundedCornerShape(22.dp))
                .background(Color.Black.copy(alpha = 0.90f))
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The padding sits outside the fixed videoHeight. The clip rounds the corners of
            // whatever fills the box: the video, the spinner overlay or the error text.
            Box(
                modifier = Modifier
                    .padding(top = 24.dp, bottom = 16.dp)
                    .fillMaxWidth()
                    .height(videoHeight)
                    .clip(RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // On failure the text replaces both the player view and the spinner.
                if (loadFailed.value) {
                    Text(
                        text = stringResource(R.string.video_load_failed_check_network),
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                    )
                } else {
                    AndroidView(
                        factory = { viewContext ->
                            PlayerView(viewContext).apply {
                                // No playback controls are shown. FIT scales the video to fit
                                // inside the box without cropping, and the transparent shutter
                                // lets the dark panel show through before the first frame.
                                useController = false
                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                setShutterBackgroundColor(Color.Transparent.toArgb())
                                player = exoPlayer
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        // A new videoUrl builds a new player, which the view takes in place of
                        // the released one.
                        update = { it.player = exoPlayer },
                    )
                    // Drawn after the AndroidView, so it dims the video and shows the progress
                    // ring on top of it.
                    if (isBuffering.value) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = 0.30f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = Color.White)
                        }
                    }
                }
            }
            // clickable comes after clip and background, so the press ripple stays inside the
            // rounded white shape.
            Box(
                modifier = Modifier
                    .padding(bottom = 16.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.close),
                    color = Color.Black,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
