package com.example.remote_camera.ui.videoextraction

import com.example.remote_camera.videoextraction.moremenu.LiveCoverPosition
import com.example.remote_camera.videoextraction.moremenu.LivePhotoDurationMode
import com.example.remote_camera.videoextraction.moremenu.StaticImageFormat

/**
 * 更多菜单的界面态。
 *
 * 把菜单各项设置收拢到同一个不可变 state 中。
 */
data class MoreMenuState(
    val mode: ExtractionMode,
    val livePhotoDurationMode: LivePhotoDurationMode = LivePhotoDurationMode.DEFAULT,
    val fixedDurationTenths: Int = 30,
    val showLiveCoverPosition: Boolean = false,
    val liveCoverPosition: LiveCoverPosition = LiveCoverPosition.DEFAULT,
    val staticImageFormat: StaticImageFormat = StaticImageFormat.DEFAULT,
    val hdrEnabled: Boolean = false,
    val watermarkEnabled: Boolean = false,
    val rotationDegrees: Int = 0,
    val displayFillMode: Boolean = false,
    val useOriginalCaptureTime: Boolean = false
)
