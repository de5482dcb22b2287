package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState
import com.example.remote_camera.videoextraction.watermark.Watermark

/**
 * Handles a tap on one watermark row using the shared open-menu id and editing id. If any row's
 * menu is open, the tap only clears that id and returns. Otherwise, onSelect gets this watermark
 * unless some row is being renamed, in which case the tap does nothing.
 */
internal class WatermarkPickerSelectAction(
    private val onSelect: (Watermark) -> Unit,
    private val watermark: Watermark,
    private val openIdState: MutableState<String?>,
    private val editingIdState: MutableState<String?>,
) : () -> Unit {
    // A tap first closes an open menu; selection only happens when nothing is being edited.
    override fun invoke() {
        val menuOpen = watermarkPickerOpenId(openIdState) != null
        if (menuOpen) {
            setWatermarkPickerOpenId(openIdState, null)
            return
        }
        val isEditing = watermarkPickerEditingId(editingIdState) != null
        if (!isEditing) onSelect(watermark)
    }
}
