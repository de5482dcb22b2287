/*
 * Holds one scrub-preview interval of 33 milliseconds.
 */
package com.example.remote_camera.videoextraction

internal object TimelinePreviewPolicy {
    const val scrubPreviewIntervalMs = 33L
}
