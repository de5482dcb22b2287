package com.example.remote_camera.videoextraction

/**
 * Umschaltbarer Sicherheitsabstand für exakte Seeks in Transport Streams.
 */
class TransportStreamSeekMargin {
    /**
     * Volatile, so a toggle made on another thread is seen by the next seek without locking.
     */
    @Volatile
    var exactSeekEnabled: Boolean = true

    fun currentMarginUs(): Long =
        if (exactSeekEnabled) TS_EXACT_SEEK_MARGIN_US else 0L

    companion object {
        /**
         * One second, in microseconds.
         */
        const val TS_EXACT_SEEK_MARGIN_US = 1_000_000L
    }
}
