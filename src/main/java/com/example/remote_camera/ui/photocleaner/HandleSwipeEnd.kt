/*
 * Decides what a drag release does: an offset past the threshold in either direction reports a
 * swipe with its direction, offset and rotation, while anything else animates the card back to
 * center. On the reset path, the rotation reset runs in a separate coroutine alongside the offset
 * reset, and the call returns once the offset is back at zero.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Converts release offset into either a swipe action or a spring-back reset. */
internal suspend fun handleSwipeEnd(
    scope: CoroutineScope,
    offsetX: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    onSwipe: (SwipeDirection, Float, Float) -> Unit
) {
    val currentOffset = offsetX.value
    val currentRotation = rotation.value

    // Comparisons are strict; with threshold 200, -250 swipes left, 250 swipes right, and exactly
    // 200 springs back.
    when {
        currentOffset < -threshold -> {
            onSwipe(SwipeDirection.Left, currentOffset, currentRotation)
        }
        currentOffset > threshold -> {
            onSwipe(SwipeDirection.Right, currentOffset, currentRotation)
        }
        else -> {
            // Launched so that rotation and offset reset at the same time.
            scope.launch { resetRotation(rotation) }
            offsetX.animateTo(targetValue = 0f)
        }
    }
}
