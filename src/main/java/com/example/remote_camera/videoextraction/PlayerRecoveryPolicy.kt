package com.example.remote_camera.videoextraction

/** Identifies Media3 failures that require rebuilding only the current playback session. */
object PlayerRecoveryPolicy {
    private const val MAX_CAUSE_DEPTH = 8
    private const val TEXTURE_MANAGER_CLASS =
        "androidx.media3.effect.ExternalTextureManager"

    /** Automatic rebuilds allowed per source, so a permanently broken file cannot rebuild forever. */
    const val MAX_REBUILDS_PER_SOURCE: Int = 2

    /**
     * Example: 0 or 1 earlier attempts allow a rebuild, and 2 or more do not.
     */
    fun mayRebuild(attemptsForSource: Int): Boolean =
        attemptsForSource < MAX_REBUILDS_PER_SOURCE

    fun isRecoverable(cause: Throwable?): Boolean {
        var current = cause
        var depth = 0
        // The depth cap bounds the walk, even when a cause chain refers back to itself.
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            // Only these two exception types count, and only when the texture manager class
            // appears in their stack trace.
            if ((current is NoSuchElementException || current is NullPointerException) &&
                current.stackTrace.any { it.className == TEXTURE_MANAGER_CLASS }
            ) {
                return true
            }
            current = current.cause
            depth += 1
        }
        return false
    }
}
