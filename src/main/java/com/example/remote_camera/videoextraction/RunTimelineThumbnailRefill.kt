/*
 * Fills timeline thumbnails by seeking the player to each anchor time and waiting for a tapped
 * frame, then repeating passes while a refill policy allows. runTimelineThumbnailRefill drives the
 * passes, captureTimelineAnchors walks one anchor order within a time budget, and
 * captureTimelineAnchor requests, seeks, awaits and records a single frame. The shared
 * TimelineThumbnailFill carries anchors, times, progress, attempt count and last outcome across
 * all three. The controller's thumbnailFill field is compared against the fill on every anchor,
 * and each pass's outcome feeds the policy's next decision.
 */
package com.example.remote_camera.videoextraction

import android.os.SystemClock
import com.example.remote_camera.videoextraction.TimelineThumbnailBootstrap.AttemptOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Captures the anchor thumbnails of [state]: one bootstrap pass, then the bounded retries that
 * [TimelineThumbnailRefillPolicy] allows. [profile] receives the report lines (the diagnostics log
 * when null); [profileStartedAtMs] is when the fill began.
 */
internal suspend fun Media3VideoPlayerController.runTimelineThumbnailRefill(
    times: List<Long>,
    maxDimension: Int,
    thumbnailGeneration: Long,
    state: TimelineThumbnailFill,
    profile: ((String) -> Unit)?,
    profileStartedAtMs: Long,
) {
    // Without a profile callback, report lines go to the controller's own report method.
    val report = profile ?: this::report
    // Set before the first pass because each anchor checks thumbnailFill === state to decide
    // whether to keep going.
    thumbnailFill = state
    report(
        TimelineThumbnailBootstrap.bootstrapStartedReport(
            times.size,
            SystemClock.elapsedRealtime() - profileStartedAtMs,
        ),
    )
    var budget = TimelineThumbnailBootstrap.Budget.BOOTSTRAP
    var order = TimelineThumbnailBootstrap.pendingAnchorIndices(state.anchors, openingAnchorCompleted = false)
    while (true) {
        val startedNs = System.nanoTime()
        // The first pass uses the BOOTSTRAP budget; later passes use whatever budget the policy
        // scheduled.
        val outcome = captureTimelineAnchors(order, maxDimension, thumbnailGeneration, state, budget, report)
        state.lastOutcome = outcome
        report(
            TimelineThumbnailBootstrap.completionReport(
                if (state.attempt == 0) TimelineThumbnailBootstrap.Phase.COMPLETED else TimelineThumbnailBootstrap.Phase.REFILLED,
                times.size,
                state.progress.capturedPtsUs,
                System.nanoTime() - startedNs,
                outcome,
                state.attempt,
                SystemClock.elapsedRealtime() - profileStartedAtMs,
            ),
        )
        // A Defer sleeps and asks the policy again with fresh elapsed time and idle state, so no
        // pass runs; only Schedule leaves this loop for another pass, and Stop returns.
        retry@ while (true) {
            val decision = TimelineThumbnailRefillPolicy.decide(
                attempt = state.attempt,
                capturedAnchors = state.progress.completedAnchorIndices.size,
                requiredAnchors = minOf(TimelineThumbnailBootstrap.MIN_ANCHORS, state.anchors.size),
                sinceBootstrapMs = SystemClock.elapsedRealtime() - profileStartedAtMs,
                idle = refillIdleState(thumbnailGeneration),
                lastOutcome = outcome,
            )
            when (decision) {
                is TimelineThumbnailRefillPolicy.Decision.Stop -> {
                    noteRefillStopped(decision.reason)
                    return
                }
                is TimelineThumbnailRefillPolicy.Decision.Defer -> delay(decision.recheckMs)
                is TimelineThumbnailRefillPolicy.Decision.Schedule -> {
                    delay(decision.delayMs)
                    // The attempt is bumped before the retry order and the next completion report,
                    // so that report uses Phase.REFILLED.
                    state.attempt += 1
                    budget = decision.budget
                    order = TimelineThumbnailRefillPolicy.retryAnchorOrder(
                        state.anchors,
                        state.progress.completedAnchorIndices,
                        state.attempt,
                    )
                    break@retry
                }
            }
        }
    }
}

