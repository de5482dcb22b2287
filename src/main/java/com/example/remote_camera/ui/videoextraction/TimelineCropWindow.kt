/*
 * Holds four Int edges of a crop window, with no validation performed.
 */
package com.example.remote_camera.ui.videoextraction

internal data class TimelineCropWindow(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
