/*
 * Draws a popover options panel over a dimmed layer that dismisses it when tapped.
 * MoreMenuPolicy.rowsFor picks the rows from the state's mode and cover-position flag. MenuRow
 * then turns each row id into a toggle, a chip, a dropdown chip or the rotate row. Every value
 * shown comes from MoreMenuState, and every change goes out through a MoreMenuActions callback.
 * The only state kept locally is the dropdown's open flag and its measured chip height. The small
 * icons are drawn on Canvas as fractions of their box, so they scale with whatever size the caller
 * gives them.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.moremenu.LiveCoverPosition
import com.example.remote_camera.videoextraction.moremenu.LivePhotoDurationMode
import com.example.remote_camera.videoextraction.moremenu.MoreMenuGeometry
import com.example.remote_camera.videoextraction.moremenu.MoreMenuPolicy
import com.example.remote_camera.videoextraction.moremenu.MoreMenuRow
import com.example.remote_camera.videoextraction.moremenu.StaticImageFormat
import com.example.remote_camera.videoextraction.moremenu.StillEncodePolicy

// ---- Colors ------------------------------------------------------------
// Fixed light colors; these widgets don't follow the app theme.

private val RowLabelColor = Color(0xFF000000) // rgb(0,0,0)
/**
 * Shared by Chip and RotateRow's value badge, so both kinds of row show the same grey pill.
 */
private val ChipBackground = Color(0xFFF2F2F7) // rgb(242,242,247)
/**
 * Stroke color for Chevron only.
 */
private val ChevronColor = Color(0xFF8E8E93) // Gray chevron stroke.

// ---- MoreMenu -----------------------------------------------------------

/**
 * Popover "More" options panel, drawn over a full-screen dismiss layer.
 *
 * Row composition is decided by [MoreMenuPolicy.rowsFor] — this widget only
 * maps each [MoreMenuRow] to its composable and never reorders or adds a
 * branch on its own.
 */
@Composable
fun MoreMenu(
    state: MoreMenuState,
    actions: MoreMenuActions,
    modifier: Modifier = Modifier,
) {
    // The row list is rebuilt only when one of these two keys changes. Other state changes, such
    // as toggling the watermark, reuse the cached list. Any further input that rowsFor reads would
    // also have to be added as a key here.
    val rows = remember(state.mode, state.showLiveCoverPosition) {
        MoreMenuPolicy.rowsFor(state.mode, state.showLiveCoverPosition)
    }
    Box(modifier = modifier.fillMaxSize()) {
        // Full-screen translucent dismiss-on-tap, sitting under the panel.
        val dismissSource = remember { MutableInteractionSource() }
        // Fills the whole screen beneath the panel and calls onDismiss on tap. indication = null
        // suppresses a screen-wide ripple, and the remembered interaction source keeps the same
        // source across recompositions.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.20f))
                .clickable(
                    interactionSource = dismissSource,
                    indication = null,
                ) { actions.onDismiss() },
        )
        // Modifier order matters here. The shadow comes before the clip so the clip does not cut
        // it off, and the clip comes before the background so the corners are rounded. The padding
        // sits inside verticalScroll, so it scrolls with the rows. Once content passes the 786dp
        // cap, the panel scrolls instead of growing.
        Column(
            modifier = Modifier
                .offset(x = 24.dp, y = MoreMenuGeometry.PANEL_TOP_DP.dp)
                .width(280.dp)
                .heightIn(max = 786.dp)
                .shadow(elevation = 6.dp, shape = RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows appear in exactly the order rowsFor returns them.
            rows.forEach { rowId ->
                MenuRow(rowId, state, actions)
            }
        }
    }
}

/**
 * Maps one row id to its widget, reading only from state and passing the matching callback from
 * actions. Only the format and fill-mode branches look at other fields, to decide whether their
 * control is enabled.
 */
