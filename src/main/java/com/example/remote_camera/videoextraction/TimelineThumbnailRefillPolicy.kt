package com.example.remote_camera.videoextraction

/**
 * Reine Entscheidungslogik für den begrenzten Refill-Retry der Timeline-Miniaturbilder.
 * Das Fragment ruft [decide] nach jedem nicht-vollständigen Attempt auf und übernimmt
 * die [Decision] 1:1.
 *
 * Harte Grenzen:
 * - maximal drei Retry-Versuche mit festen Delays 600/1500/3000 ms,
 * - 15-s-Wanduhr ab Bootstrap-Start ([WALL_CLOCK_CAP_MS]),
 * - im Play-Betrieb oder ohne geladenen Player wird nur deferred.
 */
object TimelineThumbnailRefillPolicy {

    /** Feste Delays des bounded Backoff; `size == MAX_ATTEMPTS` (siehe [MAX_ATTEMPTS]). */
    val DELAYS_MS: LongArray = longArrayOf(600L, 1500L, 3000L)

    /** Maximale Anzahl von Retry-Versuchen, unabhängig vom ersten Sofort-Attempt. */
    const val MAX_ATTEMPTS: Int = 3

    /** Wanduhr-Obergrenze ab Bootstrap-Start; ein Retry-Start darüber ist ausgeschlossen. */
    const val WALL_CLOCK_CAP_MS: Long = 15_000L

    /** Reschedule-Intervall im Playing-gate (kein Attempt, kein Budgetverbrauch). */
    const val DEFER_RECHECK_MS: Long = 250L

    /**
     * Stop-Klassen. SATISFIED und SOURCE_CHANGED zählen nicht als "Fehler";
     * welche Klassen terminal sind, legt [isTerminal] fest.
     */
    enum class StopReason {
        SATISFIED,
        SOURCE_CHANGED,
        READBACK_UNAVAILABLE,
        STEP_SELECTION_ACTIVE,
        WALL_CLOCK_EXCEEDED,
        ATTEMPTS_EXHAUSTED,
        SEEK_NOT_APPLIED,
    }

    /** Zustandssignale des Players, auf denen [decide] entscheidet. */
    data class PlayerIdleState(
        val loaded: Boolean,
        val playing: Boolean,
        val sameGeneration: Boolean,
        val readbackAvailable: Boolean,
        val stepSelectionActive: Boolean,
    )

    /** Entscheidung vor dem nächsten Attempt. */
    sealed class Decision {
        /** Terminal: kein weiterer Attempt in diesem Generation-Lauf. */
        data class Stop(val reason: StopReason) : Decision()

        /** Player spielt oder ist nicht geladen: nach [recheckMs] erneut prüfen. */
        data class Defer(val recheckMs: Long) : Decision()

        /** Nächster Attempt nach [delayMs] für [budget] (immer REFILL in dieser Policy). */
        data class Schedule(val delayMs: Long, val budget: TimelineThumbnailBootstrap.Budget) : Decision()
    }

