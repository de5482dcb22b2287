package com.example.remote_camera.feature.photocleaner.model

/**
 * 月份/日期范围摘要
 */
data class PhotoCleanerRangeSummary(
    val id: String,
    val filter: PhotoCleanerFilter,
    val assetCount: Int,
    val representativeAsset: PhotoItem?,
    val latestDate: Long
)
