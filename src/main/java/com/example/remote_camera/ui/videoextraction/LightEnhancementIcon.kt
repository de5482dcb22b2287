/*
 * Draws a toggle icon on one Canvas: a stroked outer ring whose sweep-gradient colours follow the
 * enabled flag, then a bolt-and-trail glyph inside it. The glyph paths are parsed once and
 * remembered, then drawn under a translate-and-scale transform that maps 24-unit grid coordinates
 * to pixels.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.minDimension
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath

private const val GLYPH_GRID = 24f
private const val GLYPH_FRACTION = 2f / 3f

/**
 * The first and last stops match, so the sweep wraps around the full circle without a colour jump.
 */
private val SpectrumStops =
    listOf(
        Color(0xFFFFB056),
        Color(0xFFDA5BF7),
        Color(0xFF4BD0FF),
        Color(0xFFFFB056),
    )

/**
 * Both sweep stops use this colour, so the disabled ring is one flat, translucent dark tone.
 */
private val RingOff = Color(0xFF111216).copy(alpha = 0.14f)

private const val BOLT_PATH =
    "M7.25 2.15L3.55 8.25H6.35L4.95 12.15L10.55 5.85H7.75L9.35 2.15H7.25Z"
private const val TRAIL_PATH =
    "M4.05 18.9C7.15 18.9 7.95 16.4 9.55 14.95C11.15 13.5 13.2 14.05 14.7 11.15" +
            "C15.85 8.95 17.25 7.25 20.1 7.25"
/**
 * This is the trail path's first move-to point in grid units, so the dot sits on the trail's
 * start.
 */
private val TrailStart = Offset(4.05f, 18.9f)

/**
 * Light enhancement toggle icon. The ring shows the state: a conic spectrum
 * sweep when [enabled], a faint neutral ring otherwise. The bolt and trail
 * mark, drawn in [tint], is laid out on a 24-unit grid scaled to two thirds
 * of the icon and centered.
 */
@Composable
fun LightEnhancementIcon(
    enabled: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    val bolt = remember { PathParser().parsePathString(BOLT_PATH).toPath() }
    val trail = remember { PathParser().parsePathString(TRAIL_PATH).toPath() }
    Canvas(modifier) {
        val strokeW = size.minDimension * 0.055f
        // Subtracting the stroke width keeps the centred stroke inside the bounds: a 48px icon
        // gives a stroke of 2.64 and a radius of 22.68.
        val radius = (size.minDimension - strokeW) / 2f
        drawCircle(
            brush =
                if (enabled) Brush.sweepGradient(SpectrumStops)
                else Brush.sweepGradient(listOf(RingOff, RingOff)),
            radius = radius,
            style = Stroke(width = strokeW),
        )
        val glyphSize = size.minDimension * GLYPH_FRACTION
        val s = glyphSize / GLYPH_GRID
        // For a 48px icon, glyphSize is 32, s is about 1.333 and origin is 8.
        val origin = (size.minDimension - glyphSize) / 2f
        drawContext.canvas.save()
        // Translating first and then scaling maps a grid point x to origin + s * x.
        drawContext.transform.translate(origin, origin)
        drawContext.transform.scale(s, s, Offset.Zero)
        drawPath(bolt, tint)
        // This stroke width is in grid units because it is drawn under the scale transform.
        drawPath(
            trail,
            tint,
            style = Stroke(width = 1.9f),
        )
        drawCircle(tint, radius = 1.15f, center = TrailStart)
        // Restores the state saved before the transform, so later drawing uses unscaled pixels.
        drawContext.canvas.restore()
    }
}
