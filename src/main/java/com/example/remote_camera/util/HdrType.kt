package com.example.remote_camera.util

/** The dynamic range of a video, as read from its colour information. */
enum class HdrType {
    SDR,
    HDR10,
    HLG,
    DOLBY_VISION,
}
