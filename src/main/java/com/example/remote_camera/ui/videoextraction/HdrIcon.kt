/*
 * Draws the "HDR" text centred in a box. When the icon is disabled, a canvas the size of the box
 * is laid over the text, and a single rising diagonal line is drawn on it in the full tint.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** HDR toggle icon: the "HDR" mark in [tint]; when off it is faded and struck through. */
@Composable
fun HdrIcon(
    enabled: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // copy sets the alpha outright, replacing any alpha the tint already had, so disabled text
        // is always at 0.4.
        Text("HDR", color = tint.copy(alpha = if (enabled) 1f else 0.4f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        if (!enabled) {
            Canvas(Modifier.matchParentSize()) {
                // The line runs from 25% across and 70% down to 75% across and 30% down. On a 40
                // by 20 box that is (10, 14) to (30, 6), with a 1 px stroke: 5% of the shorter
                // side.
                drawLine(tint, Offset(size.width * 0.25f, size.height * 0.7f), Offset(size.width * 0.75f, size.height * 0.3f),
                    strokeWidth = size.minDimension * 0.05f, cap = StrokeCap.Round)
            }
        }
    }
}
