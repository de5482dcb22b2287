/*
 * Decides whether a decoder output consumed after a frame-step seek belongs to that seek. A
 * SeekFence records the source generation, target revision and consumed-output serial taken before
 * the seek, and a ConsumedFinal describes the latest consumed output. authoritativeAnchor confirms
 * the current anchor by exact match. Each of the three completed checks first requires
 * isNewOutputForSeek, then applies a phase-specific PTS test, and returns the accepted PTS or
 * null.
 */
package com.example.remote_camera.videoextraction

/**
 * Validates consumed decoder-output evidence against an explicit frame-step seek.
 *
 * An output only counts for a seek when the source generation is unchanged,
 * the target revision advanced by exactly one, and its serial is newer than
 * the one recorded before the seek.
 */
object FrameStepPresentationPolicy {

    data class SeekFence(
        val sourceGeneration: Long,
        val targetRevisionBeforeSeek: Long,
        val consumedFinalSerialBeforeSeek: Long,
    )

    data class ConsumedFinal(
        val sourceGeneration: Long,
        val targetRevision: Long,
        val serial: Long,
        val codedPtsUs: Long,
    )

    fun authoritativeAnchor(
        expectedSourceGeneration: Long,
        currentSourceGeneration: Long,
        expectedTargetRevision: Long,
        currentTargetRevision: Long,
        expectedConsumedFinalSerial: Long,
        consumedFinal: ConsumedFinal,
    ): Long? = consumedFinal.codedPtsUs.takeIf {
        /**
         * A serial of 0 or less means nothing was consumed, so no anchor is returned; otherwise
         * every generation, revision and serial must match exactly.
         */
        expectedConsumedFinalSerial > 0L &&
            currentSourceGeneration == expectedSourceGeneration &&
            currentTargetRevision == expectedTargetRevision &&
            consumedFinal.sourceGeneration == expectedSourceGeneration &&
            consumedFinal.targetRevision == expectedTargetRevision &&
            consumedFinal.serial == expectedConsumedFinalSerial &&
            it >= 0L
    }

    fun completedDirect(
        anchorPtsUs: Long,
        candidatePtsUs: Long,
        forward: Boolean,
        fence: SeekFence,
        currentSourceGeneration: Long,
        currentTargetRevision: Long,
        consumedFinal: ConsumedFinal,
    ): Long? =
        candidatePtsUs.takeIf {
            // Forward needs a PTS above the anchor, and reverse needs one in [0, anchor). For
            // example, anchor 40000, forward candidate 73367 and consumed PTS 73367 returns 73367,
            // while consumed PTS 73366 returns null.
            isNewOutputForSeek(fence, currentSourceGeneration, currentTargetRevision, consumedFinal) &&
                (
                    if (forward) candidatePtsUs > anchorPtsUs
                    else 0L <= candidatePtsUs &&
                        candidatePtsUs < anchorPtsUs
                    ) &&
                consumedFinal.codedPtsUs == candidatePtsUs
        }

    fun completedForwardDiscovery(
        anchorPtsUs: Long,
        indexedNextPtsUs: Long?,
        fence: SeekFence,
        currentSourceGeneration: Long,
        currentTargetRevision: Long,
        consumedFinal: ConsumedFinal,
    ): Long? = indexedNextPtsUs.takeIf {
        // A null index entry always fails here, since null?.let yields null and null == true is
        // false.
        isNewOutputForSeek(fence, currentSourceGeneration, currentTargetRevision, consumedFinal) &&
            it?.let { nextPtsUs ->
                nextPtsUs > anchorPtsUs &&
                    consumedFinal.codedPtsUs == nextPtsUs
            } == true
    }

    fun completedReverseProbe(
        anchorPtsUs: Long,
        fence: SeekFence,
        currentSourceGeneration: Long,
        currentTargetRevision: Long,
        consumedFinal: ConsumedFinal,
    ): Long? =
        consumedFinal.codedPtsUs.takeIf {
            // Unlike the direct reverse check, a probe output exactly at the anchor is accepted.
            isNewOutputForSeek(fence, currentSourceGeneration, currentTargetRevision, consumedFinal) &&
                0L <= it &&
                it <= anchorPtsUs
        }

    private fun isNewOutputForSeek(
        fence: SeekFence,
        currentSourceGeneration: Long,
        currentTargetRevision: Long,
        consumedFinal: ConsumedFinal,
    ): Boolean {
        // Guards the + 1 below, which would otherwise wrap to Long.MIN_VALUE.
        if (fence.targetRevisionBeforeSeek == Long.MAX_VALUE) return false
        val expectedTargetRevision = fence.targetRevisionBeforeSeek + 1L
        // For example, with fence generation 3, revision 7 and serial 20, an output is accepted
        // only with generation 3 and revision 8 on both the current and consumed sides, and a
        // serial of 21 or more.
        return currentSourceGeneration == fence.sourceGeneration &&
            currentTargetRevision == expectedTargetRevision &&
            consumedFinal.sourceGeneration == fence.sourceGeneration &&
            consumedFinal.targetRevision == expectedTargetRevision &&
            consumedFinal.serial > fence.consumedFinalSerialBeforeSeek &&
            consumedFinal.codedPtsUs >= 0L
    }
}
