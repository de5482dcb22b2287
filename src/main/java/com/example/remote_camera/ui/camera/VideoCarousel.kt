package com.example.remote_camera.ui.camera

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

// 准备轮播的视频资源 (CameraScreen counts its VideoIndicator bars from this list)
val carouselVideos = listOf(
    "vid/homepage_carousel_vid_0_grab_photo_zh.mp4",
    "vid/homepage_carousel_vid_1_glowshot_zh.mp4",
)

/**
 * The caller holds the current index, so a VideoIndicator next to the carousel follows it.
 */
@Composable
fun VideoCarousel(
    currentIndex: Int,
    onIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // 轮播逻辑：每5秒切换一次视频
    LaunchedEffect(currentIndex) {
        // The effect is keyed on currentIndex, so each advance restarts it and every video gets a
        // full five seconds before the next switch.
        delay(5000) // 5秒
        // Modulo wraps the last index back to 0, so with two videos the index runs 0, 1, 0, 1.
        onIndexChange((currentIndex + 1) % carouselVideos.size)
    }

    Box(modifier = modifier.fillMaxSize()) {
            // 显示当前视频
            VideoPlayer(
                resourcePath = carouselVideos[currentIndex],
                modifier = Modifier.fillMaxSize()
            )
    }
}
