package com.example.remote_camera.videoextraction

import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementPolicy

/** Headroom of the light enhancement a video export authors (drawn by [SdrToHlgExportProgram]). */
internal object VideoEnhancementShader {
    /**
     * [LightEnhancementPolicy.targetHeadroom] for a brightness [fraction]: linear from the source
     * headroom (at least 1) up to [displayHeadroom].
     */
    fun targetHeadroom(sourceHeadroom: Float, fraction: Float, displayHeadroom: Float): Float {
        val floor = sourceHeadroom.coerceAtLeast(LightEnhancementPolicy.SDR_SOURCE_HEADROOM)
        return floor + fraction * (displayHeadroom - floor).coerceAtLeast(0f)
    }
}
