package com.example.remote_camera.videoextraction.lightenhancement

/**
 * Display-headroom policy for light enhancement.
 */
object LightEnhancementPolicy {
    /** SDR reference white in nits. */
    const val SDR_WHITE_NITS = 203f
    /**
     * A headroom of 1 means nothing above SDR white. It is the lower bound for every headroom
     * here.
     */
    const val SDR_SOURCE_HEADROOM = 1f
    /** Fallback capacity when no usable luminance is reported. */
    const val FALLBACK_DEVICE_HEADROOM = 2f
    /** Ceiling on the reported capacity. */
    const val MAX_DEVICE_HEADROOM = 16f
    /** Minimum authoring ceiling; raised to the live HDR/SDR ratio when the display exceeds it. */
    const val DEFAULT_AUTHORING_HEADROOM = 8f

    /**
     * Turns the desired max luminance into a capacity: `nits / SDR → headroom`, clamped to
     * [SDR_SOURCE_HEADROOM]..[MAX_DEVICE_HEADROOM]. A non-finite or non-positive reading falls
     * back to [FALLBACK_DEVICE_HEADROOM].
     */
    fun devicePotentialHeadroom(desiredMaxLuminanceNits: Float): Float {
        if (!desiredMaxLuminanceNits.isFinite() || desiredMaxLuminanceNits <= 0f) {
            return FALLBACK_DEVICE_HEADROOM
        }
        // 1000 nits gives about 4.93. 5000 nits is capped at 16, and 100 nits is raised to 1.
        return (desiredMaxLuminanceNits / SDR_WHITE_NITS).coerceIn(SDR_SOURCE_HEADROOM, MAX_DEVICE_HEADROOM)
    }

    /**
     * The top of the authored headroom range: the largest of the device potential, the current
     * HDR/SDR ratio and [DEFAULT_AUTHORING_HEADROOM], clamped to
     * [SDR_SOURCE_HEADROOM]..[MAX_DEVICE_HEADROOM]. Non-finite inputs are treated as 0.
     */
    fun authoringHeadroom(devicePotentialHeadroom: Float, currentHdrSdrRatio: Float = 0f): Float {
        val potential = devicePotentialHeadroom.takeIf { it.isFinite() } ?: 0f
        val current = currentHdrSdrRatio.takeIf { it.isFinite() } ?: 0f
        // Because the default is included in the max, the result always lies in 8..16. If both
        // inputs are non-finite, the result is 8.
        return maxOf(potential, current, DEFAULT_AUTHORING_HEADROOM)
            .coerceIn(SDR_SOURCE_HEADROOM, MAX_DEVICE_HEADROOM)
    }

    /**
     * Linear between the source headroom (at least [SDR_SOURCE_HEADROOM]) and
     * `devicePotentialHeadroom`:
     *
     * ```
     * target = floor + level.fraction * max(devicePotentialHeadroom - floor, 0)
     * ```
     */
    fun targetHeadroom(
        sourceHeadroom: Float,
        devicePotentialHeadroom: Float,
        level: LightEnhancementLevel,
    ): Float {
        // Source headroom 1, potential 4.93 and VIVID give 1 + 0.75 × 3.93 ≈ 3.95.
        val floor = sourceHeadroom.coerceAtLeast(SDR_SOURCE_HEADROOM)
        // When the potential is at or below the source, the range is 0 and the target equals the
        // floored source.
        val ceiling = (devicePotentialHeadroom - floor).coerceAtLeast(0f)
        return floor + level.fraction * ceiling
    }

    /**
     * Disabled = `sourceHeadroom` (at least [SDR_SOURCE_HEADROOM]); enabled = [targetHeadroom]
     * for the given level.
     */
    fun effectiveTargetHeadroom(
        enabled: Boolean,
        sourceHeadroom: Float,
        devicePotentialHeadroom: Float,
        level: LightEnhancementLevel,
    ): Float = if (enabled) {
        targetHeadroom(sourceHeadroom, devicePotentialHeadroom, level)
    } else {
        // Disabled returns the same value as a zero fraction would.
        sourceHeadroom.coerceAtLeast(SDR_SOURCE_HEADROOM)
    }

    /**
     * The control is only visible on a device that can show HDR photos and for a non-HDR source.
     */
    fun isControlVisible(deviceCanViewHdrPhotos: Boolean, sourceIsHdr: Boolean): Boolean =
        deviceCanViewHdrPhotos && !sourceIsHdr
}
