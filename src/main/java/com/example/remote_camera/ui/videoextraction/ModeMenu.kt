/*
 * Shows a full-screen overlay made of a transparent backdrop that dismisses on tap and a rounded
 * panel with one row per ExtractionMode, each row holding a localized label and a small vector
 * glyph drawn on a Canvas. ModeMenu keeps no state of its own: a row tap reports the mode through
 * onModeSelected and then asks the caller to close through onDismiss. The glyph functions draw on
 * a unit grid 20 or 21 units wide and derive a scale factor from the canvas width, so the shapes
 * keep their proportions at each row's fixed dp size.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.moremenu.ModeMenuGeometry

// ── colors ──
val MenuBackground = Color(0xFFFAFAFA)
val MenuSeparator = Color(0x333C3C43)
// ── composable ─────────────────────────────────────────────────────────────

/**
 * The mode menu: a rounded panel listing the extraction modes, each with
 * its glyph. Selecting a row commits the mode and closes the menu; tapping
 * outside the panel dismisses without committing.
 */
@Composable
fun ModeMenu(
    selectedMode: ExtractionMode,
    onModeSelected: (ExtractionMode) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The backdrop is declared before the panel, so the panel draws on top and takes taps inside
    // its bounds, and only taps outside it reach the backdrop.
    Box(modifier = modifier.fillMaxSize()) {
        // Backdrop: transparent scrim that catches taps to dismiss.
        val dismissInteraction = remember { MutableInteractionSource() }
        // Keyed on onDismiss, so a new lambda from the caller replaces the cached wrapper instead
        // of a stale one being called.
        val onDismissCb = remember(onDismiss) { { onDismiss() } }
        // indication = null suppresses the ripple, so the transparent backdrop stays invisible
        // when tapped.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = dismissInteraction,
                    indication = null,
                    onClick = onDismissCb,
                ),
        )

        // Menu panel.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = ModeMenuGeometry.PANEL_TOP_DP.dp)
                .width(250.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MenuBackground.copy(alpha = 0.97f)),
        ) {
            // Rows follow the enum's declaration order, so a new entry gets a row automatically
            // but also needs a label case and a glyph case below.
            ExtractionMode.entries.forEachIndexed { index, menuMode ->
                // 0.5dp separator between rows: light gray with alpha.
                if (index > 0) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(MenuSeparator),
                    )
                }
                ModeRow(
                    label = stringResource(
                        when (menuMode) {
                            // This when is used as an expression, so it must cover every
                            // ExtractionMode entry or the code does not compile.
                            ExtractionMode.STATIC_IMAGE -> R.string.mode_static_image
                            ExtractionMode.LIVE_PHOTO -> R.string.mode_live_photo
                            ExtractionMode.VIDEO -> R.string.mode_video
                        },
                    ),
                    mode = menuMode,
                    selected = menuMode == selectedMode,
                    onClick = remember(menuMode, onModeSelected, onDismiss) {
                        {
                            // The selection is reported before onDismiss, so the caller gets the
                            // new mode before it closes the menu.
                            onModeSelected(menuMode)
                            onDismiss()
                        }
                    },
                )
            }
        }
    }
}

/**
 * Puts the label on the left and the mode's glyph at the right edge, pushed there by a weighted
 * spacer, and makes the whole row one click target.
 */
@Composable
private fun ModeRow(
    label: String,
    mode: ExtractionMode,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Each row is a fixed 44dp high, and clickable comes before padding, so the full row width,
    // including the 16dp inset, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = Color(0xFF000000),
            fontSize = 17.sp,
        )
        // Dynamic spacing: push icon to right edge
        Box(modifier = Modifier.weight(1f))
        // Each glyph has its own canvas size, and each draw function scales from the canvas width,
        // so the height only has to leave room for the scaled shape.
        when (mode) {
            ExtractionMode.STATIC_IMAGE -> Canvas(modifier = Modifier.size(19.dp, 16.dp)) {
                drawStaticGlyph()
            }
            ExtractionMode.LIVE_PHOTO -> Canvas(modifier = Modifier.size(19.dp)) {
                drawLiveGlyph()
            }
            ExtractionMode.VIDEO -> Canvas(modifier = Modifier.size(20.dp, 14.dp)) {
                drawVideoGlyph()
            }
        }
    }
}

