/*
 * Declares a suspendable contract for exporting either the current frame as a still or a motion
 * photo bounded by a clip range; both return a FrameExportResult, with enhancement defaulting to
 * Off and options to a default ExportStillOptions.
 */
package com.example.remote_camera.videoextraction

import com.example.remote_camera.util.FrameExportResult
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementRequest

interface CurrentFrameStillExporter {
    suspend fun exportCurrentFrame(
        hdrEnabled: Boolean,
        enhancement: LightEnhancementRequest = LightEnhancementRequest.Off,
        options: ExportStillOptions = ExportStillOptions(),
    ): FrameExportResult

    suspend fun exportMotionPhoto(
        hdrEnabled: Boolean,
        clipStartMs: Long,
        clipEndMs: Long,
        enhancement: LightEnhancementRequest = LightEnhancementRequest.Off,
        options: ExportStillOptions = ExportStillOptions(),
    ): FrameExportResult
}
