/*
 * Fills the remaining filmstrip thumbnail slots in the background, one seek per iteration.
 * scheduleTimelineDenseFill replaces the controller's denseFillJob, and the new job cancels the
 * old one and waits on awaitDenseFillStopped before it runs. runTimelineDenseFill loops while the
 * player is idle. It asks TimelineDenseFillPolicy whether to stop and which target to seek.
 * sweepTimelineSlots then seeks there and publishes each captured frame into its slots. Each run
 * reports its start, every iteration and a final outcome.
 */
package com.example.remote_camera.videoextraction

import android.os.SystemClock
import com.example.remote_camera.videoextraction.TimelineThumbnailBootstrap.AttemptOutcome
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * After the anchors, fills the remaining thumbnails of [times] while the player is idle: each
 * iteration seeks to the latest unfilled time and harvests every unfilled slot the decoder passes
 * on its way there. A newer call replaces the running fill once it has stopped.
 */
internal fun Media3VideoPlayerController.scheduleTimelineDenseFill(
    times: List<Long>,
    maxDimension: Int,
    thumbnailGeneration: Long,
) {
    // Read before the field is overwritten, so the new job can still reach the job it replaces.
    val previous = denseFillJob
    denseFillJob = scope.launch {
        previous?.let {
            it.cancel()
            // The wait runs inside the new job, so scheduling never suspends, yet the new fill's
            // loop only starts after the old job has stopped.
            awaitDenseFillStopped(it)
        }
        runTimelineDenseFill(times, maxDimension, thumbnailGeneration)
    }
}

private suspend fun Media3VideoPlayerController.runTimelineDenseFill(
    times: List<Long>,
    maxDimension: Int,
    thumbnailGeneration: Long,
) {
    // Indices whose bitmap is still null, counted only while the published thumbnails carry
    // exactly these times; once they hold other times it returns empty. For example, times [0,
    // 500, 1000] with only slot 1 filled gives [0, 2].
    fun unfilled(): List<Int> = timelineThumbnails.value
        .takeIf { current -> current.map { it.timeMs } == times }
        ?.withIndex()?.filter { it.value.bitmap == null }?.map { it.index }
        .orEmpty()
    val startedAtMs = SystemClock.elapsedRealtime()
    // Seek targets used by earlier iterations, handed to plan on each choice.
    val attempted = mutableSetOf<Int>()
    var iteration = 0
    // Consecutive sweeps that filled nothing; any sweep that fills a slot resets it, and
    // shouldContinue sees it.
    var emptyIterations = 0
    report(TimelineDenseFillPolicy.startedReport(times.size, unfilled().size))
    val outcome: TimelineDenseFillPolicy.Outcome
    while (true) {
        val elapsedMs = SystemClock.elapsedRealtime() - startedAtMs
        // Checked first on every pass, including after an idle delay, so a newer generation, a
        // closed controller or a terminal error ends the fill as CANCELLED.
        if (generation != thumbnailGeneration || closed || terminalErrorMessage != null) {
            outcome = TimelineDenseFillPolicy.Outcome.CANCELLED
            break
        }
        val stop = TimelineDenseFillPolicy.shouldContinue(iteration, elapsedMs, emptyIterations)
        if (stop != null) {
            outcome = stop
            break
        }
        // While the player is busy this waits and retries without counting an iteration.
        if (!isDenseFillIdle()) {
            delay(TimelineDenseFillPolicy.IDLE_RECHECK_MS)
            continue
        }
        val remaining = unfilled()
        val plan = TimelineDenseFillPolicy.plan(times, remaining, attempted)
        if (plan == null) {
            // With no plan, an empty unfilled list means FILLED, and any slots still unfilled mean
            // NO_PROGRESS.
            outcome = if (remaining.isEmpty()) {
                TimelineDenseFillPolicy.Outcome.FILLED
            } else {
                TimelineDenseFillPolicy.Outcome.NO_PROGRESS
            }
            break
        }
        // Recorded before the sweep, so the target counts as attempted even when the sweep fills
        // nothing.
        attempted += plan.targetIndex
        val captured = sweepTimelineSlots(times, plan, maxDimension)
        if (captured == null) {
            outcome = TimelineDenseFillPolicy.Outcome.UNAVAILABLE
            break
        }
        // For example, two empty sweeps and then one that fills 3 slots give 1, 2, then 0.
        emptyIterations = if (captured == 0) emptyIterations + 1 else 0
        iteration += 1
        report(
            TimelineDenseFillPolicy.iterationReport(
                iteration,
                plan.targetIndex,
                times[plan.targetIndex],
                plan.slotIndices.size,
                captured,
                SystemClock.elapsedRealtime() - startedAtMs,
            ),
        )
    }
    // The filled count is read from the live thumbnails. If their times were replaced, unfilled()
    // is empty and the report shows all times.size slots as filled.
    report(
        TimelineDenseFillPolicy.completionReport(
            times.size,
            times.size - unfilled().size,
            iteration,
            SystemClock.elapsedRealtime() - startedAtMs,
            outcome,
        ),
    )
}

