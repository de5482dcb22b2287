package com.example.remote_camera.util

/**
 * 视频色彩信息数据类
 * 包含视频的色彩空间和 HDR 类型信息
 */
data class VideoColorInfo(
    val colorPrimaries: String,
    val colorTransfer: String,
    val colorSpace: String,
    val hdrType: HdrType
)
