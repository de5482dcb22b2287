package com.example.remote_camera.videoextraction

/**
 * 播放器可由界面订阅的低频状态。
 */
data class Media3VideoPlayerState(
    /** 当前加载会话代号。 */
    val generation: Long = 0L,
    val loaded: Boolean = false,
    val isPlaying: Boolean = false,
    val isScrubbing: Boolean = false,
    val durationMs: Long = 0L,
    val currentPositionMs: Long = 0L,
    val frameRate: Float = 30f,
    val sourceIsHdr: Boolean = false,
    val videoAspectRatio: Float = 16f / 9f,
    val errorMessage: String? = null,
)
