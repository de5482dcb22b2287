package com.example.remote_camera.videoextraction

/**
 * Chooses the next integer millisecond seek for a frame step.
 *
 * * Forward seeks directly to a known adjacent PTS, or otherwise one
 *   millisecond past the anchor's millisecond.
 * * Reverse seeks directly to a known previous PTS, or otherwise probes one
 *   millisecond below the anchor's millisecond.
 */
object FrameStepTargetPolicy {

    enum class Phase {
        DIRECT,
        FORWARD_DISCOVERY,
        REVERSE_PROBE,
    }

    sealed interface Decision {
        data class Seek(
            val positionMs: Long,
            val candidatePtsUs: Long?,
            val phase: Phase,
        ) : Decision

        data class Complete(val codedPtsUs: Long) : Decision
        data object NoOpBoundary : Decision

        /** Same display millisecond; dispatching another seek cannot advance. */
        data object UnaddressableSameMillisecond : Decision
    }

    fun initialDecision(
        anchorPtsUs: Long,
        indexedAdjacentPtsUs: Long?,
        durationUs: Long,
        forward: Boolean,
    ): Decision {
        // A negative anchor is treated as the origin. A negative durationUs below skips every
        // duration bound.
        val anchor = anchorPtsUs.coerceAtLeast(0L)
        if (!forward && anchor == 0L) return Decision.NoOpBoundary
        // Already at or past the known end: nothing to step forward to.
        if (forward && durationUs >= 0L && anchor >= durationUs) {
            return Decision.NoOpBoundary
        }
        // A previous PTS must lie in [0, anchor), and a next one strictly after the anchor.
        // Anything else is treated as unknown.
        val known = indexedAdjacentPtsUs?.takeIf { if (forward) it > anchor else it in 0..<anchor }
        if (known != null) return directDecision(anchor, known)

        val anchorFloorMs = anchor / MICROSECONDS_PER_MILLISECOND
        return if (forward) {
            // Example: anchor 33_366 us has floor 33 ms, so the target is 34 ms.
            val target = anchorFloorMs + 1L
            // Do not probe past the last whole millisecond of a known duration.
            if (durationUs >= 0L &&
                target > durationUs / MICROSECONDS_PER_MILLISECOND
            ) {
                Decision.NoOpBoundary
            } else {
                Decision.Seek(target, null, Phase.FORWARD_DISCOVERY)
            }
        } else {
            // Example: anchor 33_366 us probes 32 ms. Anchors below 1_000 us probe 0 ms.
            Decision.Seek(
                (anchorFloorMs - 1L).coerceAtLeast(0L),
                null,
                Phase.REVERSE_PROBE,
            )
        }
    }

    fun reverseAfterProbe(
        anchorPtsUs: Long,
        indexedPreviousPtsUs: Long?,
        probeConsumedPtsUs: Long,
    ): Decision {
        val anchor = anchorPtsUs.coerceAtLeast(0L)
        val known = indexedPreviousPtsUs?.takeIf { it in 0..<anchor }
        if (known == null) return Decision.NoOpBoundary
        val decision = directDecision(anchor, known)
        // If the probe already decoded the known previous frame, complete without another seek. An
        // UnaddressableSameMillisecond result is returned unchanged.
        return if (decision is Decision.Seek && probeConsumedPtsUs == known) {
            Decision.Complete(known)
        } else {
            decision
        }
    }

    /**
     * Derive the millisecond position present UI should display from a real
     * coded PTS, rounding up to the next whole millisecond.
     */
    fun displayPositionMs(codedPtsUs: Long): Long {
        val safePtsUs = codedPtsUs.coerceAtLeast(0L)
        // Rounds up. Example: 33_366 us gives 34 ms, and 33_000 us gives 33 ms.
        return safePtsUs / MICROSECONDS_PER_MILLISECOND +
            if (safePtsUs % MICROSECONDS_PER_MILLISECOND == 0L) 0L else 1L
    }

    private fun directDecision(anchorPtsUs: Long, candidatePtsUs: Long): Decision {
        // Integer division truncates. Example: candidate 33_366 us and anchor 33_900 us both give
        // 33 ms, so they are unaddressable.
        val candidateMs = candidatePtsUs / MICROSECONDS_PER_MILLISECOND
        val anchorMs = anchorPtsUs / MICROSECONDS_PER_MILLISECOND
        return if (candidateMs == anchorMs) {
            // Destination and anchor share the same millisecond, so a
            // millisecond seek cannot reach the candidate.
            Decision.UnaddressableSameMillisecond
        } else {
            Decision.Seek(candidateMs, candidatePtsUs, Phase.DIRECT)
        }
    }

    private const val MICROSECONDS_PER_MILLISECOND = 1_000L
}
