/*
 * A no-argument callback that starts renaming one watermark. It clears the open-menu id, records
 * the watermark's id as the one being edited, and fills the draft text with the watermark's
 * current name.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState
import com.example.remote_camera.videoextraction.watermark.Watermark

internal class WatermarkPickerEditAction(
    private val watermark: Watermark,
    private val openIdState: MutableState<String?>,
    private val editingIdState: MutableState<String?>,
    private val draftState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setWatermarkPickerOpenId(openIdState, null)
        setWatermarkPickerEditingId(editingIdState, watermark.id)
        setWatermarkPickerDraft(draftState, watermark.name)
    }
}
