/*
 * Builds the range choices for the photo cleaner from device image metadata: one summary covering
 * every image, one per calendar month and, on demand, one per day of a chosen month. loadSummaries
 * fetches all metadata once, publishes the all-images and month summaries through read-only state
 * flows, and sets isLoading to true before the work and back to false after it. loadDaySummaries
 * takes a month summary, queries only that month's images, and keeps the resulting day list in a
 * map owned by the view model, keyed by year and month.
 */
package com.example.remote_camera.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.util.MediaStoreRepository
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PhotoCleanerRangeSelectionViewModel(application: Application) :
    AndroidViewModel(application) {
    private val repository = MediaStoreRepository(application)

    private val _allSummary = MutableStateFlow<PhotoCleanerRangeSummary?>(null)
    val allSummary: StateFlow<PhotoCleanerRangeSummary?> = _allSummary.asStateFlow()

    private val _monthSummaries = MutableStateFlow<List<PhotoCleanerRangeSummary>>(emptyList())
    val monthSummaries: StateFlow<List<PhotoCleanerRangeSummary>> = _monthSummaries.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Cache for day summaries
    private val daySummariesCache = mutableMapOf<String, List<PhotoCleanerRangeSummary>>()

    fun loadSummaries() {
        viewModelScope.launch {
            _isLoading.value = true
            val all = repository.getAllImageMetadata()
            
            // With no images, the else branch still publishes an all summary with a zero count, no
            // cover and the current time, and clears the month list.
            if (all.isNotEmpty()) {
                // The first element the repository returns serves as cover and date for the whole
                // range; nothing is sorted here.
                val latest = all.first()
                _allSummary.value = PhotoCleanerRangeSummary(
                    id = "all",
                    filter = PhotoCleanerFilter.All,
                    assetCount = all.size,
                    representativeAsset = latest,
                    latestDate = latest.dateAdded
                )

                // Calendar uses the device's default time zone, so each photo lands in its local
                // month; for example, a photo added on 3 March 2024 gets the key "2024-3".
                val grouped = all.groupBy { photo ->
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = photo.dateAdded
                    val year = cal.get(Calendar.YEAR)
                    val month = cal.get(Calendar.MONTH) + 1 // 1-indexed for our filter
                    "$year-$month"
                }

                // The key is split back on the dash into year and month, so it must hold exactly
                // two integers. Each group's first photo gives the cover and date, and months are
                // then ordered newest first by that date.
                _monthSummaries.value = grouped.map { (key, photos) ->
                    val parts = key.split("-")
                    val year = parts[0].toInt()
                    val month = parts[1].toInt()
                    val cover = photos.first()
                    PhotoCleanerRangeSummary(
                        id = key,
                        filter = PhotoCleanerFilter.Month(year, month),
                        assetCount = photos.size,
                        representativeAsset = cover,
                        latestDate = cover.dateAdded
                    )
                }.sortedByDescending { it.latestDate }
            } else {
                _allSummary.value = PhotoCleanerRangeSummary("all", PhotoCleanerFilter.All, 0, null, System.currentTimeMillis())
                _monthSummaries.value = emptyList()
            }
            _isLoading.value = false
        }
    }

    suspend fun loadDaySummaries(monthSummary: PhotoCleanerRangeSummary): List<PhotoCleanerRangeSummary> {
        // Any filter other than a month returns an empty list and leaves the cache untouched.
        val filter = monthSummary.filter as? PhotoCleanerFilter.Month ?: return emptyList()
        val cacheKey = "${filter.year}-${filter.month}"
        
        // getOrPut is inline, so the suspend repository call can run inside it. Each month is
        // fetched once and later calls reuse the stored list; for example, key "2024-3" holds days
        // with ids such as "2024-3-15".
        return daySummariesCache.getOrPut(cacheKey) {
            val photos = repository.getImages(filter)
            photos.groupBy { photo ->
                val cal = Calendar.getInstance()
                cal.timeInMillis = photo.dateAdded
                cal.get(Calendar.DAY_OF_MONTH)
            }.map { (day, photosInDay) ->
                PhotoCleanerRangeSummary(
                    id = "$cacheKey-$day",
                    filter = PhotoCleanerFilter.Day(filter.year, filter.month, day),
                    assetCount = photosInDay.size,
                    representativeAsset = photosInDay.first(),
                    latestDate = photosInDay.first().dateAdded
                )
            }.sortedByDescending { it.latestDate }
        }
    }
}
