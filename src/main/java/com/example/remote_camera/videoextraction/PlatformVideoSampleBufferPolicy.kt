/*
 * Sizes the direct buffer that framework samples are read into. initialCapacity picks the first
 * size from the advertised max input size and the first sample; requiredCapacity then grows it by
 * doubling up to 64 MiB, returning UNSUPPORTED_CAPACITY beyond that.
 */
package com.example.remote_camera.videoextraction

/** Sizes the extractor's sample buffer. */
object PlatformVideoSampleBufferPolicy {
    const val UNSUPPORTED_CAPACITY: Int = -1

    const val MIN_CAPACITY_BYTES: Int = 4 * 1_024

    const val MAX_CAPACITY_BYTES: Int = 64 * 1_024 * 1_024

    private const val MAX_ADVERTISED_INITIAL_BYTES = 64 * 1_024

    /**
     * An advertised size counts only up to 64 KiB, but the observed first sample may raise the
     * start size up to 64 MiB; neither falls below 4 KiB.
     */
    fun initialCapacity(advertisedMaxInputSize: Int, firstSampleSize: Long): Int {
        val advertised = advertisedMaxInputSize
            .takeIf { it > 0 }
            ?.coerceIn(MIN_CAPACITY_BYTES, MAX_ADVERTISED_INITIAL_BYTES)
            ?: MIN_CAPACITY_BYTES
        val observed = firstSampleSize
            .takeIf { it in 1..MAX_CAPACITY_BYTES.toLong() }
            ?.toInt()
            ?.coerceAtLeast(MIN_CAPACITY_BYTES)
            ?: MIN_CAPACITY_BYTES
        return maxOf(advertised, observed)
    }

    fun requiredCapacity(currentCapacity: Int, sampleSize: Long): Int {
        // A sample that fits keeps the current buffer, so capacity never shrinks.
        if (sampleSize <= currentCapacity) return currentCapacity
        if (sampleSize <= 0L || sampleSize > MAX_CAPACITY_BYTES.toLong()) {
            return UNSUPPORTED_CAPACITY
        }

        var nextCapacity = currentCapacity.coerceAtLeast(MIN_CAPACITY_BYTES)
        // Double until the sample fits, capped at MAX_CAPACITY_BYTES.
        while (nextCapacity < sampleSize) {
            nextCapacity = (nextCapacity * 2).coerceAtMost(MAX_CAPACITY_BYTES)
        }
        return nextCapacity
    }
}
