/*
 * Rebuilds timeline thumbnails for the given times by running a refill with fresh fill state and
 * no profile, timed from elapsed realtime. It then schedules the dense fill for the same
 * generation.
 */
package com.example.remote_camera.videoextraction

import android.os.SystemClock

internal suspend fun Media3VideoPlayerController.refillTimelineThumbnails(
    times: List<Long>,
    maxDimension: Int,
    thumbnailGeneration: Long,
) {
    val state = TimelineThumbnailFill(times)
    runTimelineThumbnailRefill(
        times = times,
        maxDimension = maxDimension,
        thumbnailGeneration = thumbnailGeneration,
        state = state,
        profile = null,
        profileStartedAtMs = SystemClock.elapsedRealtime(),
    )
    scheduleTimelineDenseFill(times, maxDimension, thumbnailGeneration)
}
