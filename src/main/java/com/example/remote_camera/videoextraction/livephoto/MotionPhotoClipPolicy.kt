package com.example.remote_camera.videoextraction.livephoto

import com.example.remote_camera.videoextraction.moremenu.LiveCoverPosition

/**
 * Pure export-clip rules for Live Photo capture.
 */
internal object MotionPhotoClipPolicy {
    /** Minimum clip length. */
    const val MIN_DURATION_MS = 500L

    /** Maximum clip length. */
    const val MAX_DURATION_MS = 59_000L

    /** Default clip length. */
    const val DEFAULT_DURATION_MS = 3_000L

    /**
     * Range of cover positions whose fixed-duration window, placed at
     * [coverPosition], fits inside the media.
     */
    fun fixedCoverRange(
        fixedDurationMs: Long,
        coverPosition: LiveCoverPosition,
        durationMs: Long,
    ): LongRange {
        val duration = durationMs.coerceAtLeast(0)
        // Media shorter than the minimum shrinks the window to the whole media. For example, 300
        // ms of media gives allowed = 300.
        val allowed = fixedDurationMs.coerceIn(MIN_DURATION_MS, MAX_DURATION_MS).coerceAtMost(duration)
        return when (coverPosition) {
            LiveCoverPosition.START -> 0L..(duration - allowed)
            LiveCoverPosition.MIDDLE -> {
                // For example, allowed 3000 ms in 10000 ms of media gives covers 1500..8500.
                val before = allowed / 2
                before..(duration - (allowed - before))
            }
            // With END the window ends at the cover, so the cover must be at least the window
            // length in.
            LiveCoverPosition.END -> allowed..duration
        }
    }

    /**
     * Fixed-duration window placed at [coverPosition] relative to the cover,
     * slid back inside the media. Returns null for an empty duration or when
     * the result is shorter than [MIN_DURATION_MS].
     */
    fun fixedWindow(
        coverPositionMs: Long,
        fixedDurationMs: Long,
        coverPosition: LiveCoverPosition,
        durationMs: Long,
    ): Window? {
        if (durationMs <= 0) return null
        val clipMs = fixedDurationMs.coerceIn(MIN_DURATION_MS, MAX_DURATION_MS)
        var startMs = coverPositionMs.coerceIn(0, durationMs)
        when (coverPosition) {
            LiveCoverPosition.START -> {}
            LiveCoverPosition.MIDDLE -> { startMs -= clipMs / 2 }
            LiveCoverPosition.END -> { startMs -= clipMs }
        }
        var endMs = startMs + clipMs
        // Shift the window right, keeping its length. For example, 2000 ms of media with a 3000 ms
        // END clip and the cover at 1000 gives -2000..1000, then 0..3000.
        if (startMs < 0) {
            endMs -= startMs
            startMs = 0
        }
        // Continuing the example, the window slides back to -1000..2000 and is then clamped to
        // 0..2000.
        if (endMs > durationMs) {
            startMs -= endMs - durationMs
            endMs = durationMs
        }
        startMs = startMs.coerceAtLeast(0)
        endMs = endMs.coerceAtMost(durationMs)
        // Media shorter than MIN_DURATION_MS always ends here with null.
        return if (endMs - startMs < MIN_DURATION_MS) null else Window(startMs, endMs)
    }

    data class Window(val startMs: Long, val endMs: Long) {
        val durationMs get() = endMs - startMs
    }

    /**
     * Resolves the export range. A request shorter than [MIN_DURATION_MS]
     * becomes a [DEFAULT_DURATION_MS] window centered on the cover; otherwise
     * the requested range is widened to contain the cover. Returns null for an
     * empty duration or when the clamped window is shorter than [MIN_DURATION_MS].
     */
    fun window(
        requestedStartMs: Long,
        requestedEndMs: Long,
        coverPositionMs: Long,
        durationMs: Long,
    ): Window? {
        if (durationMs <= 0) return null
        val coverMs = coverPositionMs.coerceIn(0, durationMs)
        var startMs: Long
        var endMs: Long
        // A reversed request, where the end is before the start, also counts as too short.
        if (requestedEndMs - requestedStartMs < MIN_DURATION_MS) {
            val halfMs = DEFAULT_DURATION_MS / 2
            startMs = coverMs - halfMs
            endMs = coverMs + halfMs
        } else {
            startMs = requestedStartMs.coerceIn(0, durationMs)
            endMs = requestedEndMs.coerceIn(0, durationMs)
        }

        // Stretch the window to contain the cover, then slide it back inside the media.
        if (coverMs < startMs) startMs = coverMs
        if (coverMs > endMs) endMs = coverMs
        if (startMs < 0) {
            endMs -= startMs
            startMs = 0
        }
        if (endMs > durationMs) {
            startMs -= endMs - durationMs
            endMs = durationMs
        }
        startMs = startMs.coerceAtLeast(0)
        endMs = endMs.coerceAtMost(durationMs)
        return if (endMs - startMs < MIN_DURATION_MS) null else Window(startMs, endMs)
    }

    /**
     * Cover frame position in the clip's own timeline, clamped to the clip's
     * duration.
     */
    fun coverTimestampUs(
        coverPositionMs: Long,
        clipFirstSampleUs: Long,
        clipDurationUs: Long,
    ): Long = (coverPositionMs * 1_000L - clipFirstSampleUs).coerceIn(0, clipDurationUs.coerceAtLeast(0))

    /**
     * Whether Preview should follow the playhead: only while neither live
     * previewing nor exporting.
     */
    fun followsPlayhead(livePreviewing: Boolean, exporting: Boolean): Boolean =
        !livePreviewing && !exporting
}
