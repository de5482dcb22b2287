package com.example.remote_camera.videoextraction

import androidx.media3.common.C

/**
 * Example: duration 10_000_000 with origin 2_000_000 gives 8_000_000. A negative origin counts as
 * zero, and an origin past the duration gives zero.
 */
internal object FrameworkVideoTimelinePolicy {
    /**
     * Returns the advertised duration minus the non-negative timeline origin, never below zero.
     * An unset duration (C.TIME_UNSET) is passed through unchanged.
     */
    fun normalizedDurationUs(advertisedDurationUs: Long, timelineOriginUs: Long): Long =
        if (advertisedDurationUs == C.TIME_UNSET) C.TIME_UNSET
        else (advertisedDurationUs - timelineOriginUs.coerceAtLeast(0L)).coerceAtLeast(0L)
}
