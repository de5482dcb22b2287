package com.example.remote_camera.ui.photocleaner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.ui.photocleaner.components.DayGridItem

/** The expanded month's days, three square DayGridItem cells a row (not lazy: it sits inside a lazy list item). */
@Composable
fun DayGridLayout(
    dayItems: List<PhotoCleanerRangeSummary>,
    onNavigateToCleaner: (PhotoCleanerRangeSummary) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        dayItems.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { day ->
                    Box(modifier = Modifier.weight(1f)) {
                        DayGridItem(daySummary = day, onClick = { onNavigateToCleaner(day) })
                    }
                }
                // Keeps the cells of a short last row the same size as the others.
                repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
