package com.example.remote_camera.ui.camera

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import com.example.remote_camera.findView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val opened = mutableListOf<String>()

    private fun show() = rule.setContent {
        CameraScreen(
            onNavigateToVideoSelector = { opened += "video_selector" },
            onNavigateToFillLight = { opened += "fill_light" },
            onNavigateToPhotoCleaner = { opened += "photo_cleaner" },
        )
    }

    @Test
    fun carouselAdvancesEveryFiveSecondsAndTheIndicatorFollows() {
        show()
        fun assertPage(page: String, asset: String) {
            rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, page)).assertExists()
            val player = findView(rule.activity.window.decorView, PlayerView::class.java)!!.player!!
            assertEquals("asset:///vid/$asset", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        }
        assertPage("1/2", "homepage_carousel_vid_0_grab_photo_zh.mp4")
        rule.mainClock.advanceTimeBy(5_000)
        assertPage("2/2", "homepage_carousel_vid_1_glowshot_zh.mp4")
        rule.mainClock.advanceTimeBy(5_000)
        assertPage("1/2", "homepage_carousel_vid_0_grab_photo_zh.mp4")
    }

    @Test
    fun featureEntriesOpenTheirFlows() {
        show()
        listOf("Video to Photo", "Fill Light", "Album Cleanup").forEach { rule.onNodeWithText(it).performClick() }
        assertEquals(listOf("video_selector", "fill_light", "photo_cleaner"), opened)
    }
}
