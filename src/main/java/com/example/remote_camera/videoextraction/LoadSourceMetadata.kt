/*
 * Forwards the Uri to sourceMetadata and returns its result unchanged.
 */
package com.example.remote_camera.videoextraction

import android.net.Uri

internal suspend fun Media3VideoPlayerController.loadSourceMetadata(
    uri: Uri,
): Media3VideoPlayerController.SourceMetadata =
    sourceMetadata(uri)
