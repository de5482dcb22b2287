/*
 * Builds the item content for a lazy list of month summaries: the returned lambda draws one month
 * card per index and, while that month is expanded, either a spinner or a grid of its days.
 * Expansion is a set of month ids and the loaded day lists are a map keyed by month id. Both are
 * MutableState objects owned by the caller and shared by every item. Loading is started from
 * composition the first time an expanded month has no map entry.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.ui.photocleaner.components.HighlightStyle
import com.example.remote_camera.ui.photocleaner.components.PhotoCleanerRangeCard
import com.example.remote_camera.viewmodel.PhotoCleanerRangeSelectionViewModel

@Composable
fun PhotoCleanerRangeItemContent(
    items: List<PhotoCleanerRangeSummary>,
    expandedMonths: MutableState<Set<String>>,
    handleNavigateToCleaner: (PhotoCleanerFilter) -> Unit,
    viewModel: PhotoCleanerRangeSelectionViewModel,
    daySummaries: MutableState<Map<String, List<PhotoCleanerRangeSummary>>>
): @Composable LazyItemScope.(Int) -> Unit {
    // The index comes from the lazy list, so the caller's item count must not exceed items.size or
    // items[index] throws.
    return { index ->
        val summary = items[index]
        val isExpanded = expandedMonths.value.contains(summary.id)
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // The toggle action is remembered with isExpanded as a key, so after each toggle it is
            // rebuilt with the current flag rather than the stale one.
            PhotoCleanerRangeCard(
                summary = summary,
                style = HighlightStyle.Month,
                isMonth = true,
                isExpanded = isExpanded,
                onToggleExpansion = remember(isExpanded, summary) { ToggleMonthExpansion(isExpanded, summary, expandedMonths) },
                onClick = remember(handleNavigateToCleaner, summary) { NavigateToCleanerAction(handleNavigateToCleaner, summary) }
            )

            if (isExpanded) {
                val daySummariesList = daySummaries.value[summary.id]
                // Only a missing map entry counts as "not loaded"; an empty list is non-null and
                // goes to the grid instead of the spinner.
                if (daySummariesList == null) {
                    // 显示加载状态
                    // 使用 LaunchedEffect 启动异步加载
                    LaunchedEffect(summary.id) {
                        // Keyed on summary.id, so the load starts once while this branch stays
                        // composed; collapsing and re-expanding before an entry appears starts it
                        // again.
                        LoadDaySummaries(viewModel, summary, daySummaries).load()
                    }
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                    }
                } else {
                    // The day action is keyed only on the handler because, unlike the month
                    // action, it captures no summary.
                    DayGridLayout(
                        dayItems = daySummariesList,
                        onNavigateToCleaner = remember(handleNavigateToCleaner) { DaySummaryNavigation(handleNavigateToCleaner) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                    )
                }
            }
        }
    }
}
