/*
 * Pacer outcome: dispatch a position now, or schedule a retry after delayMs.
 */
package com.example.remote_camera.ui.videoextraction

internal sealed interface ScrubPreviewDecision {
    data class Dispatch(val positionMs: Long) : ScrubPreviewDecision

    data class Schedule(val delayMs: Long) : ScrubPreviewDecision
}
