/*
 * One photo or video entry, addressed by uri, with its added time and size.
 */
package com.example.remote_camera.feature.photocleaner.model

import android.net.Uri

data class PhotoItem(
    val id: Long,
    val uri: Uri,
    val dateAdded: Long,
    val size: Long,
    val isVideo: Boolean = false
)
