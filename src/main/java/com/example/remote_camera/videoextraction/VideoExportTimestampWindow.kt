package com.example.remote_camera.videoextraction

/** Quellzeit-Fenster [startUs, endUs) eines Exports in Mikrosekunden. */
class VideoExportTimestampWindow(
    val startUs: Long,
    val durationUs: Long,
) {
    val endUs: Long
    init {
        require(startUs >= 0) { "Negative export start" }
        // The second bound keeps startUs + durationUs from overflowing Long.
        require(durationUs > 0 && startUs <= Long.MAX_VALUE - durationUs) {
            "Invalid export duration"
        }
        endUs = startUs + durationUs
    }

    /** True, sobald die Quellzeit das Fenster-Ende erreicht. */
    fun isPastEnd(sourceTimeUs: Long): Boolean = sourceTimeUs >= endUs

    /** Zeit relativ zu [startUs], oder null außerhalb des Fensters. */
    fun relativeTimeUs(sourceTimeUs: Long): Long? {
        // The window is half-open. Example: start 1000 and duration 500 map 1499 to 499, but 1500
        // to null.
        if (sourceTimeUs < startUs || sourceTimeUs >= endUs) return null
        return sourceTimeUs - startUs
    }
}
