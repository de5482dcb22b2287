/*
 * Runs Compose tests of FillLightScreen under Robolectric, with a session shadow that records
 * every capture request into companion lists shared by all session instances. setUp empties those
 * lists and grants CAMERA before each test. showWithCamera registers a front camera before
 * composing, then calls the TextureView's surface listener by hand, since no real surface ever
 * appears. idle() runs queued main-looper tasks before letting Compose settle, and the tests read
 * results from the shared model or the recorded requests.
 */
package com.example.remote_camera.ui.filllight

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.view.TextureView
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.findView
import com.example.remote_camera.viewmodel.FillLightViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Keeps the requests the app sends to the shadowed camera session. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class RecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // Appended to a shared list, so its last element is the newest repeating request;
        // flashModeReachesTheCamera reads that element.
        repeating += request
        return 1
    }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // Each still capture lands here; the timer test counts these to tell a cancelled countdown
        // from one that ran out.
        captures += request
        return 1
    }

    /**
     * Robolectric creates the shadow instances itself, so the recordings live in the companion
     * where tests can reach them, and setUp clears them before each test.
     */
    companion object {
        val repeating = mutableListOf<CaptureRequest>()
        val captures = mutableListOf<CaptureRequest>()
    }
}

/** Gives the device a front camera ("1"); its characteristics are returned, where a test sets more of them. */
internal fun addFrontCamera(context: Context): CameraCharacteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
    shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(context.getSystemService(android.hardware.camera2.CameraManager::class.java)).addCamera("1", it)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCaptureSession::class])
class FillLightScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * A single model is shared by the screen and the assertions, so tests read bgColor, flashMode
     * or the exposure indices straight from it.
     */
    private val model = FillLightViewModel()
    /**
     * Compose state: setting it false removes FillLightScreen from composition, which the
     * brightness test uses to trigger the screen's leave handling.
     */
    private var shown by mutableStateOf(true)

    @Before
    fun setUp() {
        RecordingCaptureSession.repeating.clear()
        RecordingCaptureSession.captures.clear()
        // Granting CAMERA here means any permission check the screen makes during a test sees it
        // as granted.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun show() {
        rule.setContent { if (shown) FillLightScreen(onNavigateBack = {}, model = model) }
        rule.waitForIdle()
    }

    /** A front camera in the shadow, the screen shown, and its preview surface made available. */
    private fun showWithCamera() {
        val front = addFrontCamera(rule.activity)
        // An exposure range of -2..2 with a 1/3 step; flashModeReachesTheCamera expects -2 and 2
        // to reach the model as min and max index.
        shadowOf(front).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-2, 2))
        shadowOf(front).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        show()
        val textureView = findView(rule.activity.window.decorView, TextureView::class.java)!!
        // The listener is invoked on the UI thread with a fresh SurfaceTexture sized 480x640, as
        // the view would do once its surface existed.
        rule.runOnUiThread { textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 480, 640) }
        idle()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    private fun windowBrightness() = rule.activity.window.attributes.screenBrightness

    @Test
    fun colourCardChangesTheBackground() {
        show()
        rule.onNodeWithText("Colors").performClick()
        rule.onNodeWithText("Sweet Pink").assertExists()
        // The cards are the clickable circles of the colour row, in the screen's preset order.
        rule.onAllNodes(hasClickAction() and hasParent(hasScrollToIndexAction()))[2].performClick()
        assertEquals(Color(0xFFFDB6C0), model.bgColor)
    }

    @Test
    fun previewDraggedFarLeftStaysOnScreen() {
        show()
        val preview = rule.onNodeWithText("正在初始化相机...")
        // A 10,000 px leftward swipe is far beyond any screen width, so the preview's left edge
        // must end clamped at 0 or more.
        preview.performTouchInput { swipe(center, center - Offset(10_000f, 0f)) }
        rule.waitForIdle()
        assertTrue(preview.fetchSemanticsNode().boundsInRoot.left >= 0f)
    }

    @Test
    fun brightnessIsSetAndRestoredOnLeave() {
        // Entry value -> value while shown -> value restored on leave; a negative entry value means
        // the window followed the system, so leaving hands it back to the system.
        var screenModel by mutableStateOf(model)
        // Start hidden so each round can set the window brightness before the screen enters
        // composition.
        shown = false
        rule.setContent { if (shown) FillLightScreen(onNavigateBack = {}, model = screenModel) }
        // Each pair is (brightness on entry, expected while shown): 0.4 stays 0.4, 0.05 is raised
        // to 0.1, and BRIGHTNESS_OVERRIDE_NONE (negative) becomes 1f while shown.
        for ((entry, shownValue) in listOf(0.4f to 0.4f, 0.05f to 0.1f, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE to 1f)) {
            rule.runOnUiThread {
                rule.activity.window.attributes = rule.activity.window.attributes.apply { screenBrightness = entry }
            }
            // A fresh model each round, so the 0.8 set by the previous round does not carry over
            // into the next entry.
            screenModel = FillLightViewModel()
            shown = true
            rule.waitForIdle()
            assertEquals(shownValue, windowBrightness())
            // The slider is moved through its SetProgress action to 0.8, and the window brightness
            // must follow it exactly.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
            rule.waitForIdle()
            assertEquals(0.8f, windowBrightness())
            shown = false
            rule.waitForIdle()
            // Leaving must restore exactly the entry value, including the negative system-follow
            // value of the last round.
            assertEquals(entry, windowBrightness())
        }
    }

    @Test
    fun timerCountsDownCancelsAndCaptures() {
        showWithCamera()
        model.isTimerEnabled = true
        model.timerSeconds = 3
        // The shutter is picked out as the only clickable node with neither text nor content
        // description.
        val unlabeled = SemanticsMatcher("no label") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        val shutter = rule.onNode(hasClickAction() and unlabeled)
        // With the clock under manual control the countdown moves only as advanced: after 100 ms
        // "3" shows, after 1,100 ms "2".
        rule.mainClock.autoAdvance = false
        shutter.performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("3").assertExists()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("2").assertExists()

        shutter.performClick() // cancels
        // Five seconds is well past the whole 3 s countdown, so a capture would be recorded here
        // had the click not stopped it.
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("2").assertDoesNotExist()
        assertEquals(0, RecordingCaptureSession.captures.size)

        shutter.performClick()
        // 3,100 ms covers three one-second ticks plus slack; idle() then lets the capture reach
        // the recording shadow, giving exactly one request.
        rule.mainClock.advanceTimeBy(3_100)
        idle()
        assertEquals(1, RecordingCaptureSession.captures.size)
    }

    @Test
    fun flashModeReachesTheCamera() {
        showWithCamera()
        // The exposure range reached the model when the lens was bound.
        assertEquals(-2, model.minExposureIndex)
        assertEquals(2, model.maxExposureIndex)
        // Reads FLASH_MODE from the most recent repeating request, that is, the settings the
        // preview is currently running with.
        fun lastFlash() = RecordingCaptureSession.repeating.last().get(CaptureRequest.FLASH_MODE)
        assertEquals(CaptureRequest.FLASH_MODE_OFF, lastFlash())

        // The sheet's flash button cycles Off -> On -> Always On (torch).
        rule.onAllNodesWithText("Off").onFirst().performClick()
        rule.onNodeWithText("On").performClick()
        // idle() lets the new repeating request reach the recording shadow before lastFlash()
        // reads it.
        idle()
        assertEquals(FillLightViewModel.FlashMode.TORCH, model.flashMode)
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, lastFlash())
    }
}
