/*
 * Draws two overlay controls for a player card: a black text badge and a round sound button. The
 * button holds no state of its own. It draws from `isOn` and reports taps through `onToggle`, so
 * the caller must flip its own flag for the icon to change.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.remote_camera.R

/** Small black badge labelling light enhancement. */
@Composable
fun LightEnhancementBadge(modifier: Modifier = Modifier) {
    // Clipping comes before the background so the black fill takes the rounded corners. Padding
    // comes after, so the text sits inside the filled area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.Black)
            .padding(horizontal = 8.dp, vertical = 5.dp),
    ) {
        Text(
            text = stringResource(R.string.light_enhancement_badge),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Round speaker button: a cross is drawn when [isOn] is true, sound waves otherwise. */
@Composable
fun SoundToggleButton(isOn: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    // The outer 44dp box is the touch target, which is larger than the visible 31dp circle inside
    // it.
    Box(modifier = modifier.size(44.dp).clickable { onToggle() }, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.size(31.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.62f))
                .border(1.dp, Color.White.copy(alpha = 0.24f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Every coordinate below is a fraction of `w` and `h`, so the glyph scales with the
            // canvas size.
            Canvas(Modifier.size(15.dp)) {
                val w = size.width
                val h = size.height
                // The path joins a cone, narrowing from x 0.47 to 0.26, to a body spanning x
                // 0.06–0.26 and y 0.30–0.70. It is closed back to the top tip.
                val speaker = Path().apply {
                    moveTo(w * 0.47f, h * 0.05f)
                    lineTo(w * 0.26f, h * 0.30f)
                    lineTo(w * 0.06f, h * 0.30f)
                    lineTo(w * 0.06f, h * 0.70f)
                    lineTo(w * 0.26f, h * 0.70f)
                    lineTo(w * 0.47f, h * 0.95f)
                    close()
                }
                drawPath(speaker, color = Color.White)
                // The stroke width is converted to pixels once and shared by both branches.
                val strokeWidth = 1.3.dp.toPx()
                // The two strokes span x 0.60–0.94 and y 0.34–0.68 and cross at (0.77w, 0.51h).
                if (isOn) {
                    val lineStart = Offset(w * 0.60f, h * 0.34f)
                    val lineEnd = Offset(w * 0.94f, h * 0.68f)
                    drawLine(Color.White, lineStart, lineEnd, strokeWidth)
                    drawLine(Color.White, Offset(w * 0.94f, h * 0.34f), Offset(w * 0.60f, h * 0.68f), strokeWidth)
                } else {
                    // In each pair, `cx` places the arc centre horizontally and `cy` sets both the
                    // radius and the top offset. For example, 0.20 gives left 0.42w, top 0.20h and
                    // height 0.60h. The sweep from −55° to 55° keeps only the right-facing side.
                    listOf(0.62f to 0.20f, 0.80f to 0.30f).forEach { (cx, cy) ->
                        val rx = w * cy
                        val ry = h * cy
                        drawArc(
                            color = Color.White,
                            startAngle = -55f,
                            sweepAngle = 110f,
                            useCenter = false,
                            topLeft = Offset(cx * w - rx, ry),
                            size = Size(rx * 2f, h * (1f - cy * 2f)),
                            style = Stroke(width = strokeWidth),
                        )
                    }
                }
            }
        }
    }
}
