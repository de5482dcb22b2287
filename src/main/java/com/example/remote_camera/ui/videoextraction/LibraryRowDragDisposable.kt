package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class LibraryRowDragDisposable(
    private val onDragging: (Boolean) -> Unit,
    private val dragging: MutableState<Boolean>,
) : DisposableEffectResult {
    // Ends a drag that was still in progress when the row left composition.
    override fun dispose() {
        // Only reports a stop when a drag was active, so an idle row's disposal calls nothing.
        if (dragging.value) {
            onDragging(false)
        }
    }
}
