package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Animates the rotation back to zero when a release doesn't pass the threshold. */
internal suspend fun resetRotation(rotation: Animatable<Float, AnimationVector1D>) {
    // Uses Animatable's default spring, unlike the 300 ms tween used for fly-off.
    rotation.animateTo(0f)
}
