package com.example.remote_camera.videoextraction

/** Pixel layout identifiers used with native frames. */
internal object NativeFrameFormat {
    /**
     * Identifier values must stay distinct from one another.
     */
    const val YUV420P8 = 1
    const val YUV420P10_LE = 2
    const val P010_LE = 3
}
