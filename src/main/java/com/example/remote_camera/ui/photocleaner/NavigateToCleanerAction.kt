/*
 * A no-argument action bound to one summary that passes that summary's filter to the
 * cleaner-navigation handler.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

internal class NavigateToCleanerAction(
    private val handleNavigateToCleaner: (PhotoCleanerFilter) -> Unit,
    private val summary: PhotoCleanerRangeSummary
) : () -> Unit {

    /**
     * The summary is fixed when the action is built.
     */
    override fun invoke() {
        handleNavigateToCleaner(summary.filter)
    }
}