@Composable
private fun MenuRow(
    rowId: MoreMenuRow,
    state: MoreMenuState,
    actions: MoreMenuActions,
) {
    when (rowId) {
        MoreMenuRow.LIVE_PHOTO_DURATION_MODE -> {
            // Because this when is used as an expression, it must cover every
            // LivePhotoDurationMode value, so a new mode will not compile until it gets a label
            // here.
            val modeLabel = when (state.livePhotoDurationMode) {
                LivePhotoDurationMode.FREE -> stringResource(R.string.live_photo_duration_mode_free)
                LivePhotoDurationMode.FIXED -> stringResource(R.string.live_photo_duration_mode_fixed)
            }
            // With no chevron, a tap calls the action directly; what the next value becomes is
            // decided by the action, not here.
            ChipRow(
                title = stringResource(R.string.live_photo_duration_mode),
                value = modeLabel,
                onClick = actions.onLivePhotoDurationModeClick,
                showChevron = false,
            )
        }
        MoreMenuRow.LIVE_COVER_POSITION -> {
            val positionLabel = when (state.liveCoverPosition) {
                LiveCoverPosition.START -> stringResource(R.string.live_cover_position_start)
                LiveCoverPosition.MIDDLE -> stringResource(R.string.live_cover_position_middle)
                LiveCoverPosition.END -> stringResource(R.string.live_cover_position_end)
            }
            ChipRow(
                title = stringResource(R.string.live_cover_position),
                value = positionLabel,
                onClick = actions.onLiveCoverPositionClick,
                showChevron = false,
            )
        }
        MoreMenuRow.STATIC_IMAGE_FORMAT -> {
            // When this is false, the chip is dimmed, its click is dropped and its popup is never
            // shown.
            val enabled = MoreMenuPolicy.isStaticImageFormatInteractive(state.hdrEnabled)
            // Show the format that will actually be used, not the stored
            // setting, so the chip can't lie.
            val effective = StillEncodePolicy.effectiveFormat(
                storedFormat = state.staticImageFormat,
                hdrRequested = state.hdrEnabled,
            )
            // The option labels, selectedIndex and the onSelect lookup all index into this same
            // list, so they stay aligned. For example, picking the second option sends formats[1].
            // If effective were not in the list, indexOf would return -1 and no option would show
            // a checkmark.
            val formats = StaticImageFormat.entries
            DropdownChipRow(
                title = stringResource(R.string.static_image_format),
                value = staticImageFormatLabel(effective),
                options = formats.map { staticImageFormatLabel(it) },
                selectedIndex = formats.indexOf(effective),
                onSelect = { index -> actions.onStaticImageFormatSelected(formats[index]) },
                enabled = enabled,
            )
        }
        // The checked value comes from state, and the switch reports the new value through the
        // callback.
        MoreMenuRow.WATERMARK_SELECTION ->
            ToggleRow(
                title = stringResource(R.string.video_watermark_toggle),
                checked = state.watermarkEnabled,
                onCheckedChange = actions.onWatermarkToggle,
            )
        // Only the current angle is passed in; the row itself does not change it, it just reports
        // the tap.
        MoreMenuRow.ROTATE_VIDEO ->
            RotateRow(
                degrees = state.rotationDegrees,
                onClick = actions.onRotateClick,
            )
        MoreMenuRow.DISPLAY_FILL_MODE -> {
            // With the watermark on, fill mode is locked; a caption explains why.
            Column {
                // Locking only disables the switch. It still shows the stored displayFillMode
                // value, and no call to the callback is made here to change it.
                ToggleRow(
                    title = stringResource(R.string.video_display_fill_mode),
                    checked = state.displayFillMode,
                    onCheckedChange = actions.onDisplayFillModeChange,
                    enabled = !state.watermarkEnabled,
                )
                // The caption is added only while the lock applies, so the row grows taller only
                // in that case.
                if (state.watermarkEnabled) {
                    Text(
                        text = stringResource(R.string.watermark_fill_lock_reason),
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        MoreMenuRow.USE_ORIGINAL_CAPTURE_TIME ->
            ToggleRow(
                title = stringResource(R.string.use_original_video_capture_time),
                checked = state.useOriginalCaptureTime,
                onCheckedChange = actions.onUseOriginalCaptureTimeChange,
            )
    }
}

/**
 * Every caller passes 1f, or 0.45f for a disabled row, so disabled titles look alike across row
 * types.
 */
@Composable
private fun RowTitle(title: String, alpha: Float = 1f) {
    Text(
        text = title,
        modifier = Modifier.alpha(alpha),
        color = RowLabelColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The 44dp minimum height keeps the switch row at a steady touch height. The title doubles as the
 * switch's content description, so accessibility services announce the same text that is shown.
 */
@Composable
private fun ToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTitle(title, alpha = if (enabled) 1f else 0.45f)
        // This weighted empty Box takes up the leftover width, pushing the control to the trailing
        // edge. The same spacer appears in each row type below.
        Box(modifier = Modifier.weight(1f))
        IosStyleSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.semantics { contentDescription = title },
            enabled = enabled,
            width = 51,
            height = 31,
            knobSize = 27,
        )
    }
}

/**
 * Uses the same title-spacer-control layout as ToggleRow. When disabled, the title dims to 0.45
 * and the chip to 0.55.
 */
@Composable
private fun ChipRow(
    title: String,
    value: String,
    onClick: () -> Unit,
    showChevron: Boolean,
    valueBold: Boolean = true,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTitle(title, alpha = if (enabled) 1f else 0.45f)
        Box(modifier = Modifier.weight(1f))
        // valueBold sets the weight of the chip's label, not of the row title.
        Chip(value, onClick, showChevron, valueBold, enabled)
    }
}

/**
 * A disabled chip dims and leaves out clickable entirely, so it gives no ripple and makes no
 * callback. The clip comes before clickable so the ripple keeps the rounded shape. The padding
 * comes after it, so the whole padded pill is the touch target.
 */
@Composable
private fun Chip(
    label: String,
    onClick: () -> Unit,
    showChevron: Boolean,
    bold: Boolean = true,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.55f)
            .clip(RoundedCornerShape(10.dp))
            .background(ChipBackground)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = RowLabelColor,
            fontSize = 15.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The chevron's own alpha multiplies with the chip's alpha, so when disabled it shows at
        // about 0.55 × 0.4 = 0.22.
        if (showChevron) {
            Chevron(
                modifier = Modifier
                    .size(width = 11.dp, height = 7.dp)
                    .alpha(if (enabled) 1f else 0.4f),
            )
        }
    }
}

