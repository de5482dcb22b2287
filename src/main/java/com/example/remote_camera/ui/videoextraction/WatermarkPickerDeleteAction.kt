/*
 * A no-argument callback for one watermark row that first clears the shared open-menu id and then
 * stores this watermark as the one waiting to be deleted, both through the picker's state setters.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState
import com.example.remote_camera.videoextraction.watermark.Watermark

internal class WatermarkPickerDeleteAction(
    private val watermark: Watermark,
    private val openIdState: MutableState<String?>,
    private val deletingState: MutableState<Watermark?>,
) : () -> Unit {
    override fun invoke() {
        setWatermarkPickerOpenId(openIdState, null)
        setWatermarkPickerDeleting(deletingState, watermark)
    }
}
