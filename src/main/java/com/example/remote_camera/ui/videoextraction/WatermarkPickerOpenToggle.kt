/*
 * Maps a row menu's expanded flag onto the shared open id. True stores this watermark's id and
 * false clears it, so one state value serves every row.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState
import com.example.remote_camera.videoextraction.watermark.Watermark

internal class WatermarkPickerOpenToggle(
    private val watermark: Watermark,
    private val openIdState: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) =
        setWatermarkPickerOpenId(openIdState, if (it) watermark.id else null)
}
