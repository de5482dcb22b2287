package com.example.remote_camera.videoextraction

/**
 * Chooses the video track with the largest pixel area from the extractor's track catalog rather
 * than its default index; on a tie the lowest index wins.
 */
object PlatformVideoTrackSelectionPolicy {
    fun select(
        candidates: List<PlatformVideoTrackCandidate>,
    ): PlatformVideoTrackCandidate? =
        candidates
            .asSequence()
            .filter { it.mimeType?.startsWith("video/") == true }
            .maxWithOrNull(
                compareBy<PlatformVideoTrackCandidate> { pixelArea(it.width, it.height) }
                    .thenBy { -it.index },
            )

    /**
     * The Long product keeps large dimensions from overflowing Int.
     */
    private fun pixelArea(width: Int, height: Int): Long =
        if (width > 0 && height > 0) width.toLong() * height else 0L
}
