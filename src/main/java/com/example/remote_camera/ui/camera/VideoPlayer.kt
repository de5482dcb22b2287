/*
 * Wraps a single ExoPlayer in a Compose view. The player is created once and kept across
 * recompositions, while a new asset path loads new media into that same player. Playback loops the
 * one item, is muted and starts as soon as preparation finishes.
 */
package com.example.remote_camera.ui.camera

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.remote_camera.ui.mine.VideoPlayerDisposable

/**
 * Plays an app asset (e.g. "vid/xxx.mp4") looping and muted; a new path replaces the media item
 * of the same player.
 */
@Composable
fun VideoPlayer(
    resourcePath: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            repeatMode = Player.REPEAT_MODE_ONE
            volume = 0f
            playWhenReady = true
        }
    }
    LaunchedEffect(resourcePath) {
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse("asset:///$resourcePath")))
        exoPlayer.prepare()
    }
    // Keyed on the remembered player, which does not change, so the result of
    // VideoPlayerDisposable is disposed only when this composable leaves composition.
    DisposableEffect(exoPlayer) { VideoPlayerDisposable(exoPlayer) }

    AndroidView(
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                // Hides the on-screen controls. RESIZE_MODE_ZOOM fills the view by cropping the
                // video instead of letterboxing it.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                player = exoPlayer
            }
        },
        modifier = modifier
    )
}