/**
 * Row whose [Chip] opens [DropdownOptions] in a popup on tap, anchored below
 * the chip's trailing edge. Enabled-state rendering matches [ChipRow].
 */
@Composable
private fun DropdownChipRow(
    title: String,
    value: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    enabled: Boolean,
) {
    // Set by a chip tap, then cleared by a dismiss request or after a selection.
    var open by remember { mutableStateOf(false) }
    // Starts at 0 and is filled in by onSizeChanged after the chip is first laid out. The popup's
    // y offset is this height plus a 6dp gap. For example, a 96px chip at density 3 (gap 18px)
    // places the popup 114px below the top of the wrapping Box.
    var chipHeightPx by remember { mutableIntStateOf(0) }
    val gapPx = with(LocalDensity.current) { 6.dp.roundToPx() }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTitle(title, alpha = if (enabled) 1f else 0.45f)
        Box(modifier = Modifier.weight(1f))
        // The wrapping Box is the popup's anchor. Alignment.TopEnd lines up the right edges of the
        // popup and the chip.
        Box {
            Chip(
                label = value,
                onClick = { open = true },
                showChevron = true,
                enabled = enabled,
                modifier = Modifier.onSizeChanged { chipHeightPx = it.height },
            )
            // The popup shows only while both flags are true, so a disabled row never displays its
            // options.
            if (open && enabled) {
                // Setting focusable lets the popup take focus, so back presses reach it. Together
                // with outside taps, these send onDismissRequest.
                Popup(
                    alignment = Alignment.TopEnd,
                    offset = IntOffset(x = 0, y = chipHeightPx + gapPx),
                    onDismissRequest = { open = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    // The popup closes first and then reports the index, so the caller sees a
                    // selection only after the popup has been asked to close.
                    DropdownOptions(
                        options = options,
                        selectedIndex = selectedIndex,
                        onSelect = { index ->
                            open = false
                            onSelect(index)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws a fixed 250dp-wide list with each option in a 44dp row and a 0.5dp hairline only between
 * rows. For example, two options take 44 + 0.5 + 44 = 88.5dp.
 */
@Composable
private fun DropdownOptions(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .width(250.dp)
            .shadow(elevation = 12.dp, shape = shape)
            .clip(shape)
            .background(MenuBackground.copy(alpha = 0.97f)),
    ) {
        options.forEachIndexed { index, label ->
            if (index > 0) {
                // Hairline separator between options.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(MenuSeparator),
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickable { onSelect(index) }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = label,
                    color = Color.Black,
                    fontSize = 17.sp,
                )
                Box(modifier = Modifier.weight(1f))
                // Only the row whose index equals selectedIndex gets the mark; a value of -1 marks
                // none.
                if (index == selectedIndex) {
                    Checkmark(modifier = Modifier.size(width = 14.dp, height = 12.dp))
                }
            }
        }
    }
}

/**
 * Draws a two-segment tick whose points are fractions of the box. In the 14×12dp box used above,
 * it runs from (0.84, 6.6)dp down to (5.04, 10.56)dp and up to (13.16, 1.44)dp, with round caps
 * and joins.
 */
@Composable
private fun Checkmark(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val stroke = 1.8.dp.toPx()
        val path = Path().apply {
            moveTo(size.width * 0.06f, size.height * 0.55f)
            lineTo(size.width * 0.36f, size.height * 0.88f)
            lineTo(size.width * 0.94f, size.height * 0.12f)
        }
        drawPath(
            path = path,
            color = Color.Black,
            style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * This is composable because stringResource needs a composition. As a when expression, it must
 * cover every StaticImageFormat value.
 */
@Composable
private fun staticImageFormatLabel(format: StaticImageFormat): String =
    when (format) {
        StaticImageFormat.JPEG -> stringResource(R.string.static_image_format_jpeg)
        StaticImageFormat.PNG -> stringResource(R.string.static_image_format_png)
    }

/**
 * The whole row is the tap target; the badge has no click of its own. The icon is rotated by the
 * same degrees shown in the text. For example, 90 turns the arrow a quarter turn clockwise and
 * formats 90 into rotate_video_degrees.
 */
@Composable
private fun RotateRow(degrees: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTitle(stringResource(R.string.rotate_video))
        Box(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(ChipBackground)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RotateIcon(
                modifier = Modifier
                    .size(17.dp)
                    .rotate(degrees.toFloat()),
            )
            Text(
                text = stringResource(R.string.rotate_video_degrees, degrees),
                color = RowLabelColor,
                fontSize = 15.sp,
            )
        }
    }
}

/**
 * Two strokes meet at the bottom center to form a down-pointing V. In the 11×7dp box Chip uses,
 * the points are (1.21, 1.33)dp, (5.5, 5.6)dp and (9.79, 1.33)dp, with default butt caps.
 */
@Composable
private fun Chevron(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val stroke = 1.7.dp.toPx()
        drawLine(
            color = ChevronColor,
            start = Offset(size.width * 0.11f, size.height * 0.19f),
            end = Offset(size.width * 0.50f, size.height * 0.80f),
            strokeWidth = stroke,
        )
        drawLine(
            color = ChevronColor,
            start = Offset(size.width * 0.50f, size.height * 0.80f),
            end = Offset(size.width * 0.89f, size.height * 0.19f),
            strokeWidth = stroke,
        )
    }
}

/**
 * The arc's bounds are inset by the stroke width on each side so the stroke is not clipped at the
 * box edge; in a 17dp box, that gives a 13.8dp arc box. It starts at 20° and sweeps 300°,
 * clockwise from three o'clock, leaving a 60° gap from 320° to 20°. The two lines then form a
 * corner near the top-left, at x = 1.53dp from y = 1.36dp to 5.44dp, and across to x = 5.61dp.
 */
@Composable
private fun RotateIcon(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val stroke = 1.6.dp.toPx()
        drawArc(
            color = Color.Black,
            startAngle = 20f,
            sweepAngle = 300f,
            useCenter = false,
            topLeft = Offset(stroke, stroke),
            size = Size(size.width - stroke * 2f, size.height - stroke * 2f),
            style = Stroke(width = stroke),
        )
        drawLine(
            color = Color.Black,
            start = Offset(size.width * 0.09f, size.height * 0.08f),
            end = Offset(size.width * 0.09f, size.height * 0.32f),
            strokeWidth = stroke,
        )
        drawLine(
            color = Color.Black,
            start = Offset(size.width * 0.09f, size.height * 0.32f),
            end = Offset(size.width * 0.33f, size.height * 0.32f),
            strokeWidth = stroke,
        )
    }
}
