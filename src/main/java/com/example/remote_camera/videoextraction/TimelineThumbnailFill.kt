package com.example.remote_camera.videoextraction

/**
 * Progress of one filmstrip fill for [times]: its anchors, what was captured, and the refill
 * attempts made so far.
 */
internal class TimelineThumbnailFill(val times: List<Long>) {
    val anchors: List<Int> = TimelineThumbnailBootstrap.anchorIndices(times.size)
    val progress = TimelineThumbnailCaptureProgress()
    var attempt = 0
    var lastOutcome: TimelineThumbnailBootstrap.AttemptOutcome? = null
}
