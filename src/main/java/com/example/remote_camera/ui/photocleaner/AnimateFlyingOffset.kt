/*
 * Tweens the horizontal offset to the target over 300 ms, suspending until it ends, then runs the
 * completion callback.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Flies the card off-screen, then invokes the completion callback. */
internal suspend fun animateFlyingOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    targetOffset: Float,
    onAnimationFinished: () -> Unit
) {
    offsetX.animateTo(
        targetValue = targetOffset,
        animationSpec = tween(durationMillis = 300)
    )
    // Skipped if the animation is cancelled, since animateTo then throws instead of returning.
    onAnimationFinished()
}
