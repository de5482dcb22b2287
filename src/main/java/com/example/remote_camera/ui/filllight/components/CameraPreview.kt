/*
 * Links a TextureView's surface lifecycle to CameraManager. The listener publishes the
 * SurfaceTexture into Compose state when the surface appears and clears it when the surface is
 * destroyed. An effect keyed on that state and on the lens choice then starts the preview, so the
 * preview starts only once a surface exists.
 */
package com.example.remote_camera.ui.filllight.components

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.example.remote_camera.util.CameraManager

/**
 * Live camera preview in a TextureView; the lens is bound again whenever [isFrontCamera] changes.
 */
@Composable
fun CameraPreview(
    cameraManager: CameraManager,
    isFrontCamera: Boolean,
    modifier: Modifier = Modifier
) {
    // This is Compose state, so setting it from the view callback restarts the effect below.
    var texture by remember { mutableStateOf<SurfaceTexture?>(null) }
    AndroidView(
        factory = { context ->
            TextureView(context).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        texture = surface
                    }

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

                    // Clears the state first, so the effect sees null and does not start the
                    // preview again. Returning true lets the TextureView release the surface
                    // itself.
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        texture = null
                        cameraManager.stopPreview()
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
                }
            }
        },
        modifier = modifier
    )
    // Runs again when the surface or the lens changes. Each run calls startPreview on the current
    // texture, and a null texture skips the call.
    LaunchedEffect(texture, isFrontCamera) {
        texture?.let { cameraManager.startPreview(it, isFrontCamera) }
    }
}
