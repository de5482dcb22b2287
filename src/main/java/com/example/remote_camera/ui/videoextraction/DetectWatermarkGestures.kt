/*
 * Turns touch gestures into live edits of a watermark's size, rotation and placement within the
 * content rectangle. Each gesture reads events in the Initial pass and consumes them, reports the
 * edit start through onEdit, then for every event scales widthRatio, accumulates and snaps
 * rotation, and moves the placement by the pan turned into the watermark's rotated frame. State
 * holders are read on every event, so caller updates take effect mid-gesture, and persistCurrent
 * runs when the gesture ends.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.remote_camera.videoextraction.watermark.WatermarkAppearancePolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkLayoutPolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkPlacement
import kotlin.math.cos
import kotlin.math.sin

internal suspend fun PointerInputScope.detectWatermarkGestures(
    enabled: Boolean,
    content: WatermarkLayoutPolicy.FloatRect,
    aspect: Float,
    onEdit: State<(Boolean) -> Unit>,
    rotation: MutableFloatState,
    widthRatio: MutableFloatState,
    placement: MutableState<WatermarkPlacement>,
    currentRect: State<WatermarkLayoutPolicy.FloatRect>,
    persistCurrent: State<() -> Unit>,
) {
    // When disabled the function returns at once and no gesture is handled.
    if (!enabled) return
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        down.consume()
        onEdit.value(true)
        // Rotation accumulates unsnapped from the stored value, so small per-event turns add up
        // instead of being lost to snapping each time.
        var cumulativeRotation = rotation.floatValue
        try {
            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                val pan = event.calculatePan()
                // Rotate the pan by the watermark's current rotation angle
                val angle = Math.toRadians(rotation.floatValue.toDouble())
                // Standard 2D rotation of the pan vector; at 90 degrees a pan of (10, 0) becomes
                // (0, 10).
                val localPan =
                    Offset(
                        x = (pan.x * cos(angle) - pan.y * sin(angle)).toFloat(),
                        y = (pan.x * sin(angle) + pan.y * cos(angle)).toFloat(),
                    )
                // Falls back to currentRect when placeInContent returns null; this rect uses the
                // width ratio from before this event's zoom.
                val activeRect =
                    WatermarkLayoutPolicy.placeInContent(
                        content = content,
                        watermarkAspect = aspect,
                        scale = widthRatio.floatValue,
                        placement = placement.value,
                    ) ?: currentRect.value
                val nextWidthRatio =
                    WatermarkLayoutPolicy.clampScale(widthRatio.floatValue * event.calculateZoom())
                widthRatio.floatValue = nextWidthRatio
                cumulativeRotation += event.calculateRotation()
                rotation.floatValue =
                    WatermarkAppearancePolicy.snappedRotation(cumulativeRotation)
                placement.value =
                    WatermarkLayoutPolicy.placementForCenter(
                        centerX = activeRect.centerX + localPan.x,
                        centerY = activeRect.centerY + localPan.y,
                        content = content,
                        watermarkAspect = aspect,
                        scale = widthRatio.floatValue,
                    )
                event.changes.forEach { it.consume() }
                // The gesture ends once no pointer is still pressed.
                if (event.changes.none { it.pressed }) {
                    break
                }
            }
        } finally {
            // Runs both on normal release and on cancellation, so the last state is saved either
            // way.
            persistCurrent.value()
        }
    }
}