/** One pass over [order] within [budget]; returns how the pass ended. */
private suspend fun Media3VideoPlayerController.captureTimelineAnchors(
    order: List<Int>,
    maxDimension: Int,
    thumbnailGeneration: Long,
    state: TimelineThumbnailFill,
    budget: TimelineThumbnailBootstrap.Budget,
    report: (String) -> Unit,
): AttemptOutcome {
    val startedNs = System.nanoTime()
    // lastCaptureNs of zero means no capture yet; a revision of -1 means no seek has been issued
    // in this pass.
    var lastCaptureNs = 0L
    var lastIssuedRevision = -1L
    // If the loop ends before any capture, for example on an empty order, the pass reports
    // COMPLETED.
    var outcome = AttemptOutcome.COMPLETED
    // Paired with endThumbnailSweep in the finally block, so the sweep ends on early returns and
    // cancellation too.
    beginThumbnailSweep()
    try {
        for ((ordinal, index) in order.withIndex()) {
            val nowNs = System.nanoTime()
            if (!TimelineThumbnailBootstrap.shouldCaptureNext(
                    state.progress.completedAnchorIndices.size,
                    nowNs - startedNs,
                    state.anchors.size,
                    budget,
                )
            ) break
            // Checked before every anchor: a changed generation, an inactive job or a replaced
            // fill ends the pass as CANCELLED.
            TimelineThumbnailBootstrap.phaseAbandonReason(
                sameGeneration = generation == thumbnailGeneration,
                jobActive = currentCoroutineContext().isActive,
                ownerRetained = thumbnailFill === state,
            )?.let { reason ->
                report(
                    TimelineThumbnailBootstrap.phaseAbandonedReport(
                        if (state.attempt == 0) TimelineThumbnailBootstrap.Phase.COMPLETED else TimelineThumbnailBootstrap.Phase.REFILLED,
                        reason,
                        state.times.size,
                        state.progress.completedAnchorIndices.size,
                        AttemptOutcome.CANCELLED,
                    ),
                )
                return AttemptOutcome.CANCELLED
            }
            // The next seek is armed only once the previous one reset the target.
            if (!TimelineThumbnailBootstrap.canArmNextSeek(gopPreviewController.targetRevision, lastIssuedRevision)) {
                return AttemptOutcome.RESET_NOT_OBSERVED
            }
            // The deadline is computed relative to the pass start; adding startedNs makes it
            // comparable with nowNs.
            val deadlineNs = TimelineThumbnailBootstrap.seekDeadlineNs(
                nowNs - startedNs,
                budget.hardDeadlineNs,
                ordinal,
                lastCaptureNs,
                budget,
            ) + startedNs
            // Truncates to whole milliseconds: a deadline 1.5 ms away gives a 1 ms slice, anything
            // under 1 ms gives 0 and ends the pass.
            val sliceMs = (deadlineNs - nowNs) / 1_000_000L
            if (sliceMs <= 0L) break
            // Remembered so the next iteration's canArmNextSeek can compare it with the revision
            // at that time.
            lastIssuedRevision = gopPreviewController.targetRevision
            outcome = captureTimelineAnchor(index, maxDimension, state, sliceMs)
            // The duration of this anchor's capture, used by mayAttemptAgain and by the next seek
            // deadline.
            lastCaptureNs = System.nanoTime() - nowNs
            val remainingNs = startedNs + budget.hardDeadlineNs - System.nanoTime()
            if (!TimelineThumbnailBootstrap.mayAttemptAgain(outcome, lastCaptureNs, remainingNs)) break
        }
    } finally {
        endThumbnailSweep()
    }
    return outcome
}

private suspend fun Media3VideoPlayerController.captureTimelineAnchor(
    index: Int,
    maxDimension: Int,
    state: TimelineThumbnailFill,
    sliceMs: Long,
): AttemptOutcome {
    val timeMs = state.times[index]
    // Position and revision before the seek let the failure path judge whether the seek took
    // effect.
    val positionBeforeMs = player.currentPosition
    val revisionBefore = gopPreviewController.targetRevision
    // The already captured presentation times are passed along with the request.
    val request = thumbnailFrameTapController.requestFrame(
        gopPreviewController.sourceGeneration,
        revisionBefore,
        timeMs * 1_000L,
        maxDimension,
        state.progress.capturedPtsUs.toLongArray(),
    )
    val seekNs = System.nanoTime()
    seekInternally(timeMs)
    val result = try {
        withContext(Dispatchers.IO) { awaitThumbnailCapture(request, sliceMs) }
    } catch (e: Exception) {
        // Read before cancel, so the failure outcome reflects whether the request had been
        // claimed.
        val claimed = request.isClaimed()
        thumbnailFrameTapController.cancel(request, "timeline thumbnail attempt ended")
        if (TimelineThumbnailBootstrap.seekNotApplied(
                positionBeforeMs,
                player.currentPosition,
                revisionBefore,
                gopPreviewController.targetRevision,
                System.nanoTime() - seekNs,
            )
        ) return AttemptOutcome.SEEK_NOT_APPLIED
        // A FAILED_UNAVAILABLE outcome also sets thumbnailReadbackUnavailable on the controller.
        return TimelineThumbnailBootstrap.attemptOutcomeForFailure(e.message, claimed, e is IllegalArgumentException)
            .also { if (it == AttemptOutcome.FAILED_UNAVAILABLE) thumbnailReadbackUnavailable = true }
    }
    val frame = result.requestedFrame
    // A user seek during the capture rebinds the tap to the user's target: not this anchor.
    if (frame.targetUs != timeMs * 1_000L) return AttemptOutcome.EPOCH_MISMATCH
    // Publishes only when tryRecord accepts the frame for this index.
    if (state.progress.tryRecord(index, frame.presentationTimeUs)) publishThumbnail(state.times, index, frame)
    // A capture may also deliver an opening frame, which is recorded against the first anchor if
    // that anchor is still missing.
    val opening = result.openingFrame
    val openingIndex = state.anchors.first()
    if (opening != null && openingIndex !in state.progress.completedAnchorIndices &&
        state.progress.tryRecord(openingIndex, opening.presentationTimeUs)
    ) {
        publishThumbnail(state.times, openingIndex, opening)
    }
    return AttemptOutcome.COMPLETED
}
