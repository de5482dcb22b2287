/*
 * Keeps dispatched scrub positions at least intervalMs apart. submit dispatches when the interval
 * has passed; otherwise it stores the newest position and returns the remaining wait.
 * onScheduledDispatch later sends that stored position or reschedules. cancel clears both fields,
 * so the next submit dispatches at once.
 */
package com.example.remote_camera.ui.videoextraction

internal class ScrubPreviewPacer(
    private val intervalMs: Long,
) {
    private var lastDispatchMs: Long? = null
    /**
     * Only the newest position is kept, since later submits overwrite it.
     */
    private var pendingPositionMs: Long? = null

    init {
        require(intervalMs > 0L) { "Scrub preview interval must be positive" }
    }

    fun submit(
        positionMs: Long,
        nowMs: Long,
    ): ScrubPreviewDecision {
        require(positionMs >= 0L) { "Scrub preview position must be nonnegative" }
        val lastDispatchMs = this.lastDispatchMs
        if (lastDispatchMs != null && elapsedSince(lastDispatchMs, nowMs) < intervalMs) {
            pendingPositionMs = positionMs
            // Example: interval 100, last dispatch at 1000 and now 1040 gives Schedule(60).
            return ScrubPreviewDecision.Schedule(intervalMs - elapsedSince(lastDispatchMs, nowMs))
        }

        pendingPositionMs = null
        this.lastDispatchMs = nowMs
        return ScrubPreviewDecision.Dispatch(positionMs)
    }

    fun onScheduledDispatch(nowMs: Long): ScrubPreviewDecision? {
        // Returns null when nothing is pending, such as after cancel.
        val pending = pendingPositionMs ?: return null
        val lastDispatchMs = lastDispatchMs
        if (lastDispatchMs != null) {
            val elapsed = elapsedSince(lastDispatchMs, nowMs)
            if (elapsed < intervalMs) {
                return ScrubPreviewDecision.Schedule(intervalMs - elapsed)
            }
        }

        pendingPositionMs = null
        this.lastDispatchMs = nowMs
        return ScrubPreviewDecision.Dispatch(pending)
    }

    fun cancel() {
        pendingPositionMs = null
        lastDispatchMs = null
    }

    /**
     * Clamps to zero, so a backward clock counts as no time elapsed.
     */
    private fun elapsedSince(
        earlierMs: Long,
        nowMs: Long,
    ): Long = (nowMs - earlierMs).coerceAtLeast(0L)
}
