/*
 * Stateless decision helpers for capturing a few timeline thumbnail anchors under time budgets.
 * They choose which frame indices to capture and in what order, whether to keep capturing, how
 * long a seek may wait, whether a failed attempt may run again, and when a phase stops being
 * owned. Callers pass in elapsed nanoseconds, revisions and flags, and get back decisions or log
 * strings. Budget carries the limits, with BOOTSTRAP and REFILL as two preset sets.
 */
package com.example.remote_camera.videoextraction

import kotlin.math.abs
import kotlin.math.max

object TimelineThumbnailBootstrap {

    const val MIN_ANCHORS = 2
    const val HARD_DEADLINE_NS = 450_000_000L
    const val SEEK_NOT_APPLIED_GRACE_NS = 250_000_000L

    private const val COPY_RESERVE_NS = 40_000_000L
    private const val FALLBACK_SEEK_BUDGET_NS = 64_000_000L
    private const val VISIBLE_FILL_BUDGET_NS = 250_000_000L
    private const val REFILL_DEADLINE_NS = 900_000_000L
    private const val MAX_ANCHORS = 6
    private const val DISTINCT_FRAME_DELTA_US = 100_000L
    private const val TIMED_OUT_MESSAGE = "timed out"
    private const val UNAVAILABLE_MESSAGE = "unavailable"
    private const val NANOS_PER_MILLISECOND = 1_000_000.0

    data class Budget(
        val hardDeadlineNs: Long,
        val visibleFillNs: Long,
        val copyReserveNs: Long = COPY_RESERVE_NS,
        val fallbackSeekNs: Long = FALLBACK_SEEK_BUDGET_NS,
    ) {
        /**
         * seekDeadlineNs subtracts copyReserveNs from the hard deadline, so the reserve must stay
         * below it, and the visible fill window may not pass it.
         */
        init {
            require(hardDeadlineNs > 0L)
            require(visibleFillNs in 0L..hardDeadlineNs)
            require(copyReserveNs in 0L until hardDeadlineNs)
            require(fallbackSeekNs > 0L)
        }

        companion object {
            val BOOTSTRAP: Budget = Budget(
                hardDeadlineNs = HARD_DEADLINE_NS,
                visibleFillNs = VISIBLE_FILL_BUDGET_NS,
            )
            /**
             * Because visibleFillNs equals the deadline here, shouldCaptureNext keeps adding
             * anchors until 900 ms. BOOTSTRAP stops adding extra anchors at 250 ms.
             */
            val REFILL: Budget = Budget(
                hardDeadlineNs = REFILL_DEADLINE_NS,
                visibleFillNs = REFILL_DEADLINE_NS,
            )
        }
    }

    enum class Phase { COMPLETED, REFILLED }

    /**
     * Indices come back in insertion order, not sorted: first, middle, last, then the midpoint of
     * the widest gap, with ties going to the earliest gap. For count=10 the target is 6, and the
     * result is [0,4,9,6,2,7].
     */
    fun anchorIndices(count: Int): List<Int> {
        if (count <= 0) return emptyList()
        if (count == 1) return listOf(0)
        if (count == 2) return listOf(0, 1)
        val target = count.coerceAtMost(MAX_ANCHORS)
        val out = mutableListOf(0)
        if (target > 1) out += (count - 1) / 2
        if (target > 2) out += count - 1
        // Keep splitting the widest gap between chosen anchors until the target is reached.
        while (out.size < target) {
            val gap = out.sorted().windowed(2).maxByOrNull { (start, end) -> end - start } ?: break
            val next = (gap[0] + gap[1]) / 2
            // The loop stops when the widest gap has no index inside it, so an index is never
            // added twice.
            if (next == gap[0] || next == gap[1]) break
            out += next
        }
        return out
    }

