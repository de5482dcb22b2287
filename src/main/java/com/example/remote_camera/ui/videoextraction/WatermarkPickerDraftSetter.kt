/*
 * Wraps the draft text state as a (String) -> Unit callback that passes each new value to
 * setWatermarkPickerDraft.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState

internal class WatermarkPickerDraftSetter(
    private val draftState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) = setWatermarkPickerDraft(draftState, it)
}
