/*
 * Holds the lower and upper pinch zoom limits computed by TimelineZoomMath.
 */
package com.example.remote_camera.ui.videoextraction

internal data class TimelineZoomRange(val min: Float, val max: Float)
