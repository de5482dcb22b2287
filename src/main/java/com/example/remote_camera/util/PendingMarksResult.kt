/*
 * Holds restored cleaner state: the parsed filter, marked photo IDs, their total size and index.
 */
package com.example.remote_camera.util

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter

data class PendingMarksResult(
    val filter: PhotoCleanerFilter,
    val markedPhotoIds: Set<String>,
    val markedTotalSize: Long,
    val currentIndex: Int
)
