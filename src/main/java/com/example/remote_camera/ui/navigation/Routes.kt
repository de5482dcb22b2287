/*
 * Holds the string route names used for navigation. For example, the WeChat login receiver
 * navigates to MEMBERSHIP and pops LOGIN using these same constants, so each string must match its
 * destination exactly.
 */
package com.example.remote_camera.ui.navigation

/**
 * 导航路由名称。
 */
object Routes {
    const val CAMERA = "camera"
    const val LOGIN = "login"
    const val MINE = "mine"

    const val VIDEO_SELECTOR = "video_selector"
    const val VIDEO_URI = "video_uri"
    const val FILL_LIGHT = "fill_light"
    const val VIDEO_FRAME_EXTRACTION = "video_frame_extraction"

    // 照片清理器相关页面路由
    const val PHOTO_CLEANER = "photo_cleaner"
    const val PHOTO_CLEANER_FILTER = "photo_cleaner_filter"

    // 照片清理器范围选择页面路由
    const val PHOTO_CLEANER_RANGE_SELECTION = "photo_cleaner_range_selection"

    const val EMAIL_LOGIN = "email_login"
    const val MEMBERSHIP = "membership"
    const val USER_AGREEMENT = "user_agreement"
}
