/*
 * Per-track data the selection policy ranks; -1 marks unknown dimensions.
 */
package com.example.remote_camera.videoextraction

data class PlatformVideoTrackCandidate(
    val index: Int,
    val mimeType: String?,
    val width: Int,
    val height: Int,
)
