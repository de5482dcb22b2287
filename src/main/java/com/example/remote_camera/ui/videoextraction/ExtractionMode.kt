package com.example.remote_camera.ui.videoextraction

/** What an export makes; ModeMenu lists the modes in this order. */
enum class ExtractionMode {
    STATIC_IMAGE,
    LIVE_PHOTO,
    VIDEO,
}
