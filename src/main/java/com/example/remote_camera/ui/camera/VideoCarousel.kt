package com.example.remote_camera.ui.camera

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

@Composable
fun VideoCarousel(
    modifier: Modifier = Modifier
) {
    // 准备轮播的视频资源
    val videoList = remember {
        listOf(
            "vid/homepage_carousel_vid_0_grab_photo_zh.mp4",
            "vid/homepage_carousel_vid_1_glowshot_zh.mp4",
        )
    }

    // 当前播放的视频索引
    var currentIndex by remember { mutableIntStateOf(0) }

    // 轮播逻辑：每5秒切换一次视频
    LaunchedEffect(currentIndex) {
        // The effect is keyed on currentIndex, so each advance restarts it and every video gets a
        // full five seconds before the next switch.
        delay(5000) // 5秒
        // Modulo wraps the last index back to 0, so with two videos the index runs 0, 1, 0, 1.
        currentIndex = (currentIndex + 1) % videoList.size
    }

    Box(modifier = modifier.fillMaxSize()) {
            // 显示当前视频
            VideoPlayer(
                resourcePath = videoList[currentIndex],
                modifier = Modifier.fillMaxSize()
            )
    }
}
