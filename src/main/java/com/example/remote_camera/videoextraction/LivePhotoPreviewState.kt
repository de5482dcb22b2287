/*
 * Live photo preview timing: window, return position, progress and restoring flag.
 */
package com.example.remote_camera.videoextraction

data class LivePhotoPreviewState(
    val startMs: Long,
    val endMs: Long,
    val returnPositionMs: Long,
    val progress: Float = 0f,
    val restoring: Boolean = false,
)
