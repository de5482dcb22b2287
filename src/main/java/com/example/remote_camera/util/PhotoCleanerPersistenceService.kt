/*
 * Saves, restores and clears one pending set of photo-deletion marks, kept as a single JSON string
 * under one SharedPreferences key. saveMarks packs the filter id, marked IDs, total size and index
 * into PhotoCleanerPersistenceData with a timestamp. loadPendingMarks parses that record, rebuilds
 * the filter through parseFilter and returns a PendingMarksResult. On load, a record with no IDs
 * or an unreadable filter id is deleted, while JSON that fails to parse yields null and is left
 * stored. hasPendingMarks only checks that IDs are present, so it can return true for a record
 * that loadPendingMarks then rejects.
 */
package com.example.remote_camera.util

import android.content.Context
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.google.gson.Gson

object PhotoCleanerPersistenceService {
    private const val PREFS_NAME = "photo_cleaner_prefs"
    private const val KEY_PENDING_MARKS = "photo_cleaner_pending_marks"
    private val gson = Gson()

    /**
     * 保存待删除照片标记到 SharedPreferences
     */
    fun saveMarks(
        context: Context,
        filter: PhotoCleanerFilter,
        markedPhotoIds: Set<String>,
        markedTotalSize: Long,
        currentIndex: Int
    ) {
        // The set is stored as a list for JSON, and loading turns it back into a set.
        val persistenceData = PhotoCleanerPersistenceData(
            filterId = filter.id,
            markedPhotoIds = markedPhotoIds.toList(),
            markedTotalSize = markedTotalSize,
            currentIndex = currentIndex,
            timestamp = System.currentTimeMillis()
        )

        val jsonString = gson.toJson(persistenceData)

        // apply() writes asynchronously and reports no failure.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_MARKS, jsonString)
            .apply()
    }

    /**
     * 从 SharedPreferences 加载待删除照片标记
     * @return 解析后的数据，如果没有待删除标记或数据损坏则返回 null
     */
    fun loadPendingMarks(context: Context): PendingMarksResult? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val jsonString = prefs.getString(KEY_PENDING_MARKS, null) ?: return null

        return try {
            val persistenceData = gson.fromJson(jsonString, PhotoCleanerPersistenceData::class.java)

            // 验证数据完整性
            if (persistenceData.markedPhotoIds.isEmpty()) {
                // An empty record is removed so that hasPendingMarks stops reporting it.
                clearMarks(context)
                return null
            }

            // 解析滤镜类型
            val filter = parseFilter(persistenceData.filterId) ?: run {
                // A filter id that parseFilter cannot read is removed for good rather than kept
                // for a later retry.
                clearMarks(context)
                return null
            }

            PendingMarksResult(
                filter = filter,
                markedPhotoIds = persistenceData.markedPhotoIds.toSet(),
                markedTotalSize = persistenceData.markedTotalSize,
                currentIndex = persistenceData.currentIndex
            )
        } catch (_: Exception) {
            // Malformed JSON ends up here, and unlike the two cases above, the stored string is
            // not cleared.
            null
        }
    }

    /**
     * 清除待删除照片标记
     */
    fun clearMarks(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_MARKS)
            .apply()
    }

    /**
     * 检查是否有待删除标记
     */
    fun hasPendingMarks(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val jsonString = prefs.getString(KEY_PENDING_MARKS, null) ?: return false

        return try {
            val persistenceData = gson.fromJson(jsonString, PhotoCleanerPersistenceData::class.java)
            persistenceData.markedPhotoIds.isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Reverses the filter id format: the exact id "photo-cleaner-filter-all" gives All. Otherwise
     * the prefix is stripped and the rest is split on dashes, so "Y-M" gives Month and "Y-M-D"
     * gives Day. A part that is empty or not a number yields null, and so does any other part
     * count. If the prefix is missing, removePrefix leaves the id unchanged.
     */
    private fun parseFilter(filterId: String): PhotoCleanerFilter? {
        if (filterId == "photo-cleaner-filter-all") {
            return PhotoCleanerFilter.All
        }

        val withoutPrefix = filterId.removePrefix("photo-cleaner-filter-")

        val parts = withoutPrefix.split("-")

        return when {
            parts.size == 2 -> {
                try {
                    val year = parts[0].toInt()
                    val month = parts[1].toInt()
                    PhotoCleanerFilter.Month(year, month)
                } catch (_: NumberFormatException) {
                    null
                }
            }
            parts.size == 3 -> {
                try {
                    val year = parts[0].toInt()
                    val month = parts[1].toInt()
                    val day = parts[2].toInt()
                    PhotoCleanerFilter.Day(year, month, day)
                } catch (_: NumberFormatException) {
                    null
                }
            }
            else -> null
        }
    }
}
