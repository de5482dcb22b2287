/*
 * Builds the selectable fixed durations in tenths of a second and converts between tenths, seconds
 * and display text. Options step by 0.1 s up to 5.0 s, then by whole seconds up to a 59 s cap.
 */
package com.example.remote_camera.videoextraction.moremenu

import kotlin.math.abs
import kotlin.math.roundToInt

object FixedDurationOptions {
    const val MINIMUM_TENTHS = 10
    const val MAXIMUM_TENTHS = 590
    const val FRACTIONAL_THRESHOLD_TENTHS = 50

    fun availableTenths(maxDurationSeconds: Int): List<Int> {
        // For example, 12 s gives a maximum of 120, so the options are 10..50 followed by 60, 70
        // up to 120. Zero or negative seconds clamp to 10, leaving only [10].
        val maximum = minOf(maxOf(maxDurationSeconds * 10, MINIMUM_TENTHS), MAXIMUM_TENTHS)
        if (maximum <= FRACTIONAL_THRESHOLD_TENTHS) return (MINIMUM_TENTHS..maximum).toList()
        val fractional = (MINIMUM_TENTHS..FRACTIONAL_THRESHOLD_TENTHS).toList()
        val thresholdIntegerSeconds = FRACTIONAL_THRESHOLD_TENTHS / 10
        val integer = ((thresholdIntegerSeconds + 1)..(maximum / 10)).map { it * 10 }
        return fractional + integer
    }

    fun displayText(tenths: Int): String {
        val fractional = tenths % 10
        return if (fractional == 0) "${tenths / 10}" else "${tenths / 10}.$fractional"
    }

    fun nearestIndex(options: List<Int>, tenths: Int): Int {
        if (options.isEmpty()) return 0
        var nearest = 0
        var distance = Int.MAX_VALUE
        options.forEachIndexed { index, option ->
            val optionDistance = abs(option - tenths)
            // The strict < keeps the earlier option when two options tie.
            if (optionDistance < distance) {
                nearest = index
                distance = optionDistance
            }
        }
        return nearest
    }

    fun secondsToTenths(seconds: Double): Int = (seconds * 10.0).roundToInt()
    fun tenthsToSeconds(tenths: Int): Double = tenths / 10.0
}
