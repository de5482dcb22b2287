package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState
import com.example.remote_camera.videoextraction.watermark.Watermark

internal class WatermarkPickerEditAction(
    private val watermark: Watermark,
    private val openIdDelegate: MutableState<String?>,
    private val editingIdDelegate: MutableState<String?>,
    private val draftDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Closes the menu, marks this row as the one being edited, and starts the draft from its
        // current name.
        setWatermarkPickerOpenId(openIdDelegate, null)
        setWatermarkPickerEditingId(editingIdDelegate, watermark.id)
        setWatermarkPickerDraft(draftDelegate, watermark.name)
    }
}
