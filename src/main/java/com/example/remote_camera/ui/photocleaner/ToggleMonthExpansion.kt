/*
 * Adds or removes one month's id in the shared set of expanded months.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.runtime.MutableState
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

internal class ToggleMonthExpansion(
    private val isExpanded: Boolean,
    private val summary: PhotoCleanerRangeSummary,
    private val expandedMonths: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        // The direction comes from the isExpanded value captured at construction, not from what
        // the set holds now.
        if (isExpanded) {
            expandedMonths.value -= summary.id
        } else {
            expandedMonths.value += summary.id
        }
    }
}
