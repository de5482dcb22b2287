package com.example.remote_camera.videoextraction

/**
 * Declares no members or behaviour.
 */
internal class Mp4CaptureTimeExternalSyntheticBackport0
