package com.example.remote_camera.videoextraction

import androidx.media3.common.C
import androidx.media3.common.Player

/**
 * Decides whether the open source exposes any decodable video track, using the player's track
 * state once playback is ready or ended.
 */
object SourceTrackAvailabilityPolicy {
    /**
     * Same text as the unsupported-format message in PlayerErrorPresentationPolicy.
     */
    const val NO_VIDEO_TRACK_MESSAGE: String = "视频格式不支持"

    enum class Decision {
        IGNORE,
        /** No video group exists and no source format has been logged. */
        MARK_NO_VIDEO_TRACK,
        /** Video groups exist, but none of their tracks is supported. */
        MARK_UNSUPPORTED_VIDEO_TRACK,
    }

    fun evaluate(
        playbackState: Int,
        hasVideoGroup: Boolean,
        sourceFormatLogged: Boolean,
        alreadyMarked: Boolean,
        anyVideoTrackSupported: Boolean = true,
    ): Decision = when {
        // Track state is only trusted once playback is READY or ENDED. Earlier states are ignored.
        playbackState != Player.STATE_READY && playbackState != Player.STATE_ENDED -> Decision.IGNORE
        // Once marked, the same source is never reported again.
        alreadyMarked -> Decision.IGNORE
        // Checked before the no-group case. Callers that omit anyVideoTrackSupported never get
        // this decision.
        hasVideoGroup && !anyVideoTrackSupported -> Decision.MARK_UNSUPPORTED_VIDEO_TRACK
        // A logged source format counts as evidence of a track, so no marker is raised then.
        !hasVideoGroup && !sourceFormatLogged -> Decision.MARK_NO_VIDEO_TRACK
        else -> Decision.IGNORE
    }

    /** True for the format-support values that mean the track cannot be decoded. */
    fun isUndecodable(formatSupport: Int): Boolean =
        formatSupport == C.FORMAT_UNSUPPORTED_TYPE ||
            formatSupport == C.FORMAT_UNSUPPORTED_SUBTYPE ||
            formatSupport == C.FORMAT_UNSUPPORTED_DRM

    fun markerLine(state: Int, durationMs: Long, generation: Long): String =
        "source has no video track state=$state durationMs=$durationMs generation=$generation"

    fun unsupportedMarkerLine(
        state: Int,
        mimeType: String?,
        durationMs: Long,
        generation: Long,
    ): String = "source video track is not decodable state=$state mime=$mimeType durationMs=$durationMs generation=$generation"

}
