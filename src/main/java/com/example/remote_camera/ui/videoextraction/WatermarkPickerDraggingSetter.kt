/*
 * Wraps the dragging flag state as a (Boolean) -> Unit callback that passes each value to
 * setWatermarkPickerDragging.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState

internal class WatermarkPickerDraggingSetter(
    private val draggingState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = setWatermarkPickerDragging(draggingState, it)
}
