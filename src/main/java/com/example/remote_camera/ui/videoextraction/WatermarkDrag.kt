/*
 * Resizes a watermark by dragging a corner handle while its center stays fixed. The rect and
 * rotation are captured at drag start, and each event turns the total drag into a clamped width
 * ratio and a new placement around the captured center. Ending or cancelling the gesture calls the
 * persist callback.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.remote_camera.videoextraction.watermark.WatermarkLayoutPolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkPlacement

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * 预览画布上拖动水印角手柄缩放水印，中心保持不变。当前矩形/旋转/persistCurrent 通过 State 读取，
 * 手势刷新不重启 detectDragGestures 输入区域。
 */
internal suspend fun PointerInputScope.watermarkDrag(
    currentRect: State<WatermarkLayoutPolicy.FloatRect>,
    currentRotation: State<Float>,
    persistCurrent: State<() -> Unit>,
    signX: Float,
    signY: Float,
    content: WatermarkLayoutPolicy.FloatRect,
    aspect: Float,
    widthRatio: MutableFloatState,
    placement: MutableState<WatermarkPlacement>
) {
    // 锁定状态：手势生命周期内不随 State 变化。
    var liveRect = currentRect.value
    // Held in radians, converted from the degrees in currentRotation at drag start.
    var rotation = 0.0
    // dragX and dragY sum every delta since drag start, so scale is measured against the captured
    // rect instead of compounding per event.
    var dragX = 0f
    var dragY = 0f
    // Scale projects the moved corner, in local axes, onto the original corner vector
    // (signX·halfW, signY·halfH) and divides by that vector's squared length. For a 100×50 rect
    // with no rotation, both signs +1, dragged by (10, 5), this gives (60·50 + 30·25) / (2500 +
    // 625) = 1.2, so the width becomes 120. widthRatio is written before placementForCenter reads
    // it, so the placement uses the clamped value.
    detectDragGestures(
        onDragStart = {
            liveRect = currentRect.value
            rotation = Math.toRadians(currentRotation.value.toDouble())
            dragX = 0f
            dragY = 0f
        },
        onDragEnd = { persistCurrent.value() },
        onDragCancel = { persistCurrent.value() },
        onDrag = { change, drag ->
            change.consume()
            dragX += drag.x
            dragY += drag.y
            // 将累计拖动量旋转到水印自身坐标系
            val localDx = (dragX * cos(rotation) + dragY * sin(rotation)).toFloat()
            val localDy = (-dragX * sin(rotation) + dragY * cos(rotation)).toFloat()
            val halfW = liveRect.width / 2f
            val halfH = liveRect.height / 2f
            val scaleDelta = (abs(signX * halfW + localDx) * halfW +
                abs(signY * halfH + localDy) * halfH) / (halfW * halfW + halfH * halfH)
            val scaledWidth = liveRect.width * scaleDelta
            widthRatio.floatValue = WatermarkLayoutPolicy.clampScale(scaledWidth / content.width)
            placement.value =
                WatermarkLayoutPolicy.placementForCenter(
                    liveRect.centerX,
                    liveRect.centerY,
                    content,
                    aspect,
                    widthRatio.floatValue
                )
        }
    )
}
