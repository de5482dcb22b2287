package com.example.remote_camera.videoextraction

/** Compares exact frame-pool PTS values with delivered PTS values. */
internal object ExportedFrameCoverage {
    /** Allowed difference between an expected and a delivered timestamp. */
    const val TIMESTAMP_SKEW_US = 12L

    /**
     * Returns the expected timestamps that have no delivered timestamp within
     * [skewUs]. Both lists are walked in ascending order.
     */
    fun missing(
        expected: List<Long>,
        delivered: List<Long>,
        skewUs: Long = TIMESTAMP_SKEW_US
    ): List<Long> {
        require(skewUs >= 0L) { "Negative timestamp tolerance" }
        var deliveredIndex = 0
        val missing = mutableListOf<Long>()
        for (presentationTimeUs in expected) {
            // Delivered values too early for this expected value cannot match any later one
            // either, since both lists ascend.
            while (deliveredIndex < delivered.size &&
                delivered[deliveredIndex] < presentationTimeUs - skewUs
            ) {
                deliveredIndex += 1
            }
            val found = deliveredIndex < delivered.size &&
                delivered[deliveredIndex] <= presentationTimeUs + skewUs
            // Each delivered value matches at most one expected value. For example, expected 1000
            // and 1010 with delivered 1005 leaves 1010 missing.
            if (found) deliveredIndex += 1 else missing += presentationTimeUs
        }
        return missing
    }
}
