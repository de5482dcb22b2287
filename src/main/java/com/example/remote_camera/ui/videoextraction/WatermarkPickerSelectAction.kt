package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState
import com.example.remote_camera.videoextraction.watermark.Watermark

internal class WatermarkPickerSelectAction(
    private val onSelect: (Watermark) -> Unit,
    private val watermark: Watermark,
    private val openIdDelegate: MutableState<String?>,
    private val editingIdDelegate: MutableState<String?>,
) : () -> Unit {
    // A tap first closes an open menu; selection only happens when nothing is being edited.
    override fun invoke() {
        val menuOpen = watermarkPickerOpenId(openIdDelegate) != null
        if (menuOpen) {
            setWatermarkPickerOpenId(openIdDelegate, null)
            // Returning here means the tap that dismisses a menu never also selects the row.
            return
        }
        val isEditing = watermarkPickerEditingId(editingIdDelegate) != null
        // While any row is being renamed, taps select nothing.
        if (!isEditing) onSelect(watermark)
    }
}
