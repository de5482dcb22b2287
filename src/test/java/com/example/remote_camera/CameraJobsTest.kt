/*
 * Drives the camera tab's features through the running app under Robolectric, using the launch and
 * the helpers inherited from AppJobs, such as route, tap, awaitText, allow, back and findView.
 * Each test starts on the camera route and reaches a feature through its entry label. It then
 * checks the route it lands on, along with side effects read from shadows: the started picker
 * intent, the latest toast, the window brightness, calls recorded by RecordingCaptureSession and
 * delete requests held by FakeMediaStore. RecordingCaptureSession's lists are kept on the class
 * rather than on an instance, so the fill-light test empties them before it starts.
 */
package com.example.remote_camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.TextureView
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.media3.ui.PlayerView
import com.example.remote_camera.ui.filllight.RecordingCaptureSession
import com.example.remote_camera.ui.filllight.addFrontCamera
import com.example.remote_camera.util.FakeMediaStore
import com.example.remote_camera.util.FakeMediaStore.Companion.addImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J9–J13: the Camera tab, the video selector, fill light and the photo cleaner; the device on Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCaptureSession::class])
class CameraJobsTest : AppJobs() {
    /**
     * This is a getter, so each use wraps whichever activity the rule holds at that moment.
     * Started activities and results are read through it.
     */
    private val shadowActivity get() = shadowOf(app.activity)

    @Test
    fun j9_theCameraTabShowsThePromoCarouselTurningAndTheFeatureEntries() {
        assertEquals("camera", route())
        // The first PlayerView found in the decor view must already hold a media item, or the !!
        // chain fails before the URI is compared.
        fun assertPage(page: String, asset: String) {
            app.onNode(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, page)).assertExists()
            val player = findView(app.activity.window.decorView, PlayerView::class.java)!!.player!!
            assertEquals("asset:///vid/$asset", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        }
        assertPage("1/2", "homepage_carousel_vid_0_grab_photo_zh.mp4")
        listOf("Video to Photo", "Fill Light", "Album Cleanup").forEach { assertTrue(it, shown(it)) }
        // The carousel moves on every five seconds.
        app.mainClock.advanceTimeBy(5_000)
        // The switch is driven by the compose main clock, not by real time, and the page label and
        // the playing asset must change together.
        assertPage("2/2", "homepage_carousel_vid_1_glowshot_zh.mp4")
    }

    @Test
    fun j10_aPickedVideoOpensFrameExtractionAndCancellingGoesBack() {
        // Taking nextStartedActivityForResult removes it from the shadow's queue, so each call
        // answers the picker its own tap opened. frame() then lets the result be handled.
        fun pick(resultCode: Int, data: Intent?) {
            tap("Video to Photo")
            awaitText("Selecting video…")
            val picker = shadowActivity.nextStartedActivityForResult
            assertEquals("video/*", picker.intent.type)
            shadowActivity.receiveResult(picker.intent, resultCode, data)
            frame()
        }
        // A cancelled pick shows a toast and leaves the route on camera.
        pick(Activity.RESULT_CANCELED, null)
        assertEquals("No video selected", ShadowToast.getTextOfLatestToast())
        assertEquals("camera", route())
        // Only the route is checked after this, so any content URI returned with RESULT_OK is
        // enough.
        pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7")))
        assertEquals("video_frame_extraction", route())
    }

    @Test
    fun j11_fillLightAsksForTheCameraThenPreviewsShootsAndRestoresTheBrightness() {
        // Entries left from earlier tests would otherwise make the later isNotEmpty and size == 1
        // checks pass or fail on stale calls.
        RecordingCaptureSession.repeating.clear()
        RecordingCaptureSession.captures.clear()
        // The camera is added before the tap, so it exists when the fill-light screen first looks.
        addFrontCamera(app.activity)

        tap("Fill Light")
        assertEquals("fill_light", route())
        awaitText("需要相机权限才能使用补光功能，请在设置中授予权限")
        allow(Manifest.permission.CAMERA)
        // Robolectric never makes a TextureView surface available by itself, so the test calls the
        // listener on the UI thread with a 480x640 SurfaceTexture. Only after that does it wait
        // for a repeating request.
        await("preview view") { findView(app.activity.window.decorView, TextureView::class.java) != null }
        val preview = findView(app.activity.window.decorView, TextureView::class.java)!!
        app.runOnUiThread { preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 480, 640) }
        await("preview running") { RecordingCaptureSession.repeating.isNotEmpty() }
        // While the preview runs, the window brightness is forced to full.
        assertEquals(1f, app.activity.window.attributes.screenBrightness)

        // The shutter: the one clickable without a label.
        app.onNode(hasClickAction() and SemanticsMatcher("no label") {
            // onNode fails if several nodes match, so the shutter must stay the only clickable
            // node with neither text nor description.
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }).performClick()
        await("capture") { RecordingCaptureSession.captures.size == 1 }
        back()
        assertEquals("camera", route())
        // Leaving the screen hands the brightness back to the system.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, app.activity.window.attributes.screenBrightness)
    }

    @Test
    fun j12_rangeSelectionAsksForPhotosThenAMonthCardOpensItsPhotos() {
        // The store is installed before images are added: two in June 2024 and one in July, so
        // June's card opens a list of two.
        FakeMediaStore.install()
        addImage(context, 2024, 6, 1)
        addImage(context, 2024, 6, 15)
        addImage(context, 2024, 7, 2)
        tap("Album Cleanup")
        assertEquals("photo_cleaner_range_selection", route())
        awaitText("Photo Access")
        allow(Manifest.permission.READ_MEDIA_IMAGES)
        awaitText("2024年06月")
        assertTrue(shown("所有照片") && shown("2024年07月"))
        tap("2024年06月")
        // "1 / 2" is the first of June's two photos.
        awaitText("1 / 2")
        assertTrue(route()!!.startsWith("photo_cleaner?"))
    }

    @Test
    fun j13_photoCleanerMarksBySwipeKeepsTheMarksAndDeletesThemAfterConfirmation() {
        val store = FakeMediaStore.install()
        // The permission is granted before the tap, so no request appears, unlike in j12.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        addImage(context, 2024, 6, 2, size = 2048)
        addImage(context, 2024, 6, 1, size = 4096)
        tap("Album Cleanup")
        awaitText("所有照片")
        tap("所有照片")
        awaitText("1 / 2")
        app.onNodeWithTag("photo_cleaner_card").performTouchInput { swipeLeft() }
        awaitText("2 / 2")
        // The swipe marked the 2048-byte photo, so the first card was the June 2 one: 2048 / 1024
        // gives "2.0 KB" for one mark.
        awaitText("1 · 2.0 KB")

        // Leaving and coming back to the same range keeps the marks and the place.
        back()
        tap("所有照片")
        awaitText("2 / 2")
        awaitText("1 · 2.0 KB")

        // Delete sends one request with one item to the store and launches a system confirmation.
        // The test answers it with RESULT_OK under the same request code, after which the marks
        // read zero.
        tap("Delete")
        await("system confirmation") { shadowActivity.lastIntentSenderRequest != null }
        assertEquals(1, store.deleteRequests.single().size)
        app.activity.activityResultRegistry.dispatchResult(shadowActivity.lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        awaitText("0 · 0.0 KB")
    }
}
