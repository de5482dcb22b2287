/*
 * Shows a modal picker where the user chooses one value from
 * FixedDurationOptions.availableTenths(maxDuration) on a vertical wheel, then confirms or
 * dismisses. FixedDurationPicker keeps the selected index in Compose state. Vertical drags and
 * taps on nearby rows both change that index. WheelRow draws each visible row, styled by its
 * distance from the selection, and PickerButton draws the cancel and confirm buttons. Confirm
 * passes options[selectedIndex] to onConfirm, while the cancel button or a tap on the dimmed
 * backdrop calls onDismiss.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.moremenu.FixedDurationOptions
import kotlin.math.abs

@Composable
fun FixedDurationPicker(
    maxDuration: Int,
    initialDuration: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The option list is rebuilt only when maxDuration changes, so recompositions from drags do
    // not recompute it.
    val options = remember(maxDuration) {
        FixedDurationOptions.availableTenths(maxDuration)
    }
    // The selection resets to the index nearestIndex gives for initialDuration whenever
    // initialDuration or the option list changes, so a stale index is not kept against a new list.
    var selectedIndex by remember(initialDuration, options) {
        mutableIntStateOf(FixedDurationOptions.nearestIndex(options, initialDuration))
    }
    val density = LocalDensity.current
    // Drag amounts arrive in pixels, so the row height is converted once; at density 2, 34.dp
    // becomes 68px.
    val itemHeightPx = with(density) { ITEM_HEIGHT.toPx() }
    // Holds drag distance not yet turned into a whole step; it is zeroed on drag end so a partial
    // drag does not carry into the next gesture.
    var dragResidual by remember { mutableFloatStateOf(0f) }

    // Full-screen dim layer; tapping anywhere outside the card dismisses, with no ripple.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onDismiss() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The empty click handler consumes taps on the card itself so they never reach the
        // backdrop's dismiss handler.
        Column(
            modifier = Modifier
                .width(DialogWidth)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
        ) {
            Text(
                text = stringResource(R.string.fixed_duration_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WheelHeight)
                    .pointerInput(options) {
                        // Keyed on options so the gesture handler restarts with the current list
                        // and its lastIndex bound.
                        detectVerticalDragGestures(
                            onDragEnd = { dragResidual = 0f },
                            onVerticalDrag = { _, dragAmount ->
                                // Every full row height dragged moves the selection by one step.
                                dragResidual += dragAmount
                                while (dragResidual >= itemHeightPx) {
                                    // Dragging down moves toward index 0; with 68px rows, a +150px
                                    // drag gives two steps and leaves 14px of residual.
                                    dragResidual -= itemHeightPx
                                    // At index 0 the residual is still consumed, so over-dragging
                                    // past the top does not build up a debt that must be undone
                                    // before moving back.
                                    if (selectedIndex > 0) selectedIndex -= 1
                                }
                                while (dragResidual <= -itemHeightPx) {
                                    // Mirror case for upward drags, moving toward the last option
                                    // and clamped there the same way.
                                    dragResidual += itemHeightPx
                                    if (selectedIndex < options.lastIndex) selectedIndex += 1
                                }
                            },
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Fixed highlight behind the centre row: five 34dp rows take 170dp of the 200dp
                // wheel, centring leaves 15dp above, and two rows above the centre add 68dp, so 15
                // + 68 = 83dp.
                Box(
                    modifier = Modifier
                        .offset(y = 83.dp)
                        .fillMaxWidth()
                        .height(ITEM_HEIGHT)
                        .clip(RoundedCornerShape(8.dp))
                        .background(HighlightColor),
                )
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Draws the selected row plus VisibleRadius neighbours on each side; an index
                    // outside the list yields null text and an empty row, which keeps the selected
                    // value centred at the ends.
                    for (offset in -VisibleRadius..VisibleRadius) {
                        val optionIndex = selectedIndex + offset
                        val optionText = options.getOrNull(optionIndex)?.let { tenths ->
                            stringResource(
                                R.string.fixed_duration_seconds,
                                FixedDurationOptions.displayText(tenths),
                            )
                        }
                        // A tap on a neighbour row jumps the selection straight to that option.
                        WheelRow(
                            text = optionText,
                            distance = abs(offset),
                            onClick = {
                                if (optionIndex in options.indices) selectedIndex = optionIndex
                            },
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PickerButton(
                    text = stringResource(R.string.cancel),
                    background = CancelBackground,
                    textColor = Color.Black,
                    bold = false,
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                )
                // Reports the option value at the selected index, not the index itself.
                PickerButton(
                    text = stringResource(R.string.fixed_duration_confirm),
                    background = Color.Black,
                    textColor = Color.White,
                    bold = true,
                    onClick = { onConfirm(options[selectedIndex]) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Draws one wheel row of fixed ITEM_HEIGHT; a null text gives an empty placeholder row.
 */
@Composable
private fun WheelRow(
    text: String?,
    distance: Int,
    onClick: () -> Unit,
) {
    val textAlpha: Float
    val fontSizeSp: Int
    val textWeight: FontWeight
    // The centre row (distance 0) is fully opaque and largest, its neighbours are dimmer, and
    // every row farther out falls into the faintest style.
    when (distance) {
        0 -> {
            textAlpha = 1f
            fontSizeSp = 23
            textWeight = FontWeight.Medium
        }

        1 -> {
            textAlpha = 0.45f
            fontSizeSp = 22
            textWeight = FontWeight.Normal
        }

        else -> {
            textAlpha = 0.25f
            fontSizeSp = 20
            textWeight = FontWeight.Normal
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ITEM_HEIGHT)
            .then(if (text != null && distance > 0) Modifier.clickable { onClick() } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        text?.let {
            Text(
                text = it,
                color = Color.Black.copy(alpha = textAlpha),
                fontSize = fontSizeSp.sp,
                fontWeight = textWeight,
                maxLines = 1,
            )
        }
    }
}

/**
 * Rounded 50dp button used for both actions; the modifier passed in carries the weight that splits
 * the row width equally.
 */
@Composable
private fun PickerButton(
    text: String,
    background: Color,
    textColor: Color,
    bold: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

private val DialogWidth = 342.dp
private val WheelHeight = 200.dp
/**
 * Sets the row height, the highlight height and the drag step size, so changing it also changes
 * the 83dp highlight offset.
 */
private val ITEM_HEIGHT = 34.dp
/**
 * With 34dp rows, five visible rows (2 × 2 + 1) fit inside the 200dp wheel height.
 */
private const val VisibleRadius = 2
private val HighlightColor = Color(0x1F787880)
private val CancelBackground = Color(0x338E8E93)