    /**
     * When the opening anchor is not yet done, the second anchor is tried first, so [0,4,9]
     * becomes [4,0,9]. Once it is done, the first entry is dropped.
     */
    fun pendingAnchorIndices(anchorIndices: List<Int>, openingAnchorCompleted: Boolean): List<Int> =
        if (openingAnchorCompleted) {
            anchorIndices.drop(1)
        } else if (anchorIndices.size < 2) {
            anchorIndices
        } else {
            listOf(anchorIndices[1], anchorIndices[0]) + anchorIndices.drop(2)
        }

    fun shouldCaptureNext(
        capturedAnchors: Int,
        elapsedNs: Long,
        totalAnchors: Int,
        budget: Budget,
    ): Boolean {
        // Past the hard deadline the answer is always false. Before it, capture continues until
        // min(total, 2) anchors are held, and extra anchors are taken only while inside
        // visibleFillNs. With BOOTSTRAP at 300 ms, 1 captured gives true and 2 captured gives
        // false.
        if (elapsedNs >= budget.hardDeadlineNs) return false
        return capturedAnchors < totalAnchors.coerceAtMost(MIN_ANCHORS) ||
            (capturedAnchors < totalAnchors && elapsedNs < budget.visibleFillNs)
    }

    /**
     * A candidate is accepted if its timestamp is non-negative and at least 100 000 µs from every
     * captured one. An empty list accepts any non-negative value.
     */
    fun isDistinctRepresentative(candidatePtsUs: Long, capturedPtsUs: List<Long>): Boolean =
        candidatePtsUs >= 0L &&
            capturedPtsUs.all { captured -> abs(candidatePtsUs - captured) >= DISTINCT_FRAME_DELTA_US }

    fun seekDeadlineNs(
        nowNs: Long,
        hardDeadlineNs: Long,
        pendingOrdinal: Int,
        lastCompletedCaptureNs: Long,
        budget: Budget,
    ): Long {
        require(pendingOrdinal >= 0)
        // Ordinal 0 may wait until the reserve point. Later ordinals wait max(fallback, last
        // capture time), capped at that point. With hard 450 ms, reserve 40 ms, now 100 ms and
        // last capture 30 ms, the deadline is 164 ms.
        val hardLimit = hardDeadlineNs - budget.copyReserveNs
        return when (pendingOrdinal) {
            0 -> hardLimit
            else -> {
                val duration = max(budget.fallbackSeekNs, lastCompletedCaptureNs)
                // The sum is clamped to Long.MAX_VALUE instead of wrapping negative before the
                // minOf.
                minOf(hardLimit, if (nowNs <= Long.MAX_VALUE - duration) nowNs + duration else Long.MAX_VALUE)
            }
        }
    }

    fun mayAttemptAgain(
        previous: AttemptOutcome,
        previousElapsedNs: Long,
        remainingNs: Long,
    ): Boolean = when (previous) {
        AttemptOutcome.COMPLETED -> remainingNs > 0L
        // A timeout or epoch mismatch may run again only if the time remaining is at least as long
        // as the previous attempt took.
        AttemptOutcome.TIMEOUT_UNCLAIMED,
        AttemptOutcome.TIMEOUT_CLAIMED,
        AttemptOutcome.EPOCH_MISMATCH,
        -> remainingNs >= previousElapsedNs
        AttemptOutcome.RESET_NOT_OBSERVED,
        AttemptOutcome.SEEK_NOT_APPLIED,
        AttemptOutcome.FAILED_UNAVAILABLE,
        AttemptOutcome.CANCELLED,
        -> false
    }

    fun attemptOutcomeForFailure(
        message: String?,
        claimed: Boolean,
        validationFailure: Boolean,
    ): AttemptOutcome = when {
        // The order of checks matters: a validation failure wins over any message, "timed out" is
        // matched before "unavailable", and a null message with no validation failure gives
        // CANCELLED.
        validationFailure -> AttemptOutcome.EPOCH_MISMATCH
        message.orEmpty().contains(TIMED_OUT_MESSAGE) ->
            if (claimed) AttemptOutcome.TIMEOUT_CLAIMED else AttemptOutcome.TIMEOUT_UNCLAIMED
        message.orEmpty().contains(UNAVAILABLE_MESSAGE) -> AttemptOutcome.FAILED_UNAVAILABLE
        else -> AttemptOutcome.CANCELLED
    }

