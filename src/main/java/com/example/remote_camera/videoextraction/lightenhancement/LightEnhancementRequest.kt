package com.example.remote_camera.videoextraction.lightenhancement

/**
 * A light-enhancement request: a brightness [fraction] and the destination's [displayHeadroom].
 */
data class LightEnhancementRequest(
    val fraction: Float,
    /** The destination display's headroom, not a fraction of it. */
    val displayHeadroom: Float,
) {
    /** Both the user has a non-zero fraction AND the destination can render EDR above the base. */
    val enabled: Boolean get() = fraction > 0f && displayHeadroom > 1f

    companion object {
        /**
         * Off fails both conditions of enabled.
         */
        val Off = LightEnhancementRequest(0f, 0f)

        /**
         * When disabled, the level and headroom are discarded. When enabled but the headroom is 1
         * or less, enabled still reads false.
         */
        fun of(enabled: Boolean, level: LightEnhancementLevel, displayHeadroom: Float) =
            if (enabled) LightEnhancementRequest(level.fraction, displayHeadroom) else Off
    }
}
