/*
 * Decides when extra system decoders may be added for a MIME type: only for the two listed legacy
 * types, and only for candidates that are not aliases and neither support nor require secure or
 * tunneled playback.
 */
package com.example.remote_camera.videoextraction

internal object SystemCompatibleDecoderPolicy {
    private val specialLegacyVideoMimes = setOf("video/mp4v-es", "video/mpeg2")

    fun includeSpecialCodecs(mimeType: String): Boolean = mimeType in specialLegacyVideoMimes

    fun includeSpecialCandidate(
        isAlias: Boolean,
        securePlaybackSupported: Boolean,
        securePlaybackRequired: Boolean,
        tunneledPlaybackRequired: Boolean,
    ): Boolean = !isAlias &&
        !securePlaybackSupported &&
        !securePlaybackRequired &&
        !tunneledPlaybackRequired
}
