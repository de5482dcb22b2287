/*
 * Draws a rule-of-thirds grid on a Canvas whose size comes from the caller's modifier.
 */
package com.example.remote_camera.ui.filllight.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Rule-of-thirds grid: two vertical and two horizontal lines over the preview.
 */
@Composable
fun GridOverlay(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val color = Color.White.copy(alpha = 0.6f)
        // i = 1 and 2 place the lines at one and two thirds. For example, a canvas 300 px wide
        // gets vertical lines at x = 100 and x = 200.
        for (i in 1..2) {
            val x = size.width * i / 3
            val y = size.height * i / 3
            drawLine(color, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
            drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
        }
    }
}
