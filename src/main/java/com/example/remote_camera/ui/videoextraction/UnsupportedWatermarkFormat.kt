package com.example.remote_camera.ui.videoextraction

/** Signals that a watermark source is in a format that cannot be used. */
internal class UnsupportedWatermarkFormat : Exception()
