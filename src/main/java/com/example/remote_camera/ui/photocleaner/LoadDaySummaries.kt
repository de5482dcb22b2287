/*
 * Loads the day summaries for one range summary through the view model and stores them in shared
 * state keyed by that summary's id.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.runtime.MutableState
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.viewmodel.PhotoCleanerRangeSelectionViewModel

internal class LoadDaySummaries(
    private val viewModel: PhotoCleanerRangeSelectionViewModel,
    private val summary: PhotoCleanerRangeSummary,
    private val daySummaries: MutableState<Map<String, List<PhotoCleanerRangeSummary>>>
) {
    suspend fun load() {
        // Read the current map only after loading, so updates made meanwhile are kept
        val list = viewModel.loadDaySummaries(summary)
        // Adding the pair builds a new map and replaces any earlier entry for the same id.
        daySummaries.value = daySummaries.value + (summary.id to list)
    }
}
