package com.example.remote_camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.TextureView
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.ui.PlayerControlView
import androidx.test.espresso.IdlingRegistry
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.util.lavfi
import com.example.remote_camera.util.PrivacyConsent
import com.example.remote_camera.util.StandInBackend
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.videoextraction.watermark.Watermark
import com.example.remote_camera.videoextraction.watermark.WatermarkManager
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J14–J21, the frame extraction jobs, through MainActivity as the app joins them: the backend stand-in started
 * and consent stored before the launch, then Camera tab → Video to Photo → the system picker answered with a 10 s
 * video made by ffmpeg → the extraction screen and its real player. This host has no decoder, GL or encoder: the
 * player reads the file and its length and says it cannot decode it, and every export ends on its failure path.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class VideoJobsTest {
    private val backend = StandInBackend()
    private val app = createAndroidComposeRule<MainActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(object : ExternalResource() {
        // The server offers no newer version, so no update dialog lies over the screens. The watermark chosen in
        // this process (by an earlier test) goes back to a fresh install's: none.
        override fun before() {
            backend.start(editData = { it.replace("\"latest_version\": \"1.1.0\"", "\"latest_version\": \"1.0.0\"") })
            PrivacyConsent.grant(context)
            WatermarkManager.select(Watermark.NONE_ID)
            IdlingRegistry.getInstance().register(applyGlobalWrites)
        }

        override fun after() {
            IdlingRegistry.getInstance().unregister(applyGlobalWrites)
        }
    }).around(app)

    private fun labelled(text: String) = hasText(text) or hasContentDescription(text)
    private fun count(matcher: SemanticsMatcher) = app.onAllNodes(matcher).fetchSemanticsNodes().size
    private fun shown(text: String) = count(hasText(text, substring = true) or hasContentDescription(text)) > 0
    /**
     * Runs the main looper in 50 ms steps of its clock until [condition] holds: the app's Main coroutines, the
     * players' callbacks and their clock (the playback threads read the same clock) move only with it.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            app.waitForIdle()
        }
        throw AssertionError("timed out waiting for $what")
    }
    private fun await(matcher: SemanticsMatcher) = waitFor(matcher.description) { count(matcher) > 0 }
    private fun awaitText(text: String) = waitFor(text) { shown(text) }
    private fun tap(text: String) = app.onAllNodes(labelled(text)).onFirst().performClick()
    private fun toggle(name: String) = app.onNode(hasContentDescription(name)).performClick()
    private fun tapOutsideMenu() = app.onRoot().performTouchInput { click(bottomRight - Offset(10f, 10f)) }

    /** Clickable nodes with neither text nor description: the sound toggle, then the clip's start and end steps. */
    private val unlabelled = SemanticsMatcher("unlabelled button") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config
    }

    /** A view of the screen's interop views (the player's time bar host, the timeline, the video surface). */
    private inline fun <reified T : View> view(): T = findView(app.activity.window.decorView, T::class.java)!!

    private fun surface() = view<TextureView>().let { it.width to it.height }

    /** Answers the video picker the app opened with a 10 s 64x48 video at 10 fps ([extra]: ffmpeg output options). */
    private fun pickVideo(vararg extra: String) {
        val file = File.createTempFile("clip", ".mp4").apply { deleteOnExit() }
        lavfi(file, "-i", "testsrc=duration=10:size=64x48:rate=10", "-c:v", "libx264", "-pix_fmt", "yuv420p", *extra)
        app.waitForIdle()
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals("video/*", picker.intent.type)
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        awaitText("00:00:10 (10000)")
    }

    private fun openVideo(vararg extra: String) {
        awaitText("Video to Photo")
        tap("Video to Photo")
        pickVideo(*extra)
    }

    /** The playhead as shown under the timeline, e.g. "00:00:01 (1234)". */
    private fun position(): Long = app.onAllNodes(hasText(" (", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }.first { !it.endsWith("(10000)") }
        .substringAfter('(').removeSuffix(")").toLong()

    /** Drags the timeline strip [dx] px (leftwards is forwards in time) and waits for the playhead to follow. */
    private fun scrub(dx: Float): Long {
        val before = position()
        app.onNode(hasTestTag("video_extraction_timeline")).performTouchInput {
            down(center)
            repeat(2) { moveBy(Offset(dx / 2, 0f)); advanceEventTime(500) }
            up()
        }
        waitFor("the playhead to move") { position() != before }
        return position()
    }

    private fun chooseMode(mode: String) {
        tap("Still Image")
        tap(mode)
    }

    private fun exportsUsed(count: Int) {
        StorageManager.putInt("video_frame_export_count", count)
        StorageManager.putInt("video_frame_export_month", Calendar.getInstance().let { it.get(Calendar.YEAR) * 100 + it.get(Calendar.MONTH) })
    }

    /** Taps [export] and closes the failed dialog it ends on here; no export was counted. */
    private fun exportFails(export: String, usedBefore: Int = 0) {
        tap(export)
        awaitText("Extraction Failed")
        assertTrue(shown("Something went wrong while extracting"))
        tap("Confirm")
        waitFor("the dialog to close") { !shown("Extraction Failed") }
        assertEquals(usedBefore, StorageManager.getInt("video_frame_export_count", -1))
        assertFalse(shown("Enjoying the App?"))
    }

    @Test
    fun j14_aPickedVideoMutesStepsPlaysScrubsAndZoomsAndSaysWhyItCannotBeDecoded() {
        openVideo()
        awaitText("Can't Play Video")
        assertTrue(shown("视频格式不支持"))
        val player = view<PlayerControlView>().player!!
        assertEquals("playback starts muted", 0f, player.volume)
        app.onAllNodes(unlabelled).onFirst().performClick()
        assertEquals(1f, player.volume)

        tap("Next frame")
        waitFor("a step") { position() > 0L }
        tap("Play")
        await(hasContentDescription("Pause"))
        val playing = position()
        waitFor("playback") { position() > playing }
        tap("Pause")
        await(hasContentDescription("Play"))

        val from = position()
        val atZoom1 = scrub(-200f) - from
        // A pinch widens the strip: the same drag then moves the playhead less far.
        app.onNode(hasTestTag("video_extraction_timeline")).performTouchInput {
            down(0, center - Offset(30f, 0f))
            down(1, center + Offset(30f, 0f))
            repeat(10) {
                advanceEventTime(20)
                moveTo(0, center - Offset(45f + 15f * it, 0f))
                moveTo(1, center + Offset(45f + 15f * it, 0f))
            }
            up(0)
            up(1)
        }
        val zoomed = position()
        assertTrue(scrub(-200f) - zoomed < atZoom1)
    }

    @Test
    fun j15_clipModesTakeTheirRangeFromTheStepButtonsAndAFixedDurationKeepsTheCoverInRange() {
        openVideo()
        chooseMode("Live Photo")
        awaitText("Press and hold to preview the Live Photo")
        assertTrue(shown("Export Live Photo") && shown("Duration: 3.00"))
        val start = scrub(-200f)
        app.onAllNodes(unlabelled)[1].performClick()
        awaitText("Duration: %.2f".format((3_000L - start) / 1000.0))

        // Holding the picture previews the clip; a tap stops it.
        app.onNode(hasText("Press and hold", substring = true)).performTouchInput { longClick() }
        awaitText("Tap to stop the preview")
        tap("Tap to stop the preview")
        awaitText("Press and hold to preview the Live Photo")

        tap("More settings")
        tap("Free")
        awaitText("Fixed Duration")
        tap("Confirm")
        await(hasText("Fixed"))
        tap("Middle")
        awaitText("End")
        assertEquals("end", StorageManager.getString("live_cover_position"))
        tapOutsideMenu()
        assertEquals("a fixed clip has no step buttons", 1, count(unlabelled))
        // The cover ends the 3 s clip, so the playhead cannot go back before 3 s.
        assertEquals(3_000L, scrub(400f))
        assertTrue(shown("Duration: 3.00"))
    }

    @Test
    fun j16_aStillExportFailsHereWithoutUsingTheQuotaAndPastTheQuotaAGuestIsSentToLogin() {
        openVideo()
        exportsUsed(9)
        exportFails("Extract Ultra HD Original", usedBefore = 9)

        exportsUsed(10)
        tap("Extract Ultra HD Original")
        awaitText("Free Exports Used Up")
        assertTrue(shown("10 / 10"))
        tap("Activate Pro")
        awaitText("Choose a Login Method")
        tap("Log in with Email")
        // MainScreen's login route replaces the extraction screen.
        await(hasContentDescription("Close"))
        assertFalse(shown("Extract Ultra HD Original"))
    }

    @Test
    fun j17_aLivePhotoExportEndsOnTheFailedDialogAndUsesNoQuota() {
        openVideo()
        chooseMode("Live Photo")
        exportFails("Export Live Photo")
    }

    @Test
    fun j18_aClipExportEndsOnTheFailedDialogAndUsesNoQuota() {
        openVideo()
        chooseMode("Video")
        assertTrue(shown("Duration: 3.00"))
        exportFails("Export Video Clip")
    }

    @Test
    fun j19_theWatermarkTurnsOnMovesAndIsReplacedByAnImportedPngThenTurnsOff() {
        openVideo()
        tap("More settings")
        toggle("Watermark")
        assertTrue(shown("Fill Screen is unavailable while the watermark is on."))
        tapOutsideMenu()
        await(hasTestTag("video_frame_watermark_image"))
        // With the watermark on the 4:3 picture fits the 384 px wide card instead of filling it.
        assertEquals(384 to 288, surface())
        val placed = WatermarkManager.placement(Watermark.WHITE_ID)
        app.onNode(hasTestTag("video_frame_watermark_image")).performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, -15f)) }
            up()
        }
        assertNotEquals(placed, WatermarkManager.placement(Watermark.WHITE_ID))

        // The edit pill's Replace opens the library; Add imports a PNG from the system picker and selects it.
        app.onNode(hasTestTag("watermark_replace")).performClick()
        awaitText("Watermark Library")
        app.onNode(hasTestTag("watermark_library_add")).performClick()
        val png = File(context.cacheDir, "logo.png")
        png.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals("image/png", picker.intent.type)
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        awaitText("Custom Watermark")
        val imported = WatermarkManager.selected(context)!!
        assertEquals(Watermark.Type.CUSTOM, imported.type)
        assertEquals(imported.id, StorageManager.getString("video_frame_selected_watermark_id"))
        app.onNode(hasTestTag("watermark_row_${imported.id}")).assertExists()
        app.onNode(hasText("Done") and hasAnyAncestor(isDialog())).performClick()

        tap("More settings")
        toggle("Watermark")
        tapOutsideMenu()
        waitFor("no watermark") { count(hasTestTag("video_frame_watermark_image")) == 0 }
        assertFalse(StorageManager.getBoolean("JointImageView.addWatermark", true))
    }

    @Test
    fun j20_anHdrVideoOffersHdrAndAnSdrOneLightEnhancementWithItsCoachMark() {
        // An HDR-capable screen (API 35 here).
        val display = context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        shadowOf(display).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        StorageManager.putString("video_frame_static_image_format", "png")
        openVideo("-color_primaries", "bt2020", "-color_trc", "smpte2084", "-colorspace", "bt2020nc")
        await(hasContentDescription("HDR"))
        assertEquals(ActivityInfo.COLOR_MODE_HDR, app.activity.window.colorMode)
        // HDR on writes JPEG whatever format is stored; off, the stored PNG holds again.
        tap("More settings")
        assertTrue(shown("JPEG") && !shown("PNG"))
        tapOutsideMenu()
        tap("HDR")
        tap("More settings")
        assertTrue(shown("PNG") && !shown("JPEG"))
        tapOutsideMenu()

        tap("Back")
        waitFor("the colour mode back") { app.activity.window.colorMode == ActivityInfo.COLOR_MODE_DEFAULT }
        pickVideo()
        assertFalse(shown("HDR"))
        awaitText("New: Light Enhancement")
        // The card's message, not its "Got It", opens the panel.
        app.onNode(hasText("New: Light Enhancement", substring = true), useUnmergedTree = true).performClick()
        assertTrue(StorageManager.getBoolean("video_frame_light_enhancement_coach_shown", false))
        awaitText("Vivid")
        // A level's card is the picture above its name.
        app.onNode(hasText("Vivid")).performTouchInput { click(Offset(centerX, -height / 2f)) }
        awaitText("Enhanced")
        assertTrue(StorageManager.getBoolean("video_frame_light_enhancement_enabled", false))
        assertFalse(shown("New: Light Enhancement"))
        // A slow swipe down the panel closes it.
        app.onNode(hasText("Vivid")).performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, 5f)) }
            up()
        }
        waitFor("the panel to close") { !shown("Vivid") }
    }

    @Test
    fun j21_moreMenuSettingsHoldWhenTheVideoIsOpenedAgainAndHelpLoadsTheTutorial() {
        openVideo()
        // The 4:3 picture covers the 384 x 632 px card, cut at the sides, once the player reports its size.
        waitFor("the picture to cover the card") { surface() == 843 to 632 }
        tap("More settings")
        tap("Rotate Video")
        tap("JPEG")
        tap("PNG")
        toggle("Fill Screen")
        toggle("Use original capture time")
        tapOutsideMenu()
        assertEquals("fitted in the card", 384 to 288, surface())

        // Back opens the picker again; the settings are read back for the next video.
        tap("Back")
        pickVideo()
        tap("More settings")
        waitFor("the picture fitted in the card") { surface() == 384 to 288 }
        assertTrue(shown("90°") && shown("PNG"))
        app.onNode(hasContentDescription("Use original capture time")).assertIsOn()
        tapOutsideMenu()

        // The tutorial streams from the web: here a local proxy stands in for it and refuses it.
        val proxy = ServerSocket(0)
        val asked = CopyOnWriteArrayList<String>()
        thread { runCatching { while (true) proxy.accept().use { asked += it.getInputStream().bufferedReader().readLine() } } }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        try {
            tap("Help")
            awaitText("Video failed to load. Please check your network connection.")
            assertEquals("CONNECT media.example:443 HTTP/1.1", asked.first())
            tap("Close")
            waitFor("the help to close") { !shown("Video failed to load") }
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
            proxy.close()
        }
    }
}
