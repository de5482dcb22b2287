package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Rotates the flying card to its target angle over the same duration as the offset animation. */
internal suspend fun animateFlyingRotation(
    rotation: Animatable<Float, AnimationVector1D>,
    targetRotation: Float
) {
    // Keep this 300 ms tween in step with animateFlyingOffset. The call suspends until the
    // rotation finishes.
    rotation.animateTo(
        targetValue = targetRotation,
        animationSpec = tween(durationMillis = 300)
    )
}
