package com.example.remote_camera.videoextraction.lightenhancement

/**
 * Server-configurable enhancement strength.
 */
enum class LightEnhancementLevel(
    /** Target intensity for this level (1.0 = full). */
    val fraction: Float,
    /** Value used in the server config. */
    val serverValue: Int,
) {
    /**
     * Server values must be unique, because fromServerValue takes the first match.
     */
    SOFT(fraction = 0.25f, serverValue = 1),
    NATURAL(fraction = 0.50f, serverValue = 2),
    VIVID(fraction = 0.75f, serverValue = 3),
    STRONG(fraction = 1.0f, serverValue = 4),
    ;

    companion object {
        /** Levels offered for selection, weakest → strongest; [SOFT] is not among them. */
        val offered: List<LightEnhancementLevel> = listOf(NATURAL, VIVID, STRONG)

        /** Fallback when the server value is missing or unknown. */
        val Default: LightEnhancementLevel = NATURAL

        /**
         * Maps the server's stored value to a level. A null, blank, unparseable or unknown value
         * degrades to [Default].
         */
        fun fromServerValue(raw: String?): LightEnhancementLevel {
            // The value is parsed as a float and then truncated, so "2.0" and "2.9" both map to
            // NATURAL. "1" still yields SOFT, even though SOFT is not offered.
            val value = raw?.trim()?.toFloatOrNull()?.toInt() ?: return Default // null | blank | non-numeric → default
            return entries.firstOrNull { it.serverValue == value } ?: Default
        }
    }
}
