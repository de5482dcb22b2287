/*
 * Draws a stateless row of thin bars, one per index below count, with the bar at selectedIndex
 * drawn wider and fully opaque.
 */
package com.example.remote_camera.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * If selectedIndex lies outside 0 until count, no bar is highlighted, and a count of zero or less
 * draws an empty row.
 */
@Composable
fun VideoIndicator(
    selectedIndex: Int,
    count: Int,
    modifier: Modifier = Modifier
) {
    // 水平排列指示器，顶部对齐
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // With count 3 and selectedIndex 1, the bars are 8, 24 and 8 dp wide, so the row spans
        // 8+4+24+4+8 = 48 dp.
        repeat(count) { index ->
            val isSelected = index == selectedIndex

            // 单个指示器
            Box(
                modifier = Modifier
                    .width(if (isSelected) 24.dp else 8.dp)
                    .height(4.dp)
                    .background(
                        color = if (isSelected) Color.White else Color.White.copy(alpha = 0.5f),
                    )
            )

            // 添加间距（除了最后一个）
            if (index < count - 1) {
                // Gaps go only between bars, so no trailing space widens the row.
                Spacer(modifier = Modifier.width(4.dp))
            }
        }
    }
}