// ── Glyphs (local paths, scaled from a unit grid by the canvas width) ──

/** Static Image: landscape rect + small circle + mountain polyline. */
private fun DrawScope.drawStaticGlyph() {
    // Scale factor for the 20-unit grid: at 19dp wide, s = 0.95dp, so the frame from y 1.5 to 15.5
    // spans about 1.4dp to 14.7dp, inside the 16dp canvas height.
    val s = size.width / 20f
    // The stroke width is scaled as well, so the line weight grows with the glyph; the same width
    // is reused for the circle and passed unchanged to polyline, which expects pixels.
    val stroke = Stroke(width = 1.5f * s)
    // Landscape rectangle: rx=3, 18×14
    drawRoundRect(
        color = Color(0xFF000000),
        topLeft = Offset(1f * s, 1.5f * s),
        size = Size(18f * s, 14f * s),
        cornerRadius = CornerRadius(3f * s),
        style = stroke,
    )
    // Sun/dot: cx=6.2, cy=6, r=1.6
    drawCircle(
        color = Color(0xFF000000),
        radius = 1.6f * s,
        center = Offset(6.2f * s, 6f * s),
        style = stroke,
    )
    // Mountain polyline
    polyline(
        listOf(
            Offset(2f, 13.5f), Offset(7.5f, 8.6f), Offset(11.5f, 12f),
            Offset(14.5f, 9.6f), Offset(18f, 12.6f),
        ),
        s,
        stroke.width,
    )
}

/** Live Photo: solid center ring + two dashed outer rings. */
private fun DrawScope.drawLiveGlyph() {
    // On the 19dp square canvas s = 0.95dp, and the outer ring's radius of 9 plus half the stroke
    // reaches 9.75 units, inside the 10-unit half-width.
    val s = size.width / 20f
    val center = Offset(10f * s, 10f * s)
    val stroke = Stroke(width = 1.5f * s)
    // Center solid ring: r=3
    drawCircle(color = Color(0xFF000000), radius = 3f * s, center = center, style = stroke)
    // Dashed rings: r=6 and r=9
    for ((radius, dash) in listOf(6f to floatArrayOf(1.6f, 2.6f), 9f to floatArrayOf(1.6f, 3.4f))) {
        // Dash and gap lengths are scaled by s like the radii; the outer ring keeps the same dash
        // length but uses a longer gap, 3.4 units against 2.6.
        drawCircle(
            color = Color(0xFF000000),
            radius = radius * s,
            center = center,
            style = Stroke(width = 1.5f * s, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash[0] * s, dash[1] * s))),
        )
    }
}

/** Video: camera body + lens shape. */
private fun DrawScope.drawVideoGlyph() {
    // This grid is 21 units wide, so on the 20dp canvas s is about 0.95dp and the lens tip at x =
    // 20 lands near 19dp.
    val s = size.width / 21f
    // Body: 0,1 → 14×12, r=3
    drawRoundRect(
        color = Color(0xFF000000),
        topLeft = Offset(0f, 1f * s),
        size = Size(14f * s, 12f * s),
        cornerRadius = CornerRadius(3f * s),
    )
    // Right lens: trapezoid
    drawPath(
        path = Path().apply {
            // The lens is a filled quadrilateral that widens from a 2-unit edge at x 15.4, near
            // the body, to an 8-unit edge at x 20, centered on y 7 like the body.
            moveTo(15.4f * s, 6.0f * s)
            lineTo(20.0f * s, 3.0f * s)
            lineTo(20.0f * s, 11.0f * s)
            lineTo(15.4f * s, 8.0f * s)
            close()
        },
        color = Color(0xFF000000),
    )
}

/** Draw a polyline from successive points. */
private fun DrawScope.polyline(
    points: List<Offset>,
    unit: Float,
    strokeWidth: Float,
) {
    // Draws one segment for each consecutive pair, so n points give n - 1 lines; with fewer than
    // two points the range is empty and nothing is drawn.
    for (i in 0 until points.size - 1) {
        val a = points[i]
        val b = points[i + 1]
        // The points are scaled by unit here but strokeWidth is not, because callers pass a width
        // already in pixels; round caps fill the joints where segments meet.
        drawLine(
            color = Color(0xFF000000),
            start = Offset(a.x * unit, a.y * unit),
            end = Offset(b.x * unit, b.y * unit),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}
