/*
 * Forwards to the request's own await with sliceMs and returns its capture result.
 */
package com.example.remote_camera.videoextraction

internal suspend fun awaitThumbnailCapture(
    request: TimelineThumbnailFrameTapController.CaptureRequest,
    sliceMs: Long,
): TimelineThumbnailFrameTapController.CaptureResult =
    request.await(sliceMs)
