package com.example.remote_camera.videoextraction

/**
 * Gleichmäßige Zeitpunkte/Buckets für die asynchrone Timeline-Miniaturbild-Anzeige.
 */
object TimelineThumbnailSampling {
    /** Genau [count] Zeitpunkte über die gesamte exclusive Duration; vorderer Rand = 0. */
    fun timePoints(durationMs: Long, count: Int): List<Long> =
        if (durationMs <= 0 || count <= 0) {
            // A zero or negative duration or count yields no points rather than throwing.
            emptyList()
        } else {
            (0 until count).map { index ->
                (durationMs.toDouble() * index / count).toLong()
            }
        }

    /** Bildet eine Zeit auf exakt einen Bucket über die gesamte Duration ab. */
    fun bucketIndex(positionMs: Long, durationMs: Long, count: Int): Int? =
        if (durationMs <= 0 || count <= 0) {
            null
        } else {
            // Example: duration 1000 and count 4 give points 0, 250, 500, 750. A position of 1000
            // would compute bucket 4, so it is clamped to the last bucket, 3.
            val boundedPosition = positionMs.coerceIn(0, durationMs)
            ((boundedPosition.toDouble() / durationMs) * count).toInt().coerceIn(0, count - 1)
        }
}
