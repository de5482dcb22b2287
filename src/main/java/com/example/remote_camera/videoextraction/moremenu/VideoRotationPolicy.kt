/*
 * Keeps rotation in 0..359 and advances it by quarter turns.
 */
package com.example.remote_camera.videoextraction.moremenu

object VideoRotationPolicy {
    const val STEP_DEGREES = 90
    const val FULL_TURN_DEGREES = 360

    fun normalize(degrees: Int): Int {
        val remainder = degrees % FULL_TURN_DEGREES
        // Kotlin % keeps the sign, so -90 % 360 is -90, which is shifted to 270.
        return if (remainder < 0) remainder + FULL_TURN_DEGREES else remainder
    }

    fun next(currentDegrees: Int): Int = normalize(currentDegrees + STEP_DEGREES)
}
