package com.example.remote_camera.ui.videoselector

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoSelectorTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val results = mutableListOf<Uri?>()

    /** Shows the selector and answers the video picker it opened with [resultCode] / [data]. */
    private fun pick(resultCode: Int, data: Intent?) {
        rule.setContent { VideoSelector(onVideoSelected = { results += it }) }
        rule.onNodeWithText("Selecting video…").assertExists()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("video/*", picker.intent.type)
        shadowOf(rule.activity).receiveResult(picker.intent, resultCode, data)
        rule.waitForIdle()
    }

    @Test
    fun aPickedVideoGivesItsUri() {
        val video = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7")
        pick(Activity.RESULT_OK, Intent().setData(video))
        assertEquals(listOf<Uri?>(video), results)
    }

    @Test
    fun cancellingGivesNullAndSaysNoVideoWasSelected() {
        pick(Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Uri?>(null), results)
        assertEquals("No video selected", ShadowToast.getTextOfLatestToast())
    }
}
