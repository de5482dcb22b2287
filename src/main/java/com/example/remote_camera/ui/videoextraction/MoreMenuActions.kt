package com.example.remote_camera.ui.videoextraction

import com.example.remote_camera.videoextraction.moremenu.StaticImageFormat

/**
 * 更多菜单的 UI 意图集合。
 *
 * 菜单对外只表达“用户想执行什么操作”，不碰业务逻辑。
 */
data class MoreMenuActions(
    val onDismiss: () -> Unit,
    val onLivePhotoDurationModeClick: () -> Unit = {},
    val onLiveCoverPositionClick: () -> Unit = {},
    val onStaticImageFormatSelected: (StaticImageFormat) -> Unit = {},
    val onWatermarkToggle: (Boolean) -> Unit = {},
    val onRotateClick: () -> Unit = {},
    val onDisplayFillModeChange: (Boolean) -> Unit = {},
    val onUseOriginalCaptureTimeChange: (Boolean) -> Unit = {}
)
