/*
 * Frame rate, HDR flag and reference white level taken from a Media3 Format.
 */
package com.example.remote_camera.videoextraction

internal data class Media3VideoFormatFacts(
    val frameRate: Float,
    val isHdr: Boolean,
    val linearReferenceNits: Float
)
