/*
 * Keeps a thread-safe sorted set of decoded frame presentation times in microseconds, so callers
 * can step to neighbouring frames or snap a time to the nearest known one. Times enter only
 * through observe, and the set is wiped when a new decode segment begins or clear is called.
 */
package com.example.remote_camera.videoextraction

import java.util.concurrent.ConcurrentSkipListSet

internal class DecodedFrameTimeline {
    private val timestampsUs = ConcurrentSkipListSet<Long>()

    fun beginDecodeSegment() {
        timestampsUs.clear()
    }

    fun observe(presentationTimeUs: Long) {
        // Negative presentation times are ignored, so they never show up in lookups.
        if (presentationTimeUs < 0L) return
        timestampsUs.add(presentationTimeUs)
        // Evict the earliest timestamps once the retention limit is exceeded.
        while (timestampsUs.size > MAX_RETAINED_TIMESTAMPS) {
            // This keeps the 512 largest timestamps, which are not always the ones observed most
            // recently.
            timestampsUs.pollFirst()
        }
    }

    fun previous(presentationTimeUs: Long): Long? = timestampsUs.lower(presentationTimeUs)

    fun next(presentationTimeUs: Long): Long? = timestampsUs.higher(presentationTimeUs)

    fun last(): Long? = timestampsUs.lastOrNull()

    fun nearestWithin(presentationTimeUs: Long, toleranceUs: Long): Long? {
        if (presentationTimeUs < 0L || toleranceUs < 0L) return null
        val floor = timestampsUs.floor(presentationTimeUs)
        val ceiling = timestampsUs.ceiling(presentationTimeUs)
        // On equal distance the earlier timestamp wins.
        val nearest = when {
            floor == null -> ceiling
            ceiling == null -> floor
            // Example: with a target of 100, a floor of 90 and a ceiling of 110, 10 <= 10 holds,
            // so 90 is chosen.
            presentationTimeUs - floor <= ceiling - presentationTimeUs -> floor
            else -> ceiling
        } ?: return null
        val distanceUs = if (nearest <= presentationTimeUs) {
            presentationTimeUs - nearest
        } else {
            nearest - presentationTimeUs
        }
        return nearest.takeIf { distanceUs <= toleranceUs }
    }

    fun clear() {
        timestampsUs.clear()
    }

    private companion object {
        const val MAX_RETAINED_TIMESTAMPS = 512
    }
}