    /**
     * @param attempt          bereits abgeschlossene Versuche (0 = nach dem
     *                         Sofort-Attempt; dessen Fehler ist Basis DELAYS[0]).
     * @param capturedAnchors  bereits gefüllte Anker im Generation-Lauf.
     * @param requiredAnchors  Mindestanzahl gefüllter Anker für SATISFIED.
     * @param sinceBootstrapMs Wanduhr seit Bootstrap-Start.
     */
    fun decide(
        attempt: Int,
        capturedAnchors: Int,
        requiredAnchors: Int = TimelineThumbnailBootstrap.MIN_ANCHORS,
        sinceBootstrapMs: Long,
        idle: PlayerIdleState,
        lastOutcome: TimelineThumbnailBootstrap.AttemptOutcome?,
    ): Decision {
        // attempt indexes DELAYS_MS further down, so a negative value throws
        // IllegalArgumentException here rather than failing at the array access.
        require(attempt >= 0)
        // Erfolg zuerst: die 15-s-Grenze stoppt nie, was bereits vollständig
        // ist (Erfolg innerhalb der Grenze hat damit Vorrang).
        if (capturedAnchors >= requiredAnchors) return Decision.Stop(StopReason.SATISFIED)
        // Every stop check runs before the playing gate, so a deferred retry can never outlive a
        // source change, an expired wall clock or a used-up budget.
        if (!idle.sameGeneration) return Decision.Stop(StopReason.SOURCE_CHANGED)
        // Either the player signal or the last attempt's outcome is enough to stop for good.
        if (!idle.readbackAvailable ||
            lastOutcome == TimelineThumbnailBootstrap.AttemptOutcome.FAILED_UNAVAILABLE
        ) return Decision.Stop(StopReason.READBACK_UNAVAILABLE)
        if (lastOutcome == TimelineThumbnailBootstrap.AttemptOutcome.SEEK_NOT_APPLIED) {
            // Ein nicht bestätigter Seek wird in derselben Generation nicht wiederholt.
            return Decision.Stop(StopReason.SEEK_NOT_APPLIED)
        }
        if (idle.stepSelectionActive) return Decision.Stop(StopReason.STEP_SELECTION_ACTIVE)
        // The comparison is strict: at exactly 15000 ms a retry can still be scheduled.
        if (sinceBootstrapMs > WALL_CLOCK_CAP_MS) return Decision.Stop(StopReason.WALL_CLOCK_EXCEEDED)
        // Attempts 0, 1 and 2 map to 600, 1500 and 3000 ms, and attempt 3 stops here, so
        // DELAYS_MS[attempt] below never goes out of range.
        if (attempt >= MAX_ATTEMPTS) return Decision.Stop(StopReason.ATTEMPTS_EXHAUSTED)
        // Playing-gate: im Play-Betrieb oder ohne geladenen Player wird nicht
        // versucht, sondern deferred.
        if (!idle.loaded || idle.playing) return Decision.Defer(DEFER_RECHECK_MS)
        // Example: with attempt 1 and an idle player, the next REFILL attempt runs after 1500 ms.
        return Decision.Schedule(DELAYS_MS[attempt], TimelineThumbnailBootstrap.Budget.REFILL)
    }

    /** True für Stop-Gründe, nach denen der Refill dauerhaft beendet ist. */
    fun isTerminal(reason: StopReason): Boolean = when (reason) {
        // Only these reasons are accepted by shouldReArmAfterScrub, and any of them blocks a
        // re-arm.
        StopReason.READBACK_UNAVAILABLE,
        StopReason.WALL_CLOCK_EXCEEDED,
        StopReason.ATTEMPTS_EXHAUSTED,
        StopReason.SEEK_NOT_APPLIED,
        -> true

        StopReason.SATISFIED,
        StopReason.SOURCE_CHANGED,
        StopReason.STEP_SELECTION_ACTIVE,
        -> false
    }

    /**
     * Ob nach einem Scrub neu armiert wird: nur bei leerem Filmstreifen und ohne
     * vorherigen terminalen Stop. [terminalReason] muss null oder terminal sein.
     */
    fun shouldReArmAfterScrub(terminalReason: StopReason?, filmstripEmpty: Boolean): Boolean {
        // A non-terminal reason such as SATISFIED throws IllegalArgumentException instead of
        // silently allowing a re-arm.
        require(terminalReason == null || isTerminal(terminalReason)) {
            "$terminalReason is not a terminal refill stop reason"
        }
        return filmstripEmpty && terminalReason == null
    }

    /** Protokollzeile für einen übersprungenen Re-Arm. */
    fun reArmSkippedReport(reason: StopReason): String =
        "timeline thumbnails refill re-arm skipped reason=$reason"

    /**
     * Reihenfolge der Anker für einen Retry: die noch nicht abgeschlossenen
     * inneren Anker, um [attempt] rotiert, danach der erste Anker, sofern er
     * noch nicht abgeschlossen ist.
     */
    fun retryAnchorOrder(
        anchors: List<Int>,
        completedAnchorIndices: List<Int>,
        attempt: Int,
    ): List<Int> {
        // With no anchors there is no first element to take, so return early.
        if (anchors.isEmpty()) return emptyList()

        val first = anchors.first()
        // Membership is tested on the anchor values themselves, and the first anchor is always
        // handled separately.
        val innerRemaining = anchors
            .drop(1)
            .filterNot { it in completedAnchorIndices }
        val rotation = if (innerRemaining.isEmpty()) {
            0
        } else {
            // A negative attempt counts as 0. Example: remaining inner anchors [b, c, d] with
            // attempt 4 give rotation 1, so the order is [c, d, b].
            attempt.coerceAtLeast(0) % innerRemaining.size
        }
        val orderedInnerRemaining = innerRemaining.drop(rotation) + innerRemaining.take(rotation)

        // Der erste Anker kommt nur ans Ende, solange er noch nicht abgeschlossen ist.
        return if (first in completedAnchorIndices) {
            orderedInnerRemaining
        } else {
            orderedInnerRemaining + first
        }
    }
}
