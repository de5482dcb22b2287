/*
 * Shows a bottom-anchored modal panel in a Compose Dialog, then reaches the dialog's platform
 * Window to size and style it. Dp constants are converted to pixels on each composition, and the
 * backdrop drawable is remembered. After each successful composition, the window, pixel sizes and
 * drawable go to applyPanelWindow. A posted second pass repeats that styling and requests focus
 * only while the dialog view is still attached.
 */
package com.example.remote_camera.ui.videoextraction

import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Shared by the window layout and the content Box, so both heights stay equal.
 */
val WatermarkPanelHeight: Dp = 648.dp
val WatermarkPanelCornerRadius: Dp = 38.dp

private val PanelBlurRadius = 24.dp

/**
 * A modal [Dialog] hosting [content] in a full-width panel of [WatermarkPanelHeight] anchored to the bottom
 * of the screen. The window uses a rounded backdrop drawable instead of dimming, and on Android 12+ it also
 * blurs what is behind it.
 */
@Composable
fun WatermarkLibraryWindow(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // Rounded to whole pixels because Window.setLayout takes ints; at density 2.0, 648dp becomes
    // 1296 px.
    val panelHeightPx = with(density) { WatermarkPanelHeight.roundToPx() }
    val panelBlurRadiusPx = with(density) { PanelBlurRadius.roundToPx() }
    val panelCornerRadiusPx = with(density) { WatermarkPanelCornerRadius.toPx() }
    // Keyed on the pixel radius, so a new drawable is built only when density changes that value.
    val panelBackdrop = remember(panelCornerRadiusPx) {
        PanelBlurOutlineDrawable(panelCornerRadiusPx)
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val dialogView = LocalView.current
        // Null when the view's parent is not a DialogWindowProvider, in which case no window
        // styling happens.
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful recomposition, so the window styling is reapplied
        // each time.
        SideEffect {
            dialogWindow?.let { window ->
                applyPanelWindow(window, panelHeightPx, panelBlurRadiusPx, panelBackdrop)
                // Apply again once the dialog is attached, since the platform may reset the window layout.
                dialogView.post {
                    if (dialogView.isAttachedToWindow) {
                        applyPanelWindow(window, panelHeightPx, panelBlurRadiusPx, panelBackdrop)
                        requestPanelViewFocus(dialogView)
                    }
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WatermarkPanelHeight),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

private fun applyPanelWindow(
    window: Window,
    heightPx: Int,
    blurRadiusPx: Int,
    backdrop: PanelBlurOutlineDrawable,
) {
    window.setGravity(Gravity.BOTTOM)
    window.setLayout(MATCH_PARENT, heightPx)
    // Both the dim flag and the dim amount are cleared, so nothing darkens the screen behind the
    // panel.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    window.setDimAmount(0f)
    window.setBackgroundDrawable(backdrop)
    // The blur-behind attributes and setBackgroundBlurRadius exist only from API 31 (S).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        window.attributes = window.attributes.apply {
            flags = flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
            blurBehindRadius = blurRadiusPx
        }
        window.setBackgroundBlurRadius(blurRadiusPx)
    }
}

private fun requestPanelViewFocus(view: View) {
    // Skipped when the view already holds focus.
    if (!view.hasFocus()) view.requestFocus()
}
