package com.example.remote_camera.viewmodel

/**
 * 播放器状态
 */
data class VideoPlayerState(
    val isPlaying: Boolean = false,
    val currentPosition: Long = 0L,
    val duration: Long = 0L,
    val currentFrame: Long = 0L,
    val totalFrames: Long = 0L,
    val frameRate: Float = 30f,
    val videoAspectRatio: Float = 16f / 9f
)
