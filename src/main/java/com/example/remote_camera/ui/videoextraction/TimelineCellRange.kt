/*
 * Pairs a first and last Int cell index, with no ordering checked.
 */
package com.example.remote_camera.ui.videoextraction

internal data class TimelineCellRange(
    val first: Int,
    val last: Int,
)
