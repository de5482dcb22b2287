/*
 * Normalizes watermark opacity and rotation, replaces non-finite input with defaults, and converts
 * each value to rounded thousandths.
 */
package com.example.remote_camera.videoextraction.watermark

import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

object WatermarkAppearancePolicy {
    const val MIN_OPACITY = 0.10f
    const val MAX_OPACITY = 1f

    fun opacity(value: Float): Float {
        // NaN or infinity gives full opacity, not the minimum.
        if (!value.isFinite()) return MAX_OPACITY
        return value.coerceIn(MIN_OPACITY, MAX_OPACITY)
    }

    fun rotation(degrees: Float): Float {
        if (!degrees.isFinite()) return 0f
        var normalized = degrees % 360f
        // Folds the signed remainder into (-180, 180]: 270 becomes -90 and -180 becomes 180.
        if (normalized <= -180f) normalized += 360f
        else if (normalized > 180f) normalized -= 360f
        return if (normalized == 0f) 0f else normalized
    }

    fun snappedRotation(degrees: Float): Float {
        val normalized = rotation(degrees)
        val quadrant = round(normalized / 90f) * 90f
        // Snaps only within 3 degrees of a quarter turn, e.g. 88 to 90; rotation turns a -180
        // quadrant into 180.
        return if (abs(normalized - quadrant) <= 3f) rotation(quadrant) else normalized
    }

    fun rotationMillidegrees(degrees: Float): Int = (rotation(degrees) * 1_000f).roundToInt()

    fun opacityThousandths(value: Float): Int = (opacity(value) * 1_000f).roundToInt()
}
