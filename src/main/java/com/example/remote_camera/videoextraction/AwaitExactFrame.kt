package com.example.remote_camera.videoextraction

/**
 * Passes the fixed exact-frame timeout (10 s) to the request's await.
 */
internal suspend fun awaitExactFrame(
    request: FullResolutionFrameTapController.CaptureRequest,
): FullResolutionFrameTapController.CapturedLinearFrame =
    request.await(Media3VideoPlayerController.EXACT_FRAME_TIMEOUT_MS)
