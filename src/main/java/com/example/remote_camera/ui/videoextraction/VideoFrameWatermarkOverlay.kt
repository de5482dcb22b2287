/*
 * Shows a watermark bitmap over a video frame and lets the user move, resize, rotate and fade it,
 * writing the results back to WatermarkManager. The main composable loads the bitmap on the IO
 * dispatcher and seeds local Compose state for scale, placement, opacity and rotation from
 * WatermarkManager. On each composition it asks WatermarkLayoutPolicy for the video content frame
 * and the watermark's placed rectangle. Gestures and pill controls change only that local state,
 * which recomposes the image, corner handles and control pill. The state reaches WatermarkManager
 * only through save(), which runs on drag end or cancel, slider release, Replace, Done and a tap
 * on the scrim.
 */
package com.example.remote_camera.ui.videoextraction

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.watermark.Watermark
import com.example.remote_camera.videoextraction.watermark.WatermarkAppearancePolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkLayoutPolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkManager
import com.example.remote_camera.videoextraction.watermark.WatermarkPlacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Watermark drawn over a video frame. While editing it can be dragged and
 * resized, and a control pill offers replace, scale, rotation, opacity and done.
 */
@Composable
fun VideoFrameWatermarkOverlay(
    watermark: Watermark?,
    revision: Int,
    scale: Float,
    hdrPlayback: Boolean = false,
    editing: Boolean,
    enabled: Boolean,
    onEditingChanged: (Boolean) -> Unit,
    onReplace: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null or isNone watermark draws nothing and sets up no state or effects at all.
    if (watermark == null || watermark.isNone) return
    val context = LocalContext.current
    val density = LocalDensity.current
    val watermarkId = watermark.id
    // Reloads whenever the id, revision or HDR flag changes; the value stays null until the first
    // load finishes, and loading runs off the main thread.
    val bitmap by produceState<Bitmap?>(initialValue = null, watermarkId, revision, hdrPlayback) {
        value = withContext(Dispatchers.IO) {
            loadWatermarkBitmap(context, watermark, hdrPlayback)
        }
    } 
    // Until the bitmap arrives the overlay draws nothing, so no handles or pill can appear before
    // the image does.
    val rendered = bitmap ?: return
    // Scale is kept per orientation: a content scale of 1 or less uses the vertical slot in
    // WatermarkManager, anything above uses the horizontal slot, in both reading here and in
    // save().
    val verticalVideo = scale <= 1f
    // Keyed on orientation as well as id and revision, so switching between vertical and
    // horizontal content reloads the scale from the matching slot.
    var workingScale by remember(watermarkId, revision, verticalVideo) {
        mutableFloatStateOf(
            WatermarkLayoutPolicy.clampScale(
                if (verticalVideo) WatermarkManager.verticalScale(watermarkId)
                else WatermarkManager.horizontalScale(watermarkId)
            )
        )
    }
    // Placement, opacity and rotation are reread from WatermarkManager only when the id or
    // revision changes; between those, the local copies are the source of truth while editing.
    var placement by remember(watermarkId, revision) {
        mutableStateOf(WatermarkManager.placement(watermarkId))
    }
    var opacity by remember(watermarkId, revision) {
        mutableFloatStateOf(WatermarkManager.opacity(watermarkId))
    }
    var rotation by remember(watermarkId, revision) {
        mutableFloatStateOf(WatermarkManager.rotation(watermarkId))
    }
    // Names the open slider, either "opacity" or "rotation", or null for none; keying on editing
    // closes any open slider each time editing starts or stops.
    var visibleControl by remember(editing, watermarkId) { mutableStateOf<String?>(null) }
    // Lets the gesture coroutines, which restart only when their keys change, call the callback
    // from the newest composition.
    val latestOnEditingChanged by rememberUpdatedState(onEditingChanged)
    // Writes all four local values to WatermarkManager at once, with the scale going to the slot
    // picked by the current orientation.
    fun save() {
        if (verticalVideo) WatermarkManager.setVerticalScale(watermarkId, workingScale)
        else WatermarkManager.setHorizontalScale(watermarkId, workingScale)
        WatermarkManager.setPlacement(watermarkId, placement)
        WatermarkManager.setOpacity(watermarkId, opacity)
        WatermarkManager.setRotation(watermarkId, rotation)
    }
    // Gesture handlers call save through this holder so they run the closure from the latest
    // composition rather than the one captured when the gesture started.
    val latestSave by rememberUpdatedState({ save() })

    // End the editing session when the overlay gets disabled.
    LaunchedEffect(enabled) {
        // Also fires on the first composition when the overlay starts disabled, so the parent is
        // always told that editing is off.
        if (!enabled) latestOnEditingChanged(false)
    }

    BoxWithConstraints(
        modifier = modifier.testTag("video_frame_watermark_overlay")
    ) {
        // Both sizes are in pixels, the same units the layout policy and the placed rectangle use.
        val maxWidthPx = constraints.maxWidth.toFloat()
        val maxHeightPx = constraints.maxHeight.toFloat()

    // Area of the video content inside the available space.
    val frame = WatermarkLayoutPolicy.contentFrame(
        maxWidthPx,
        maxHeightPx,
        scale
    ) ?: return@BoxWithConstraints
    // The bitmap's width-to-height ratio is passed so the placed box keeps the image's aspect
    // ratio; a null result draws nothing.
    val placed = WatermarkLayoutPolicy.placeInContent(
        frame,
        rendered.width.toFloat() / rendered.height.toFloat(),
        workingScale,
        placement
    ) ?: return@BoxWithConstraints
    // The drag handlers read these holders so each drag event sees the size and angle from the
    // latest layout, not from when the gesture began.
    val latestPlaced by rememberUpdatedState(placed)
    val latestRotation by rememberUpdatedState(rotation)

    if (editing && enabled) {
        // A full-size tap target behind the image: it is composed first, so the image, handles and
        // pill drawn later sit above it and take their own touches, while a tap anywhere else
        // saves and ends editing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable {
                    save()
                    latestOnEditingChanged(false)
                }
                .testTag("video_frame_watermark_editing_scrim")
        )
    }

    // pointerInput sits after graphicsLayer, so drag deltas arrive in the box's rotated local
    // space; rotateDelta is given the rotation in radians to turn them before translated moves the
    // placement, which also receives the current on-screen size from latestPlaced. Any drag, even
    // one that starts outside editing, switches editing on, and the result is saved when the drag
    // ends or is cancelled.
    Box(
        modifier = Modifier
            .offset { IntOffset(placed.left.roundToInt(), placed.top.roundToInt()) }
            .size(with(density) { placed.width.toDp() }, with(density) { placed.height.toDp() })
            .graphicsLayer { rotationZ = rotation }
            .testTag("video_frame_watermark_image")
            .pointerInput(watermark.id, revision, frame, enabled, verticalVideo) {
                // When disabled no gesture detector is installed, so the image ignores drags; the
                // enabled key restarts this block when that changes.
                if (!enabled) return@pointerInput
                detectDragGestures(
                    onDragStart = {
                        latestOnEditingChanged(true)
                    },
                    onDrag = { change, drag ->
                        latestOnEditingChanged(true)
                        change.consume()
                        val transformed = WatermarkLayoutPolicy.rotateDelta(
                            drag.x,
                            drag.y,
                            Math.toRadians(rotation.toDouble())
                        )
                        placement = WatermarkLayoutPolicy.translated(
                            frame,
                            placement,
                            transformed.first,
                            transformed.second,
                            latestPlaced.width,
                            latestPlaced.height
                        )
                    },
                    onDragCancel = { latestSave() },
                    onDragEnd = { latestSave() }
                )
            }
    ) {
        // FillBounds stretches the bitmap to the placed box, which already has the bitmap's aspect
        // ratio; opacity is applied as the image alpha.
        Image(
            bitmap = rendered.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            alpha = opacity
        )
        // The outline sits inside the rotated layer, so it turns with the image.
        if (editing && enabled) {
            Box(
                Modifier
                    .fillMaxSize()
                    .border(1.dp, Color.White)
            )
        }
    }

    if (editing && enabled) {
        // One handle per corner: index 0 is top-left (-1, -1), 1 top-right (+1, -1), 2 bottom-left
        // (-1, +1), 3 bottom-right (+1, +1).
        repeat(4) { index ->
            val signX = if (index % 2 == 0) -1f else 1f
            val signY = if (index < 2) -1f else 1f
            val radians = Math.toRadians(rotation.toDouble())
            val localX = placed.width * signX / 2f
            val localY = placed.height * signY / 2f
            // Rotates the corner offset about the box centre with y pointing down, matching the
            // layer's rotation; for a 200 by 100 box at 90 degrees, corner 3 at (100, 50) maps to
            // (-50, 100) from the centre.
            val rotatedX = (localX * cos(radians) - localY * sin(radians)).toFloat()
            val rotatedY = (localX * sin(radians) + localY * cos(radians)).toFloat()
            // The 44 dp touch target is centred on the rotated corner by subtracting half its size
            // from the corner position.
            val hitSize = with(density) { 44.dp.toPx() }
            Box(
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (placed.centerX + rotatedX - hitSize / 2f).roundToInt(),
                            (placed.centerY + rotatedY - hitSize / 2f).roundToInt()
                        )
                    }
                    .size(44.dp)
                    .testTag("watermark_resize_$index")
                    .pointerInput(watermark.id, revision, frame, verticalVideo) {
                        // These handle boxes are not rotated, so drag deltas arrive in screen
                        // space and are turned into the box's own axes below.
                        detectDragGestures(
                            onDragEnd = { latestSave() },
                            onDragCancel = { latestSave() }
                        ) { change, drag ->
                            change.consume()
                            val oldPlaced = latestPlaced
                            val oldRadians = Math.toRadians(latestRotation.toDouble()).toFloat()
                            // Inverse rotation projects the screen drag onto the box's local x and
                            // y axes, and the corner signs flip it so that a positive value always
                            // means moving away from the centre.
                            val dotX = (cos(oldRadians) * drag.x + sin(oldRadians) * drag.y) * signX
                            val dotY = (-sin(oldRadians) * drag.x + cos(oldRadians) * drag.y) * signY
                            // max(26f, 48f) is 48 px. The dragged corner sits |localMinX| from the
                            // far edge: width/2 when the width is at least 48, else 48 - width/2
                            // (28 for width 40), so a small box scales no faster than a 48 px one.
                            // Each factor is the corner's new distance over its old one (1 with no
                            // drag); dotX and dotY already point outwards.
                            val localMinX = (-oldPlaced.width / 2f).coerceAtMost(oldPlaced.width / 2f - max(26f, 48f))
                            // The 26 px floor keeps each new distance positive, so dragging a
                            // corner far inward shrinks the box without flipping it: with
                            // |localMinX| 100 and dotX -80 the distance stays at 26, not 20.
                            val scaledMinX = max(26f, localMinX.absoluteValue + dotX)
                            val localMinY = (-oldPlaced.height / 2f).coerceAtMost(oldPlaced.height / 2f - max(26f, 48f))
                            val scaledMinY = max(26f, localMinY.absoluteValue + dotY)
                            // Worked example: box 200 by 100 at 0 degrees, corner 3 dragged by
                            // (10, 4), gives widthScale 110 / 100 = 1.1 and heightScale 54 / 50 =
                            // 1.08.
                            val widthScale = scaledMinX / localMinX.absoluteValue
                            val heightScale = scaledMinY / localMinY.absoluteValue
                            // Below a scale of 1 the two factors are blended by their geometric
                            // mean (1.09 in the example), from 1 up the smaller factor wins
                            // (1.08), so growth past full size follows the less extended axis.
                            val multiplier = if (workingScale < 1f) sqrt(widthScale * heightScale) else min(widthScale, heightScale)
                            workingScale = WatermarkLayoutPolicy.clampScale(workingScale * multiplier)
                            // The scale is clamped before the placement is adjusted, so resized
                            // always receives a scale inside the policy's range.
                            placement = WatermarkLayoutPolicy.resized(frame, placement, workingScale)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier
                        .size(10.dp)
                        .background(Color.White, CircleShape)
                        .border(1.dp, Color(0xFF555555), CircleShape)
                )
            }
        }
    }

    if (editing && enabled) {
        val gap = with(density) { 8.dp.toPx() }
        val above = with(density) { 16.dp.toPx() }
        val below = with(density) { 22.dp.toPx() }
        Box(
            modifier = Modifier.layout { measurable, constraints ->
                val pill = measurable.measure(Constraints())
                val pillWidth = pill.width.toFloat()
                val pillHeight = pill.height.toFloat()
                // Centres the pill over the watermark, then keeps it a gap from each side; the
                // max() keeps the range non-empty, since coerceIn throws when min is greater than
                // max, so a pill wider than the space is pinned at gap.
                val pillX = (placed.centerX - pillWidth / 2f).coerceIn(gap, max(gap, maxWidthPx - gap - pillWidth))
                val pillYAbove = placed.top - above - pillHeight
                // The pill goes above the unrotated top edge when that leaves at least a gap from
                // the top; otherwise it goes below the bottom edge and is clamped on screen the
                // same way.
                val pillY = if (pillYAbove >= gap) pillYAbove else {
                    (placed.top + placed.height + below).coerceIn(gap, max(gap, maxHeightPx - gap - pillHeight))
                }
                // The layout claims the full overlay size so the pill can be placed anywhere
                // inside it.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    pill.place(pillX.roundToInt(), pillY.roundToInt())
                }
            }
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The slider bar stacks above the pill and edits whichever value visibleControl
                // names.
                if (visibleControl != null) {
                    val sliderLabel = stringResource(
                        if (visibleControl == "opacity") R.string.watermark_opacity else R.string.watermark_rotation
                    )
                    val sliderCurrent = if (visibleControl == "opacity") opacity else rotation
                    val sliderRange: ClosedFloatingPointRange<Float> =
                        if (visibleControl == "opacity") 0.1f..1f else -180f..180f
                    // Slider values pass through WatermarkAppearancePolicy before they are stored,
                    // so the readouts show the policy's opacity and snapped rotation, not the raw
                    // thumb position.
                    val updateSlider: (Float) -> Unit = { value ->
                        if (visibleControl == "opacity") opacity = WatermarkAppearancePolicy.opacity(value)
                        else rotation = WatermarkAppearancePolicy.snappedRotation(value)
                    }
                    // Saves only when the user releases the thumb, not on every value change.
                    val completeSlider = { save() }
                    ControlSliderBar(
                        label = sliderLabel,
                        value = sliderCurrent,
                        range = sliderRange,
                        sliderTag = "watermark_${visibleControl}_slider",
                        barTag = "watermark_${visibleControl}_bar",
                        onValueChange = updateSlider,
                        onValueChangeFinished = completeSlider
                    )
                }
                // Control pill: replace, scale readout, rotation, opacity, done.
                Row(
                    modifier = Modifier
                        .height(44.dp)
                        .background(Color(0xD9444444), RoundedCornerShape(22.dp))
                        .testTag("watermark_controls"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Saves before handing off, so the current edits are stored before the
                    // watermark is replaced.
                    ControlPillSegment(modifier = Modifier
                        .clickable { save(); onReplace() }
                        .testTag("watermark_replace")) {
                        Text("Replace", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                    ControlPillDivider(0)
                    // Shows the working scale as a whole percentage, for example 0.75 as 75%; this
                    // segment has no click action.
                    ControlPillSegment {
                        Text(
                            text = "${(workingScale * 100).roundToInt()}%",
                            color = Color.White.copy(alpha = 0.88f),
                            maxLines = 1,
                            style = ControlReadoutStyle
                        )
                    }
                    ControlPillDivider(1)
                    // Read here because stringResource is composable and cannot be called inside
                    // the non-composable semantics block below.
                    val rotationLabel = stringResource(R.string.watermark_rotation)
                    ControlPillSegment(
                        modifier = Modifier
                            .clickable {
                                // Tapping the open control closes its slider; tapping the other
                                // one switches the slider over to it.
                                visibleControl =
                                    if (visibleControl == "rotation") null else "rotation"
                            }
                            .background(
                                Color.White.copy(
                                    alpha = if (visibleControl == "rotation") {
                                        0.14f
                                    } else {
                                        0f
                                    }
                                )
                            )
                            .semantics { selected = visibleControl == "rotation" }
                            .testTag("watermark_rotation")
                    ) {
                        WatermarkRotateGlyph(
                            modifier = Modifier
                                .size(15.dp)
                                .semantics { contentDescription = rotationLabel }
                        )
                        Text(
                            text = "${rotation.roundToInt()}°",
                            color = Color.White,
                            maxLines = 1,
                            style = ControlReadoutStyle
                        )
                    }
                    ControlPillDivider(2)
                    ControlPillSegment(
                        modifier = Modifier
                            .clickable {
                                visibleControl =
                                    if (visibleControl == "opacity") null else "opacity"
                            }
                            .background(
                                Color.White.copy(
                                    alpha = if (visibleControl == "opacity") {
                                        0.14f
                                    } else {
                                        0f
                                    }
                                )
                            )
                            .semantics { selected = visibleControl == "opacity" }
                            .testTag("watermark_opacity")
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Contrast,
                            contentDescription = stringResource(R.string.watermark_opacity),
                            modifier = Modifier.size(15.dp),
                            tint = Color.White
                        )
                        Text(
                            text = "${(opacity * 100).roundToInt()}%",
                            color = Color.White,
                            maxLines = 1,
                            style = ControlReadoutStyle
                        )
                    }
                    ControlPillDivider(3)
                    // Done ends editing the same way a scrim tap does: save, then report editing
                    // as off.
                    ControlPillSegment(modifier = Modifier
                        .clickable { save(); latestOnEditingChanged(false) }
                        .testTag("watermark_done")) {
                        Text("Done", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
    }
}

/** Rotate icon drawn from paths on a 15-unit grid. */
@Composable
private fun WatermarkRotateGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Scales the 15-unit grid to the canvas's shorter side, so p(x, y) maps grid points to
        // pixels and the icon stays square.
        val unit = size.minDimension / 15f
        fun p(x: Float, y: Float) = Offset(x * unit, y * unit)
        // Points of the curved stroke as (x, y, half width).
        val widths = listOf(
            Triple(0.33f, 6.6f, 0.49f),
            Triple(0.33f, 5.6f, 0.49f),
            Triple(0.33f, 4.6f, 0.5f),
            Triple(0.42f, 3.9f, 0.54f),
            Triple(0.6f, 3.35f, 0.58f),
            Triple(1.0f, 2.8f, 0.58f),
            Triple(1.6f, 2.35f, 0.58f),
            Triple(2.3f, 2.3f, 0.58f)
        )
        // The stroke is built as a filled ribbon: each centreline point is pushed out by its half
        // width along the curve's normal to one side and the other.
        val left = ArrayList<Offset>(widths.size)
        val right = ArrayList<Offset>(widths.size)
        var normal = Offset.Zero
        // The tangent is a central difference between neighbours, and a one-sided difference at
        // the first and last point.
        widths.forEachIndexed { index, (x, y, width) ->
            val prev = widths.getOrElse(index - 1) { widths[index] }
            val next = widths.getOrElse(index + 1) { widths[index] }
            val tx: Float
            val ty: Float
            when (index) {
                0 -> { tx = widths[1].first - x; ty = widths[1].second - y }
                widths.lastIndex -> { tx = x - prev.first; ty = y - prev.second }
                else -> { tx = next.first - prev.first; ty = next.second - prev.second }
            }
            val length = hypot(tx, ty)
            // A zero-length tangent keeps the previous point's normal, and the first point's is
            // Offset.Zero, so such points add no offset.
            if (length > 0f) normal = Offset(-ty / length, tx / length)
            val halfWidth = width * unit
            val center = p(x, y)
            left += center + normal * halfWidth
            right += center - normal * halfWidth
        }
        // Walking the left edge forward and the right edge backward traces one closed outline of
        // the ribbon.
        drawPath(Path().apply {
            moveTo(left.first().x, left.first().y)
            left.drop(1).forEach { lineTo(it.x, it.y) }
            right.asReversed().forEach { lineTo(it.x, it.y) }
            close()
        }, Color.White)
        // A filled triangle at the upper end of the curved stroke.
        drawPath(Path().apply {
            moveTo(p(2.35f, 2.45f).x, p(2.35f, 2.45f).y)
            val tip = p(4.3f, 1.3f)
            lineTo(tip.x, tip.y)
            lineTo(p(2.35f, 1.3f).x, p(2.35f, 1.3f).y)
            close()
        }, Color.White)
        drawPath(Path().apply {
            moveTo(p(3.7f, 0.05f).x, p(3.7f, 0.05f).y)
            listOf(p(4.6f, 0.05f), p(6.8f, 1.75f), p(4.95f, 2.95f), p(4.05f, 3.70f), p(3.6f, 3.35f)).forEach { lineTo(it.x, it.y) }
            close()
        }, Color.White)
        // Stroked, not filled; the square starts at (4.24, 5.54) and spans 9.78 units, so it ends
        // at 14.02, inside the 15-unit grid.
        drawRoundRect(
            Color.White,
            p(4.24f, 5.54f),
            Size(9.78f * unit, 9.78f * unit),
            CornerRadius(1.0f * unit),
            Stroke(1.3f * unit)
        )
    }
}

/**
 * A thin 1 by 18 dp separator; the index only makes each divider's test tag unique.
 */
@Composable
private fun ControlPillDivider(index: Int) {
    Box(
        Modifier
            .size(width = 1.dp, height = 18.dp)
            .background(Color.White.copy(alpha = 0.2f))
            .testTag("watermark_control_divider_$index")
    )
}

/**
 * One pill cell; callers pass click, background, semantics and tags through modifier.
 */
@Composable
private fun ControlPillSegment(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Fixing the height before the caller's modifier and padding after it makes the click area and
    // highlight cover the full 44 dp height and the padded width.
    Row(
        modifier = Modifier
            .height(44.dp)
            .then(modifier)
            .padding(horizontal = PillSegmentPadding),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}

/**
 * A 248 dp bar styled like the pill, with a label on the left and a slider filling the rest.
 */
@Composable
private fun ControlSliderBar(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    sliderTag: String,
    barTag: String,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit
) {
    Row(
        modifier = Modifier
            .width(248.dp)
            .height(44.dp)
            .background(Color(0xD9444444), RoundedCornerShape(22.dp))
            .testTag(barTag)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = Color.White.copy(alpha = 0.66f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
        // The weight gives the slider whatever width the label leaves; onValueChangeFinished fires
        // on release, which is where the caller saves.
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .testTag(sliderTag),
            valueRange = range,
            onValueChangeFinished = onValueChangeFinished,
            colors = SliderDefaults.colors(
                thumbColor = Color.White.copy(alpha = 0.82f),
                activeTrackColor = Color.White.copy(alpha = 0.82f),
                inactiveTrackColor = Color.White.copy(alpha = 0.24f)
            )
        )
    }
}

/**
 * Horizontal padding shared by every pill segment.
 */
private val PillSegmentPadding = 10.dp
/**
 * The tnum feature uses tabular digits, so percentage and degree readouts keep their width as the
 * numbers change and the pill does not shift.
 */
private val ControlReadoutStyle = TextStyle(
    fontSize = 15.sp,
    fontWeight = FontWeight.Medium,
    fontFeatureSettings = "tnum"
)
