package com.example.remote_camera.videoextraction

/**
 * Bounds framework decoder positioning by actual sample evidence.
 *
 * The policy maps the requested position back to an initial probe position
 * and, after an observed overshoot, to a strictly earlier probe position that
 * never goes below the timeline origin.
 */
object FrameworkVideoSeekPolicy {

    const val MIN_PREROLL_US = 1_000_000L
    const val MAX_PROBE_ATTEMPTS = 4

    fun initialProbeUs(
        desiredTimeUs: Long,
        timelineOriginUs: Long,
        prerollUs: Long = MIN_PREROLL_US,
    ): Long {
        val origin = timelineOriginUs.coerceAtLeast(0L)
        // Example: desired 5_000_000, origin 0, preroll 1_000_000 gives 4_000_000. A desired time
        // below the origin is raised first, and a negative preroll counts as zero.
        return (desiredTimeUs.coerceAtLeast(origin) - prerollUs.coerceAtLeast(0L))
            .coerceAtLeast(origin)
    }

    /**
     * Returns a strictly earlier seek position after the observed sample
     * overshot the desired time, or null when there is no earlier position.
     * A probe already at the origin has no earlier retry.
     */
    fun retryProbeUs(
        desiredTimeUs: Long,
        currentProbeUs: Long,
        observedSampleTimeUs: Long,
        timelineOriginUs: Long,
    ): Long? {
        val origin = timelineOriginUs.coerceAtLeast(0L)
        if (observedSampleTimeUs < 0 || observedSampleTimeUs <= desiredTimeUs) return null
        if (currentProbeUs <= origin) return null

        val overshoot = observedSampleTimeUs - desiredTimeUs
        // Retreat at least one second, and one microsecond past the overshoot so the next probe
        // lands before the desired time. Example: probe 4_000_000, desired 5_000_000, observed
        // 5_200_000 gives a retry at 3_000_000. The MAX_VALUE check avoids overflow.
        val retreat = maxOf(
            MIN_PREROLL_US,
            if (overshoot == Long.MAX_VALUE) Long.MAX_VALUE else overshoot + 1L,
        )
        val nextProbe = (currentProbeUs - retreat).coerceAtLeast(origin)
        return nextProbe.takeIf { it < currentProbeUs }
    }
}