/** One sweep; returns the slots filled, or null when the readback is unavailable. */
private suspend fun Media3VideoPlayerController.sweepTimelineSlots(
    times: List<Long>,
    plan: TimelineDenseFillPolicy.Plan,
    maxDimension: Int,
): Int? {
    // A revision greater than this after the seek is taken as the sign that the seek reached the
    // preview controller.
    val revisionBefore = gopPreviewController.targetRevision
    // Milliseconds become microseconds, so a slot at 250 ms is sent as 250,000. Slot indices
    // travel alongside, and each capture names the slots it covers.
    val request = thumbnailFrameTapController.requestSweep(
        gopPreviewController.sourceGeneration,
        revisionBefore,
        times[plan.targetIndex] * 1_000L,
        plan.slotIndices.map { times[it] * 1_000L }.toLongArray(),
        plan.slotIndices.toIntArray(),
        maxDimension,
    )
    var captured = 0
    // One capture can cover several slots, and only the slots that publishThumbnail accepts are
    // counted.
    fun harvest() {
        for (capture in request.drainSweepCaptures()) {
            for (index in capture.slotIndices) if (publishThumbnail(times, index, capture.frame)) captured += 1
        }
    }
    // Paired with endThumbnailSweep in finally, so the sweep state ends on every exit,
    // cancellation included.
    beginThumbnailSweep()
    try {
        seekInternally(times[plan.targetIndex])
        val reset = pollUntil(TimelineDenseFillPolicy.SEEK_RESET_WAIT_MS) {
            (gopPreviewController.targetRevision > revisionBefore).takeIf { it }
        }
        // If the revision does not change within SEEK_RESET_WAIT_MS, the sweep counts as empty
        // (0), not unavailable, and finally still cancels the request.
        if (reset == null) return 0
        val deadline = SystemClock.elapsedRealtime() + TimelineDenseFillPolicy.ITERATION_DEADLINE_MS
        // Waits for the request to finish, up to ITERATION_DEADLINE_MS, and harvests after each
        // poll.
        while (!request.isDone() && SystemClock.elapsedRealtime() < deadline) {
            delay(TimelineDenseFillPolicy.HARVEST_POLL_MS)
            harvest()
        }
        // A last drain picks up captures that arrived with completion or at the deadline.
        harvest()
        // Only a failure classed as FAILED_UNAVAILABLE stops the whole fill; any other failure
        // still returns the slots captured.
        val outcome = TimelineThumbnailBootstrap.attemptOutcomeForFailure(request.failure()?.message, claimed = false, validationFailure = false)
        if (outcome == AttemptOutcome.FAILED_UNAVAILABLE) {
            thumbnailReadbackUnavailable = true
            return null
        }
        return captured
    } finally {
        thumbnailFrameTapController.cancel(request, "timeline dense fill iteration ended")
        endThumbnailSweep()
    }
}
