/*
 * Draws small top-bar icons on a Compose Canvas. Each glyph divides the canvas width by a fixed
 * virtual width to get a unit, so its coordinates scale with the modifier's size. Straight strokes
 * go through strokedPolyline with round caps.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Each glyph's coordinates are written against its own virtual width here.
 */
private const val BACK_VIEW_WIDTH = 12f
private const val ARROW_VIEW_WIDTH = 18f
private const val DOTS_VIEW_WIDTH = 20f
private const val CHEVRON_VIEW_WIDTH = 11f

/** Compact left-pointing back chevron glyph. */
@Composable
internal fun BackChevronGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // A 24 px wide canvas gives a unit of 2, so (9.4, 1.6) is drawn at (18.8, 3.2); y uses the
        // same unit and reaches 17.4, so this glyph is taller than it is wide.
        val unit = size.width / BACK_VIEW_WIDTH
        strokedPolyline(
            color = color,
            points = listOf(Offset(9.4f, 1.6f), Offset(2.0f, 9.5f), Offset(9.4f, 17.4f)),
            unit = unit,
            strokeWidth = unit * 2.4f,
        )
    }
}

/** Compact three-dot overflow glyph. */
@Composable
internal fun MoreDotsGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val unit = size.width / DOTS_VIEW_WIDTH
        // Three dots of radius 2.2 units sit on one row at y = 3 units.
        listOf(2.6f, 10.0f, 17.4f).forEach { x ->
            drawCircle(color, radius = unit * 2.2f, center = Offset(x * unit, 3f * unit))
        }
    }
}

/** Compact downward-pointing chevron glyph. */
@Composable
internal fun ChevronDownGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val unit = size.width / CHEVRON_VIEW_WIDTH
        strokedPolyline(
            color = color,
            points = listOf(Offset(1.2f, 1.3f), Offset(5.5f, 5.6f), Offset(9.8f, 1.3f)),
            unit = unit,
            strokeWidth = unit * 1.9f,
        )
    }
}

internal fun DrawScope.strokedPolyline(
    color: Color,
    points: List<Offset>,
    unit: Float,
    strokeWidth: Float,
) {
    // One segment is drawn per neighbouring pair, so fewer than two points draws nothing; points
    // are scaled by unit, but strokeWidth is used as given in pixels.
    points.zipWithNext { start, end ->
        drawLine(
            color = color,
            start = Offset(start.x * unit, start.y * unit),
            end = Offset(end.x * unit, end.y * unit),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}

/** Arrow pointing at a vertical line; the line sits on the right, or on the left when flipped. */
@Composable
internal fun ArrowToLineGlyph(
    color: Color,
    flipped: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        val unit = size.width / ARROW_VIEW_WIDTH
        // Unflipped, x is mirrored across the width, so 1.5 becomes 16.5 and the bar lands on the
        // right.
        fun horizontal(x: Float): Float = if (flipped) x else ARROW_VIEW_WIDTH - x
        val stroke = unit * 1.9f
        drawLine(
            color = color,
            start = Offset(horizontal(1.5f) * unit, 1.6f * unit),
            end = Offset(horizontal(1.5f) * unit, 14.4f * unit),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The shaft ends at 5.4, the same point as the head's tip, so the arrow points into the
        // bar.
        strokedPolyline(
            color = color,
            points = listOf(Offset(horizontal(17.0f), 8.0f), Offset(horizontal(5.4f), 8.0f)),
            unit = unit,
            strokeWidth = stroke,
        )
        strokedPolyline(
            color = color,
            points = listOf(
                Offset(horizontal(9.6f), 3.8f),
                Offset(horizontal(5.4f), 8.0f),
                Offset(horizontal(9.6f), 12.2f),
            ),
            unit = unit,
            strokeWidth = stroke,
        )
    }
}