    fun bootstrapStartedReport(count: Int, sinceReadyMs: Long): String =
        "timeline thumbnails bootstrap started count=$count sinceReadyMs=$sinceReadyMs"

    fun completionReport(
        phase: Phase,
        count: Int,
        codedPtsUs: List<Long>,
        elapsedNs: Long,
        outcome: AttemptOutcome,
        attempt: Int?,
        sinceLoadMs: Long?,
    ): String {
        val summary = "count=$count anchors=${codedPtsUs.size} codedPtsUs=${codedPtsUs.joinToString(",")} " +
            "elapsedMs=${elapsedNs / NANOS_PER_MILLISECOND}"
        return when (phase) {
            Phase.COMPLETED -> "timeline thumbnails completed $summary outcome=$outcome"
            // A null attempt or sinceLoadMs is printed as 0.
            Phase.REFILLED -> "timeline thumbnails refilled attempt=${attempt ?: 0} $summary " +
                "sinceLoadMs=${sinceLoadMs ?: 0L} outcome=$outcome"
        }
    }

    fun phaseAbandonedReport(
        phase: Phase,
        reason: AbandonReason,
        count: Int,
        anchors: Int,
        outcome: AttemptOutcome,
    ): String = "timeline thumbnails phase abandoned reason=$reason phase=$phase count=$count anchors=$anchors " +
        "outcome=$outcome"

    fun shouldScheduleCapture(
        requestedTimes: List<Long>,
        existingTimes: List<Long>,
        captureActive: Boolean,
        hasAnyBitmap: Boolean,
    ): Boolean = requestedTimes != existingTimes || (!captureActive && !hasAnyBitmap)

    fun canArmNextSeek(
        currentTargetRevision: Long,
        lastIssuedSeekBeforeRevision: Long,
    ): Boolean = currentTargetRevision > lastIssuedSeekBeforeRevision

    fun phaseAbandonReason(
        sameGeneration: Boolean,
        jobActive: Boolean,
        ownerRetained: Boolean,
    ): AbandonReason? = when {
        // When several conditions fail, only the first is reported, so a source change takes
        // priority over cancellation and owner replacement.
        !sameGeneration -> AbandonReason.SOURCE_CHANGED
        !jobActive -> AbandonReason.JOB_CANCELLED
        !ownerRetained -> AbandonReason.OWNER_REPLACED
        else -> null
    }

    fun phaseStillOwned(
        sameGeneration: Boolean,
        jobActive: Boolean,
        ownerRetained: Boolean,
    ): Boolean = phaseAbandonReason(sameGeneration, jobActive, ownerRetained) == null

    fun seekNotApplied(
        positionBeforeSeekMs: Long,
        positionNowMs: Long,
        revisionBeforeSeek: Long,
        currentRevision: Long,
        elapsedNs: Long,
    ): Boolean =
        elapsedNs >= SEEK_NOT_APPLIED_GRACE_NS &&
            currentRevision == revisionBeforeSeek &&
            positionNowMs == positionBeforeSeekMs

    enum class AbandonReason {
        SOURCE_CHANGED,
        JOB_CANCELLED,
        OWNER_REPLACED,
    }

    enum class AttemptOutcome {
        COMPLETED,
        TIMEOUT_UNCLAIMED,
        TIMEOUT_CLAIMED,
        EPOCH_MISMATCH,
        RESET_NOT_OBSERVED,
        SEEK_NOT_APPLIED,
        FAILED_UNAVAILABLE,
        CANCELLED,
    }
}
