package com.example.remote_camera.videoextraction.livephoto

/** Shared sample advancement for audio muxed into a bounded Live Photo clip. */
internal object AudioSampleWindow {
    fun advanceIntoRange(
        startUs: Long,
        endUs: Long,
        sampleTimeUs: () -> Long,
        advance: () -> Boolean,
    ): Boolean {
        require(startUs >= 0L && endUs > startUs)
        var timeUs = sampleTimeUs()
        // A negative sample time ends the skip loop at once and then fails the range check below.
        while (timeUs in 0 until startUs) {
            if (!advance()) return false
            timeUs = sampleTimeUs()
        }
        return timeUs in startUs until endUs
    }
}
