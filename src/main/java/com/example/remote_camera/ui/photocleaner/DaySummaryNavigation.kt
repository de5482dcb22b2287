/*
 * Forwards the filter of a given day summary to the cleaner-navigation handler.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

internal class DaySummaryNavigation(
    private val handleNavigateToCleaner: (PhotoCleanerFilter) -> Unit
) : (PhotoCleanerRangeSummary) -> Unit {

    /**
     * Only the summary's filter reaches the handler; every other field is dropped.
     */
    override fun invoke(daySummary: PhotoCleanerRangeSummary) {
        handleNavigateToCleaner(daySummary.filter)
    }
}
