/*
 * Models the cleaner's three filter choices (all photos, one calendar month or one day) and turns
 * each into a display title, a string id and a millisecond range in the default time zone. All has
 * no range, so getDateRange returns null for it.
 */
package com.example.remote_camera.feature.photocleaner.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 筛选类型
 */
sealed class PhotoCleanerFilter {
    object All : PhotoCleanerFilter()
    /**
     * month is 1-based here; every Calendar call below subtracts one because Calendar months start
     * at zero.
     */
    data class Month(val year: Int, val month: Int) : PhotoCleanerFilter()
    data class Day(val year: Int, val month: Int, val day: Int) : PhotoCleanerFilter()

    /**
     * 获取筛选显示名称
     */
    fun getLocalizedTitle(): String {
        return when (this) {
            is All -> "所有照片"
            is Month -> {
                val calendar = Calendar.getInstance().apply { set(year, month - 1, 1) }
                SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(calendar.time)
            }
            is Day -> {
                val calendar = Calendar.getInstance().apply { set(year, month - 1, day) }
                SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(calendar.time)
            }
        }
    }

    /**
     * 获取筛选日期范围
     */
    fun getDateRange(): Pair<Long, Long>? {
        // clear() zeroes hour, minute, second and millisecond, which set(year, month, day) leaves
        // untouched, so start falls exactly at local midnight.
        val calendar = Calendar.getInstance().apply { clear() }
        return when (this) {
            is All -> null
            is Month -> {
                calendar.set(year, month - 1, 1)
                val start = calendar.timeInMillis
                // end is the exclusive start of the next month; add carries into the year, so
                // Month(2023, 12) spans 1 Dec 2023 up to 1 Jan 2024.
                calendar.add(Calendar.MONTH, 1)
                val end = calendar.timeInMillis
                Pair(start, end)
            }
            is Day -> {
                calendar.set(year, month - 1, day)
                val start = calendar.timeInMillis
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                val end = calendar.timeInMillis
                Pair(start, end)
            }
        }
    }

    /**
     * 获取筛选的唯一标识
     */
    val id: String
        get() = when (this) {
            is All -> "photo-cleaner-filter-all"
            is Month -> "photo-cleaner-filter-$year-$month"
            is Day -> "photo-cleaner-filter-$year-$month-$day"
        }
}
