package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Applies one drag delta without animating; tilt follows offset, so -250 px gives -5 degrees.
 */
suspend fun swipeDragSnap(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    rotation: Animatable<Float, AnimationVector1D>
) {
    val newX = (offsetX.value + dragAmount)
    offsetX.snapTo(newX)
    // Tilt the card 20 degrees for every 1000 px of horizontal offset
    rotation.snapTo(newX / 1000f * 20f)
}
