package com.example.remote_camera.videoextraction

/**
 * Passes a fixed 10_000 timeout to the request's await.
 */
internal suspend fun awaitExactFrame(
    request: FullResolutionFrameTapController.CaptureRequest,
): FullResolutionFrameTapController.CapturedLinearFrame =
    request.await(10_000L)
