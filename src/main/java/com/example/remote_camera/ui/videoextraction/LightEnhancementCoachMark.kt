/*
 * Draws a full-screen coach mark that dims everything except a circle around a button, rings that
 * circle with a colour sweep, and shows a message card below it. The caller gives the button
 * centre in pixels within this overlay, and the cutout, ring and card are all placed from that one
 * point. The layers draw in order: dimming with the hole, then the ring, then the card on top.
 * Tapping the dim area dismisses, tapping the card opens the panel, and the card's dismiss text
 * dismisses.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R

/**
 * The first and last colours match so the sweep gradient shows no seam where it wraps from 360
 * degrees back to 0.
 */
private val RingColours = listOf(
    Color(0xFFFF2D55), Color(0xFFFF9F0A), Color(0xFFFFD60A),
    Color(0xFF64D2FF), Color(0xFF0A84FF), Color(0xFFFF2D55)
)

@Composable
fun LightEnhancementCoachMark(
    buttonCenter: Offset,
    onOpenPanel: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // A 24dp radius makes a 48dp hole, the same as the ring's outer diameter below, so the ring
    // sits on the hole's edge.
    val cutoutRadius = with(density) { 24.dp.toPx() }
    // The clickable has no indication, so taps on the dimmed area dismiss the overlay without a
    // ripple.
    Box(
        modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onDismiss() }
    ) {
        // Dim the screen and punch a transparent hole around the button. The offscreen layer keeps
        // the clear to the dimming, so the button shows through the hole.
        Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
            drawRect(Color.Black.copy(alpha = 0.68f))
            // BlendMode.Clear zeroes the pixels under the circle whatever its colour, so
            // Color.Transparent here has no effect on the result.
            drawCircle(
                color = Color.Transparent,
                radius = cutoutRadius,
                center = buttonCenter,
                blendMode = BlendMode.Clear
            )
        }
        Canvas(Modifier.fillMaxSize()) {
            val diameter = with(density) { 48.dp.toPx() }
            val stroke = with(density) { 3.dp.toPx() }
            // The stroke is centred on the radius, so shrinking it by half the stroke puts the
            // outer edge at 24dp. At density 2 that is a 96px diameter and a 6px stroke, giving a
            // radius of 45px and an outer edge at 48px, the cutout radius.
            drawCircle(
                brush = Brush.sweepGradient(RingColours, center = buttonCenter),
                radius = diameter / 2 - stroke / 2,
                center = buttonCenter,
                style = Stroke(stroke)
            )
        }
        // The card is composed last, so it draws above both canvases and gets taps before the
        // full-screen dismiss handler.
        CoachCard(buttonCenter, onOpenPanel, onDismiss)
    }
}

@Composable
private fun BoxScope.CoachCard(
    buttonCenter: Offset,
    onOpenPanel: () -> Unit,
    onDismiss: () -> Unit
) {
    val density = LocalDensity.current
    Column(
        Modifier
            .align(Alignment.TopCenter)
            .offset(y = with(density) { buttonCenter.y.toDp() } + 48.dp)
            .width(280.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFFFAFAFA).copy(alpha = 0.9f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onOpenPanel() }
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            stringResource(R.string.light_enhancement_coach_message),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = Color.Black
        )
        // This inner clickable takes the tap before the card's own handler, so this text dismisses
        // instead of opening the panel.
        Text(
            stringResource(R.string.light_enhancement_coach_dismiss),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onDismiss() },
            textAlign = TextAlign.End,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF0A84FF)
        )
    }
}
