package com.example.remote_camera.videoextraction

import android.net.Uri
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Reads [source]'s sample times within [window]; the reader's callback checks the
 *  calling coroutine for cancellation.
 */
internal suspend fun readSourceSamples(
    controller: Media3VideoPlayerController,
    source: Uri,
    window: VideoExportTimestampWindow,
): SourceVideoSampleTimes.Samples {
    // The reader's callback is not suspending, so the caller's context is captured here for it.
    val context = currentCoroutineContext()
    return SourceVideoSampleTimes.read(
        controller.appContext,
        source,
        window,
        { context.ensureActive() },
    )
}
