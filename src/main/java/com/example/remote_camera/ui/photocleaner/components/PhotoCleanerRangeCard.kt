/*
 * Draws one selectable range row with a cover thumbnail, the filter's title and its photo count,
 * plus an expand control for months only. A tap anywhere on the row calls onClick, and the icon
 * calls onToggleExpansion. isExpanded only picks the icon; the caller owns the expanded state and
 * any day list shown below the card.
 */
package com.example.remote_camera.ui.photocleaner.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

/**
 * One range to clean: cover photo, title and photo count. A month card also expands to its days.
 */
@Composable
fun PhotoCleanerRangeCard(
    summary: PhotoCleanerRangeSummary,
    style: HighlightStyle,
    isMonth: Boolean,
    isExpanded: Boolean,
    onToggleExpansion: () -> Unit,
    onClick: () -> Unit
) {
    // Only the All style gets the pink accent, which colours the title and, faded, the border;
    // every other style is white.
    val accent = if (style == HighlightStyle.All) Color(0xFFFFC0CB) else Color.White
    val shape = RoundedCornerShape(16.dp)
    // clickable comes before padding, so taps anywhere in the row, padding included, call onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, accent.copy(alpha = 0.3f), shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.15f))
        ) {
            // Without a representative asset the box stays an empty translucent square of the same
            // size.
            summary.representativeAsset?.let { asset ->
                AsyncImage(
                    model = asset.uri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                text = summary.filter.getLocalizedTitle(),
                color = accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The count appears as a bare number with no unit text.
            Text(
                text = summary.assetCount.toString(),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp
            )
        }
        if (isMonth) {
            // The test tag includes the summary id, so each month's toggle can be found on its
            // own. The icon button takes its own tap, so toggling does not also start cleaning
            // through the row's click.
            IconButton(onClick = onToggleExpansion, modifier = Modifier.testTag("expand_${summary.id}")) {
                Icon(
                    imageVector = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null,
                    tint = Color.White
                )
            }
        }
    }
}
