/*
 * Decides whether a source is read by Android's framework MediaExtractor or stays on Media3, and
 * sets how either path treats it. The framework path requires API 28 or above, a content or file
 * URI, and either MPEG-4 Part 2 in MP4 or MPEG-2 video in a Program Stream. The other predicates
 * refine that choice: MPEG-2 in Program Stream gets a seek preroll, MPEG-2 video has its access
 * units rebuilt, and Program Stream sources read by bundled extractors get audio suppression and
 * forced track ending.
 */
package com.example.remote_camera.videoextraction

import android.content.ContentResolver
import android.os.Build

/**
 * Chooses the Android framework extractor only for local MPEG-4 Part 2 video in MP4 and MPEG-2
 * video in a Program Stream. Every other source remains on Media3.
 */
internal object PlatformVideoExtractorRoutingPolicy {
    private const val MPEG4_PART_2_MIME = "video/mp4v-es"
    private const val MPEG2_VIDEO_MIME = "video/mpeg2"
    private const val MIN_FRAMEWORK_API = Build.VERSION_CODES.P

    fun useFrameworkExtractor(
        apiLevel: Int,
        sourceScheme: String?,
        container: PlatformVideoContainer,
        mimeType: String?,
    ): Boolean {
        // Non-local schemes fail here before the codec is looked at, so a remote MPEG-2 Program
        // Stream still stays on Media3.
        if (apiLevel < MIN_FRAMEWORK_API || !hasLocalReadableScheme(sourceScheme)) return false
        return (mimeType == MPEG4_PART_2_MIME && container == PlatformVideoContainer.MP4) ||
            (mimeType == MPEG2_VIDEO_MIME && container == PlatformVideoContainer.MPEG_PS)
    }

    fun requiresSeekPreroll(container: PlatformVideoContainer, mimeType: String?): Boolean =
        mimeType == MPEG2_VIDEO_MIME && container == PlatformVideoContainer.MPEG_PS

    /**
     * Reuses the routing rule with the minimum API and a content scheme, so the result is true for
     * exactly the two container and codec pairs the framework path accepts, whatever the real
     * device level or source scheme.
     */
    fun requiresSeekProbe(container: PlatformVideoContainer, mimeType: String?): Boolean =
        useFrameworkExtractor(MIN_FRAMEWORK_API, "content", container, mimeType)

    fun seekProbePrerollUs(container: PlatformVideoContainer, mimeType: String?): Long =
        if (requiresSeekPreroll(container, mimeType)) FrameworkVideoSeekPolicy.MIN_PREROLL_US else 0L

    fun rebuildsAccessUnits(mimeType: String?): Boolean = mimeType == MPEG2_VIDEO_MIME

    /**
     * Requires a recognised header, so an UNKNOWN sniff result keeps even a local file off the
     * framework path.
     */
    fun isVerifiedContainer(sourceScheme: String?, container: PlatformVideoContainer): Boolean =
        hasLocalReadableScheme(sourceScheme) && container != PlatformVideoContainer.UNKNOWN

    fun suppressesBundledAudio(container: PlatformVideoContainer): Boolean =
        container == PlatformVideoContainer.MPEG_PS

    fun endsTracksAtEndOfInput(container: PlatformVideoContainer): Boolean =
        container == PlatformVideoContainer.MPEG_PS

    private fun hasLocalReadableScheme(sourceScheme: String?): Boolean =
        sourceScheme == ContentResolver.SCHEME_CONTENT || sourceScheme == ContentResolver.SCHEME_FILE
}
