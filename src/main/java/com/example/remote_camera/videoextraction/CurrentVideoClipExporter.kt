/*
 * Declares a suspendable export of the clip between startMs and endMs to a Uri, reporting progress
 * through a Float callback that does nothing by default.
 */
package com.example.remote_camera.videoextraction

import android.net.Uri
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementRequest

interface CurrentVideoClipExporter {
    suspend fun exportVideoClip(
        startMs: Long,
        endMs: Long,
        hdrEnabled: Boolean,
        enhancement: LightEnhancementRequest = LightEnhancementRequest.Off,
        options: ExportStillOptions = ExportStillOptions(),
        onProgress: (Float) -> Unit = {},
    ): Uri
}
