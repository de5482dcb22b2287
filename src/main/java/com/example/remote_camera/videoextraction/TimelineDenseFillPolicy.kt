/*
 * Holds the limits, planning step, stop rules and log strings for a loop that fills unfilled
 * timeline slots. The loop calls plan with slot timestamps, unfilled indices and targets already
 * tried, then asks shouldContinue whether to stop, using the Outcome it returns. The report
 * functions only format log lines; isIdle combines player state flags.
 */
package com.example.remote_camera.videoextraction

internal object TimelineDenseFillPolicy {
    const val MAX_ITERATIONS = 32
    const val WALL_CLOCK_CAP_MS = 120_000L
    const val ITERATION_DEADLINE_MS = 12_000L
    const val SEEK_RESET_WAIT_MS = 1_500L
    const val HARVEST_POLL_MS = 60L
    const val IDLE_RECHECK_MS = 250L
    const val MAX_EMPTY_ITERATIONS = 2

    /**
     * FILLED, CANCELLED and UNAVAILABLE are never returned by shouldContinue.
     */
    enum class Outcome {
        FILLED, NO_PROGRESS, ITERATIONS_EXHAUSTED,
        WALL_CLOCK_EXCEEDED, CANCELLED, UNAVAILABLE,
    }

    data class Plan(val targetIndex: Int, val slotIndices: List<Int>)

    /**
     * Example: times [0,100,200,300], unfilled {3,1,2}, attempted {3} gives ordered [1,2,3],
     * target 2 and slots [1,2].
     */
    fun plan(
        times: List<Long>,
        unfilledIndices: Collection<Int>,
        attemptedTargets: Collection<Int>,
    ): Plan? {
        /**
         * Indices outside times are dropped before sorting by timestamp.
         */
        val ordered = unfilledIndices
            .filter { it in times.indices }
            .sortedBy { times[it] }
        if (ordered.isEmpty()) return null
        /**
         * The latest untried slot is chosen; null once every unfilled slot has been attempted.
         */
        val target = ordered.lastOrNull { it !in attemptedTargets } ?: return null
        val targetTime = times[target]
        /**
         * Every unfilled slot at or before the target time is included, the target itself as well.
         */
        val slots = ordered.filter { times[it] <= targetTime }
        return Plan(target, slots)
    }

    fun shouldContinue(
        iteration: Int,
        elapsedMs: Long,
        consecutiveEmptyIterations: Int,
    ): Outcome? = when {
        // Checks run in this order, so when several limits are hit NO_PROGRESS is reported; null
        // means keep going.
        consecutiveEmptyIterations >= MAX_EMPTY_ITERATIONS -> Outcome.NO_PROGRESS
        iteration >= MAX_ITERATIONS -> Outcome.ITERATIONS_EXHAUSTED
        elapsedMs >= WALL_CLOCK_CAP_MS -> Outcome.WALL_CLOCK_EXCEEDED
        else -> null
    }

    fun startedReport(
        count: Int,
        unfilled: Int,
    ): String = "timeline dense fill started count=$count unfilled=$unfilled"

    fun iterationReport(
        iteration: Int,
        targetIndex: Int,
        targetMs: Long,
        plannedSlots: Int,
        capturedSlots: Int,
        elapsedMs: Long,
    ): String = "timeline dense fill iteration=$iteration" +
        " targetIndex=$targetIndex targetMs=$targetMs" +
        " planned=$plannedSlots captured=$capturedSlots elapsedMs=$elapsedMs"

    fun completionReport(
        count: Int,
        filled: Int,
        iterations: Int,
        elapsedMs: Long,
        outcome: Outcome,
    ): String = "timeline dense fill completed count=$count filled=$filled" +
        " iterations=$iterations elapsedMs=$elapsedMs outcome=$outcome"

    /**
     * True only when prepared and none of the listed activities or failure is present.
     */
    fun isIdle(
        prepared: Boolean,
        playing: Boolean,
        scrubbing: Boolean,
        stepSelectionActive: Boolean,
        exportActive: Boolean,
        failed: Boolean,
    ): Boolean = prepared && !playing && !scrubbing &&
        !stepSelectionActive && !exportActive && !failed
}
