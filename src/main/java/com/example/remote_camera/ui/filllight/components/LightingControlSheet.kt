/*
 * Renders the fill light's control sheet from FillLightViewModel. Each control reads a view-model
 * property and writes it back on tap, so the sheet itself holds only the selected tab. The camera
 * tab cycles the flash mode, toggles the grid, lens and preview, and opens at most one sub-panel:
 * either the timer chips or the exposure slider, whose visibility flags also live in the view
 * model. The colour tab lists viewModel.colorItems in a horizontal lazy row. The brightness slider
 * stays at the bottom under either tab.
 */
package com.example.remote_camera.ui.filllight.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Exposure
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.TimerOff
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.viewmodel.FillLightViewModel
import com.example.remote_camera.viewmodel.FillLightViewModel.FlashMode
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Timer choices in seconds. 0 stands for the timer being switched off, not for a zero-second
 * delay.
 */
private val TIMER_CHOICES = listOf(0, 3, 5, 10)

/**
 * Bottom control sheet of the fill light: a camera tab (flash, timer, exposure, grid, lens, preview)
 * and a colour-card tab; the brightness slider shows under both.
 */
@Composable
fun LightingControlSheet(
    viewModel: FillLightViewModel,
    modifier: Modifier = Modifier
) {
    // 0 is the camera tab and 1 the colour-card tab. Saved, so the chosen tab survives recreation.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(16.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // A tab's index is its label's position in this list, and that index decides which
            // content shows. Reordering the labels therefore changes which content each label
            // opens.
            listOf(R.string.tab_camera_control, R.string.tab_color_card).forEachIndexed { index, label ->
                Text(
                    text = stringResource(label),
                    color = if (selectedTab == index) Color.White else Color.White.copy(alpha = 0.5f),
                    fontSize = 15.sp,
                    fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { selectedTab = index }
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        if (selectedTab == 0) {
            CameraControls(viewModel)
        } else {
            val items = viewModel.colorItems
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Items are keyed by their label, and a lazy list throws on duplicate keys, so
                // labels must be unique within colorItems.
                items(
                    count = items.size,
                    key = ColorCardItemKey({ _, item -> item.label }, items),
                    contentType = ColorCardItemContentType(items)
                ) { index ->
                    ColorCardItem(this, index, items, viewModel)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.BrightnessMedium, contentDescription = null, tint = Color.White)
            // Every drag change goes straight to setBrightnessValue. The range bounds come from
            // the view model's MIN_BRIGHTNESS and MAX_BRIGHTNESS constants.
            Slider(
                value = viewModel.brightness,
                onValueChange = viewModel::setBrightnessValue,
                valueRange = FillLightViewModel.MIN_BRIGHTNESS..FillLightViewModel.MAX_BRIGHTNESS,
                modifier = Modifier.padding(start = 12.dp).weight(1f)
            )
        }
    }
}

@Composable
private fun CameraControls(viewModel: FillLightViewModel) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // Icon and label follow the current mode. The button is highlighted for ON and TORCH and
        // plain for OFF.
        val (flashIcon, flashLabel) = when (viewModel.flashMode) {
            FlashMode.OFF -> Icons.Default.FlashOff to R.string.flash_close
            FlashMode.ON -> Icons.Default.FlashOn to R.string.flash_open
            FlashMode.TORCH -> Icons.Default.FlashlightOn to R.string.flash_always
        }
        ControlButton(flashIcon, stringResource(flashLabel), viewModel.flashMode != FlashMode.OFF) {
            // Moves to the next FlashMode entry in declaration order and wraps with the modulo.
            // For example, with three entries, ordinal 2 gives (2 + 1) % 3 = 0.
            viewModel.flashMode = FlashMode.entries[(viewModel.flashMode.ordinal + 1) % FlashMode.entries.size]
        }
        // Shows the chosen seconds only while the timer is enabled, otherwise the "off" text.
        // timerSeconds keeps its last value even while the timer is disabled.
        ControlButton(
            if (viewModel.isTimerEnabled) Icons.Default.Timer else Icons.Default.TimerOff,
            timerLabel(if (viewModel.isTimerEnabled) viewModel.timerSeconds else 0),
            viewModel.isTimerControlVisible
        ) {
            // Opening the timer panel closes the exposure panel, and the exposure button does the
            // reverse, so at most one panel is visible.
            viewModel.isTimerControlVisible = !viewModel.isTimerControlVisible
            viewModel.isExposureControlVisible = false
        }
        ControlButton(Icons.Default.Exposure, stringResource(R.string.exposure), viewModel.isExposureControlVisible) {
            viewModel.isExposureControlVisible = !viewModel.isExposureControlVisible
            viewModel.isTimerControlVisible = false
        }
        ControlButton(Icons.Default.GridOn, stringResource(R.string.grid), viewModel.isGridVisible) {
            viewModel.isGridVisible = !viewModel.isGridVisible
        }
        // Passing false keeps the lens and preview buttons untinted; their icon or label carries
        // their state instead.
        ControlButton(
            Icons.Default.Cameraswitch,
            stringResource(if (viewModel.isFrontCamera) R.string.front_camera else R.string.back_camera),
            false
        ) {
            viewModel.isFrontCamera = !viewModel.isFrontCamera
        }
        ControlButton(
            if (viewModel.isPreviewVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            stringResource(if (viewModel.isPreviewVisible) R.string.preview_hide else R.string.preview_show),
            false
        ) {
            viewModel.isPreviewVisible = !viewModel.isPreviewVisible
        }
    }
    if (viewModel.isTimerControlVisible) {
        Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The 0 chip is selected whenever the timer is off. Any other chip is selected only
            // when the timer is on and its seconds match timerSeconds.
            TIMER_CHOICES.forEach { seconds ->
                val selected = if (seconds == 0) !viewModel.isTimerEnabled else viewModel.isTimerEnabled && viewModel.timerSeconds == seconds
                Chip(timerLabel(seconds), selected) {
                    // Choosing 0 only disables the timer and leaves timerSeconds unchanged, so the
                    // previous delay returns when a later toggle shows it again.
                    viewModel.isTimerEnabled = seconds > 0
                    if (seconds > 0) viewModel.timerSeconds = seconds
                }
            }
        }
    }
    // The slider needs a reported, non-empty range from the camera.
    if (viewModel.isExposureControlVisible && viewModel.isExposureSupported) {
        Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // "Auto" resets the index to 0, which the EV text below shows as +0.0 EV. Dragging the
            // slider clears auto again.
            Chip(stringResource(R.string.auto_mode), viewModel.isAutoExposure) {
                viewModel.isAutoExposure = true
                viewModel.currentExposureIndex = 0
            }
            // steps counts the stops strictly between the two ends, so each integer index gets one
            // stop. For example, min -6 and max 6 give 11 steps and 13 positions. onValueChange
            // still rounds, because the reported float may fall between stops.
            Slider(
                value = viewModel.currentExposureIndex.toFloat(),
                onValueChange = {
                    viewModel.currentExposureIndex = it.roundToInt()
                    viewModel.isAutoExposure = false
                },
                valueRange = viewModel.minExposureIndex.toFloat()..viewModel.maxExposureIndex.toFloat(),
                steps = (viewModel.maxExposureIndex - viewModel.minExposureIndex - 1).coerceAtLeast(0),
                modifier = Modifier.padding(horizontal = 12.dp).weight(1f)
            )
            // EV is the index times the step. For example, index 3 with a step of 1/3 reads "+1.0
            // EV". A null step reads +0.0 whatever the index. Locale.US keeps a dot as the decimal
            // mark in every system language.
            val ev = viewModel.currentExposureIndex * (viewModel.exposureStep?.toFloat() ?: 0f)
            Text(text = String.format(Locale.US, "%+.1f EV", ev), color = Color.White, fontSize = 12.sp)
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
}

// "Off" or e.g. "5s"
@Composable
private fun timerLabel(seconds: Int): String =
    if (seconds == 0) stringResource(R.string.flash_close) else stringResource(R.string.fixed_duration_seconds, seconds)

/**
 * One camera-tab button. weight(1f) makes all six buttons share the row width equally. An active
 * button tints both icon and label yellow, and maxLines = 1 stops a long label from making the row
 * taller.
 */
@Composable
private fun RowScope.ControlButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val tint = if (active) Color(0xFFFFD60A) else Color.White
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
        Text(text = label, color = tint, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * A selected chip inverts to black text on white; an unselected one shows white text on a
 * 20%-alpha white pill.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (selected) Color.Black else Color.White,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Color.White else Color.White.copy(alpha = 0.2f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}
