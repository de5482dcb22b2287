/*
 * Suspends until the given job completes, however it ends, without rethrowing its failure.
 */
package com.example.remote_camera.videoextraction

import kotlinx.coroutines.Job

internal suspend fun awaitDenseFillStopped(job: Job) {
    job.join()
}
