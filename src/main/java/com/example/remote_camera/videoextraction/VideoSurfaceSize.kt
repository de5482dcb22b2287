package com.example.remote_camera.videoextraction

/** A video surface size in pixels, as measured or chosen by [VideoSurfaceSizePolicy]. */
internal data class VideoSurfaceSize(
    val width: Int,
    val height: Int,
)
