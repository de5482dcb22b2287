/*
 * A no-argument callback that confirms a rename of one watermark. It passes the context, draft
 * text, editing id, catalog-changed callback and error state to renameWatermark. Keeping these as
 * fields lets a row pass one object wherever a plain () -> Unit is expected.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.remote_camera.videoextraction.watermark.Watermark

internal class WatermarkPickerRenameAction(
    private val watermark: Watermark,
    private val context: Context,
    private val draftState: MutableState<String>,
    private val editingIdState: MutableState<String?>,
    private val onCatalogChanged: () -> Unit,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = renameWatermark(
        context = context,
        draftState = draftState,
        editingIdState = editingIdState,
        onCatalogChanged = onCatalogChanged,
        errorState = errorState,
        watermark = watermark
    )
}
