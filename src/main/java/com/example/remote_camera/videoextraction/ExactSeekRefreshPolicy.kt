package com.example.remote_camera.videoextraction

/**
 * Picks a nearby priming position for an exact seek that targets the current
 * position, and recognizes when the seek back from that priming position has
 * completed.
 */
internal object ExactSeekRefreshPolicy {

    fun primingPositionMs(
        targetPositionMs: Long,
        currentPositionMs: Long,
        durationMs: Long
    ): Long? {
        val duration = durationMs.coerceAtLeast(0L)
        val target = targetPositionMs.coerceIn(0L, duration)
        // Priming is only needed when the player already sits on the target. Otherwise return null
        // so the caller seeks directly.
        if (currentPositionMs != target) return null
        return when {
            // Step one millisecond forward, or back at the end. For example, target 5000 of 5000
            // primes at 4999. A zero duration gives null.
            target < duration -> target + 1L
            target > 0L -> target - 1L
            else -> null
        }
    }

    /**
     * True when the source is unchanged, the target revision advanced past the
     * one captured before priming, and the current target lies within one
     * millisecond of the priming position.
     */
    fun completedPrimingReset(
        primingPositionMs: Long,
        expectedSourceGeneration: Long,
        currentSourceGeneration: Long,
        revisionBeforePrime: Long,
        currentTargetRevision: Long,
        currentTargetUs: Long
    ): Boolean {
        if (
            currentSourceGeneration != expectedSourceGeneration ||
            currentTargetRevision <= revisionBeforePrime
        ) return false

        val primingUs =
            primingPositionMs.coerceAtLeast(0L) * 1_000L
        // The lower bound is clamped at zero, and the upper bound saturates instead of
        // overflowing.
        return currentTargetUs in (primingUs - TARGET_MATCH_TOLERANCE_US).coerceAtLeast(0L)..(
            if (primingUs > Long.MAX_VALUE - TARGET_MATCH_TOLERANCE_US) Long.MAX_VALUE
            else primingUs + TARGET_MATCH_TOLERANCE_US
            )
    }

    private const val TARGET_MATCH_TOLERANCE_US = 1_000L
}
