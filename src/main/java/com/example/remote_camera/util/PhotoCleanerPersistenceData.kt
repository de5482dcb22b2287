package com.example.remote_camera.util

/**
 * 持久化数据结构
 */
data class PhotoCleanerPersistenceData(
    val filterId: String,
    val markedPhotoIds: List<String>,
    val markedTotalSize: Long,
    val currentIndex: Int,
    val timestamp: Long
)
