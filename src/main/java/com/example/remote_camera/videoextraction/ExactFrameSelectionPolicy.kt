/*
 * Chooses where an exact-frame seek should land. After playback has ended, or when the request is
 * at or past a positive duration, it targets the latest non-negative decoded or consumed PTS;
 * otherwise it uses the requested time. The result is then clamped below the duration. selection
 * does the work, and seekPositionMs returns only its position.
 */
package com.example.remote_camera.videoextraction

internal object ExactFrameSelectionPolicy {

    data class Selection(
        val seekPositionMs: Long,
        val expectedCodedPtsUs: Long?
    )

    fun seekPositionMs(
        requestedPositionMs: Long,
        durationMs: Long?,
        playbackEnded: Boolean,
        lastDecodedPtsUs: Long?,
        lastConsumedPtsUs: Long?
    ): Long = selection(
        requestedPositionMs,
        durationMs,
        playbackEnded,
        lastDecodedPtsUs,
        lastConsumedPtsUs
    ).seekPositionMs

    fun selection(
        requestedPositionMs: Long,
        durationMs: Long?,
        playbackEnded: Boolean,
        lastDecodedPtsUs: Long?,
        lastConsumedPtsUs: Long?
    ): Selection {
        val requested = requestedPositionMs.coerceAtLeast(0L)
        val normalizedDuration = durationMs?.coerceAtLeast(0L)
        // For example, requested 5000 with duration 5000 takes the end case. A zero duration never
        // triggers it, so then only playbackEnded can.
        val expectedCodedPtsUs = if (
            playbackEnded ||
            (normalizedDuration != null && requested >= normalizedDuration && normalizedDuration > 0L)
        ) {
            // Takes the larger of the two timestamps, skipping nulls and negatives. It yields null
            // when neither qualifies, which falls back to the requested time.
            listOfNotNull(lastDecodedPtsUs, lastConsumedPtsUs)
                .filter { it >= 0L }
                .maxOrNull()
        } else {
            null
        }
        // Integer division truncates, so a PTS of 4_999_700 µs becomes 4999 ms.
        val effectiveMs = expectedCodedPtsUs?.div(MICROSECONDS_PER_MILLISECOND) ?: requested
        return Selection(
            seekPositionMs = legalSeekPositionMs(effectiveMs, normalizedDuration),
            expectedCodedPtsUs = expectedCodedPtsUs
        )
    }

    fun legalSeekPositionMs(
        requestedPositionMs: Long,
        durationMs: Long?
    ): Long {
        val requested = requestedPositionMs.coerceAtLeast(0L)
        val duration = durationMs?.coerceAtLeast(0L)
        // A null or zero duration gives no upper bound, so only negatives are clamped. With
        // duration 5000, a request of 7000 becomes 4999.
        return if (duration == null || duration == 0L) {
            requested
        } else {
            // Keep the seek strictly before the reported duration.
            requested.coerceIn(0L, duration - 1L)
        }
    }

    private const val MICROSECONDS_PER_MILLISECOND = 1000L
}
