/*
 * Runs VideoFrameExtractionScreen on a 10 s clip encoded through lavfi, with StorageManager,
 * AuthManager and a fresh VideoFrameExtractionViewModel set up before each test. Quota and rating
 * paths are prepared by writing the export counter and its month key directly into StorageManager.
 * Exports are driven through the view model with exporter objects whose outcome the test controls
 * through a CompletableDeferred. The last two tests check that VideoControlRow and HelpVideoDialog
 * follow state that changes after the first composition.
 */
package com.example.remote_camera.ui.videoextraction

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.findView
import com.example.remote_camera.util.lavfi
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.FrameExportResult
import com.example.remote_camera.util.StandInBackend
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.videoextraction.CurrentFrameStillExporter
import com.example.remote_camera.videoextraction.CurrentVideoClipExporter
import com.example.remote_camera.videoextraction.ExportStillOptions
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementRequest
import com.example.remote_camera.viewmodel.ExportState
import com.example.remote_camera.viewmodel.VideoFrameExtractionViewModel
import java.io.File
import java.net.ServerSocket
import java.util.Calendar
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The extraction screen with its own player controller on a 10 s video (no decoder here, so the
 * player shows why it cannot play and every export through the controller ends on its error path),
 * and parts of it that outlive the screen's recompositions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class VideoFrameExtractionScreenTest {
    @get:Rule
    val backend = StandInBackend()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val opened = mutableListOf<String>()
    /**
     * Created in fresh and handed to the screen, so tests can start exports on the same instance
     * the screen observes.
     */
    private lateinit var vm: VideoFrameExtractionViewModel

    @Before
    fun fresh() {
        StorageManager.init(context)
        AuthManager.init(context)
        vm = VideoFrameExtractionViewModel()
    }

    private fun video(): Uri {
        // The output goes to a temporary file removed when the JVM exits.
        val file = File.createTempFile("clip", ".mp4").apply { deleteOnExit() }
        // A 10 s, 64×48, 10 fps test pattern encoded as H.264 in yuv420p.
        return Uri.fromFile(lavfi(file, "-i", "testsrc=duration=10:size=64x48:rate=10", "-c:v", "libx264", "-pix_fmt", "yuv420p"))
    }

    private fun show() {
        val uri = video()
        rule.setContent {
            VideoFrameExtractionScreen(
                videoUri = uri,
                onBack = { opened += "back" },
                onNavigateToMembership = { opened += "membership" },
                onNavigateToLogin = { opened += "login" },
                viewModel = vm,
            )
        }
        // The duration label showing 10000 ms means the clip's metadata was read before any test
        // step runs.
        awaitText("00:00:10 (10000)")
    }

    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * The month key is YEAR × 100 + Calendar.MONTH, which is zero-based, so June 2024 gives
     * 202405; writing the current month makes count apply to this month.
     */
    private fun exportsUsed(count: Int) {
        StorageManager.putInt("video_frame_export_count", count)
        StorageManager.putInt("video_frame_export_month", Calendar.getInstance().let { it.get(Calendar.YEAR) * 100 + it.get(Calendar.MONTH) })
    }

    /**
     * Both export paths wait on the same deferred, so an uncompleted one keeps the export running
     * until cancelled.
     */
    private class Stills(val result: CompletableDeferred<FrameExportResult>) : CurrentFrameStillExporter {
        override suspend fun exportCurrentFrame(hdrEnabled: Boolean, enhancement: LightEnhancementRequest, options: ExportStillOptions) =
            result.await()
        override suspend fun exportMotionPhoto(
            hdrEnabled: Boolean, clipStartMs: Long, clipEndMs: Long, enhancement: LightEnhancementRequest, options: ExportStillOptions,
        ) = result.await()
    }

    @Test
    fun pastTheQuotaActivateProSendsAGuestToLoginAndAUserToMembership() {
        // Ten exports already used this month; the next extraction shows the used-up dialog
        // instead of exporting.
        exportsUsed(10)
        show()
        click("Extract Ultra HD Original")
        awaitText("10 / 10")
        click("Close")
        gone("Free Exports Used Up")

        click("Extract Ultra HD Original")
        // A guest taking Activate Pro is first asked how to log in, and only Email leads to the
        // login route.
        click("Activate Pro")
        awaitText("Choose a Login Method")
        click("Log in with Email")
        gone("Choose a Login Method")
        assertEquals(listOf("login"), opened)

        // The server starts only here, so the guest steps above ran without any backend.
        backend.start()
        runBlocking { AuthManager.weChatLogin("wx-user") }
        click("Extract Ultra HD Original")
        click("Activate Pro")
        assertEquals(listOf("login", "membership"), opened)
        // Logs out so the signed-in user does not carry over into other tests through AuthManager.
        AuthManager.logout()
    }

    @Test
    fun exportStatesShowTheirDialogsAndTheSeventhExportAsksForARating() {
        show()
        val hung = CompletableDeferred<FrameExportResult>()
        // hung is never completed, so the export stays in progress until Cancel resets the state
        // to Idle.
        vm.exportStaticFrame(context, Stills(hung))
        awaitText("Exporting…")
        click("Cancel")
        gone("Exporting…")
        assertEquals(ExportState.Idle, vm.exportState.value)

        // With six exports used, the successful export below is the seventh and brings up the
        // rating prompt.
        exportsUsed(6)
        vm.exportStaticFrame(context, Stills(CompletableDeferred(FrameExportResult.Success(Uri.parse("content://media/1")))))
        awaitText("Saved to your gallery.")
        awaitText("Enjoying the App?")
        click("Rate Now")
        gone("Enjoying the App?")
        assertTrue(StorageManager.getBoolean("rating_dialog_shown", false))
        val store = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${context.packageName}", store.dataString)
        click("Confirm")
        gone("Export Successful")

        // No clip is chosen in the still mode: the clip export refuses the empty range.
        vm.exportVideoClip(context, object : CurrentVideoClipExporter {
            override suspend fun exportVideoClip(
                startMs: Long, endMs: Long, hdrEnabled: Boolean, enhancement: LightEnhancementRequest,
                options: ExportStillOptions, onProgress: (Float) -> Unit,
            ): Uri = error("not reached")
        })
        awaitText("无效的视频片段时长")
        click("Confirm")
        gone("Export Failed")
        assertEquals(ExportState.Idle, vm.exportState.value)
    }

    @Test
    fun theFrameStepsCallTheCallbacksOfTheLatestComposition() {
        val steps = mutableListOf<String>()
        var video by mutableStateOf("first")
        rule.setContent {
            val shown = video
            VideoControlRow(onNextFrame = { steps += shown })
        }
        rule.onNodeWithContentDescription("Next frame").performClick()
        video = "second"
        // Publishes the state write to composition so the second click runs against the recomposed
        // row.
        Snapshot.sendApplyNotifications()
        rule.onNodeWithContentDescription("Next frame").performClick()
        assertEquals(listOf("first", "second"), steps)
    }

    @Test
    fun theHelpDialogShowsTheVideoOfItsLatestAddress() {
        // Takes the connections and never answers, so neither video fails while the dialog is shown.
        ServerSocket(0).use { server ->
            var url by mutableStateOf("http://127.0.0.1:${server.localPort}/first.mp4")
            lateinit var view: View
            rule.setContent {
                view = LocalView.current
                HelpVideoDialog(url, onClose = {})
            }
            url = "http://127.0.0.1:${server.localPort}/second.mp4"
            // One frame recomposes the dialog with the new address.
            rule.mainClock.advanceTimeByFrame()
            // The PlayerView is found from the root of the composition's view, and its player's
            // current item must carry the second address.
            val player = findView(view.rootView, PlayerView::class.java)!!.player!!
            assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        }
    }
}
