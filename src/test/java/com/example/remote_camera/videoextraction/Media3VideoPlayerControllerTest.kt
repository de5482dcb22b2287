package com.example.remote_camera.videoextraction

import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.util.lavfi
import com.example.remote_camera.util.FrameExportResult
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The controller on Robolectric: media3's extractors parse the files ffmpeg writes here, but there is
 * no decoder and no GL, so the tests play the renderer and the effects' part on the
 * GopPreviewController and the frame taps themselves.
 */
@RunWith(RobolectricTestRunner::class)
class Media3VideoPlayerControllerTest {
    private val controller = Media3VideoPlayerController(ApplicationProvider.getApplicationContext())
    private val gop get() = controller.gopPreviewController

    @After
    fun tearDown() = controller.release()

    /** One second at 10 fps (a frame every 100 ms), 64x48. */
    private fun video(suffix: String, vararg output: String): Uri {
        val file = File.createTempFile("clip", suffix).apply { deleteOnExit() }
        return Uri.fromFile(lavfi(file, "-i", "testsrc=duration=1:size=64x48:rate=10", *output))
    }

    private fun openMp4() {
        controller.load(video(".mp4", "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p"))
        idleUntil { controller.state.value.loaded }
    }

    private fun idleUntil(step: () -> Unit = {}, condition: () -> Boolean) {
        repeat(1_000) {
            step()
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        throw AssertionError("not reached; state ${controller.state.value}")
    }

    /**
     * What the renderer and the effects do for the seek the controller made: reset the target to the
     * player's position, decode [decodedUs], pass [shownUs] through the tap and present it.
     */
    private fun decode(shownUs: Long, vararg decodedUs: Long) {
        gop.onTargetChanged(controller.player.currentPosition * 1_000L)
        controller.decodedFrameTimeline.beginDecodeSegment()
        decodedUs.forEach(controller.decodedFrameTimeline::observe)
        val output = gop.registerRendererOutput(shownUs, shownUs, true, gop.targetSnapshot)
        val token = gop.claimFinalOutputForTap(shownUs)
        controller.frameTapController.consumeCaptureRequest(token)?.let {
            val frame = FullResolutionFrameTapController.CapturedLinearFrame(
                ByteBuffer.allocate(4), 1, 1, 4, false, true, true, 203f, shownUs, token,
            )
            controller.frameTapController.completeCapture(it, frame)
        }
        val intent = gop.registerRendererOutputSubmission(shownUs, output)
        gop.markRenderIntent(shownUs)
        gop.consumeRenderIntent(intent)
        gop.markOutputConsumed(intent, shownUs)
    }

    @Test
    fun anMp4OpensWithItsDurationAndShowsWhyItCannotPlayWithoutADecoder() {
        openMp4()
        val state = controller.state.value
        assertEquals(1L, state.generation)
        assertEquals(1_000L, state.durationMs)
        assertEquals(10f, state.frameRate)
        assertEquals(4f / 3f, state.videoAspectRatio)
        assertFalse(state.sourceIsHdr)
        // No decoder on this host: the track is undecodable, said as the player's own message.
        assertEquals(PlayerErrorPresentationPolicy.UNSUPPORTED_FORMAT_MESSAGE, state.errorMessage)

        controller.seekTo(5_000L)
        idleUntil { controller.state.value.currentPositionMs == 999L }
    }

    @Test
    fun anM2tsFileIsReadThroughTheM2tsDataSource() {
        val uri = video(".m2ts", "-c:v", "mpeg2video", "-f", "mpegts", "-mpegts_m2ts_mode", "1")
        val metadata = runBlocking { controller.loadSourceMetadata(uri) }
        assertEquals(TransportStreamPacketLayout.M2TS_192, metadata.packetLayout)
        // Only with the 4-byte packet prefixes stripped does the TS extractor find its packets.
        controller.load(uri)
        idleUntil { controller.state.value.loaded }
        assertTrue(controller.state.value.durationMs in 800L..1_100L)
        assertEquals(4f / 3f, controller.state.value.videoAspectRatio)
    }

    @Test
    fun aProgramStreamPlaysItsVideoWithTheAudioSuppressed() {
        controller.load(video(".mpg", "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "mpeg2video", "-c:a", "mp2", "-f", "vob"))
        idleUntil { controller.state.value.loaded }
        assertTrue(controller.state.value.durationMs > 0L)
        // The audio packets were turned into padding before the bundled extractor saw them.
        val types = controller.player.currentTracks.groups.map { it.type }
        assertEquals(listOf(C.TRACK_TYPE_VIDEO), types)
    }

    @Test
    fun framesStepForwardAndBackOnDecodedEvidence() {
        openMp4()
        decode(0L, 0L)
        // The next frame is unknown: a discovery seek one millisecond on finds it.
        controller.stepFrame(forward = true)
        idleUntil { controller.player.currentPosition == 1L }
        decode(100_000L, 0L, 100_000L)
        idleUntil { !controller.stepSelectionActive }
        assertEquals(100L, controller.state.value.currentPositionMs)

        // A frame whose predecessor was never decoded: probe a millisecond back, then seek to it.
        controller.seekTo(300L)
        idleUntil { controller.player.currentPosition == 300L }
        decode(300_000L, 300_000L)
        controller.stepFrame(forward = false)
        idleUntil { controller.player.currentPosition == 299L }
        decode(300_000L, 0L, 100_000L, 200_000L, 300_000L)
        idleUntil { controller.player.currentPosition == 200L }
        decode(200_000L, 0L, 100_000L, 200_000L)
        idleUntil { !controller.stepSelectionActive }
        assertEquals(200L, controller.state.value.currentPositionMs)

        // At the first frame there is nothing before it.
        controller.seekTo(0L)
        idleUntil { controller.player.currentPosition == 0L }
        decode(0L, 0L)
        controller.stepFrame(forward = false)
        idleUntil { !controller.stepSelectionActive }
        assertEquals(0L, controller.player.currentPosition)
    }

    @Test
    fun aFinalOutputOfAnOlderTargetLeavesTheCurrentTargetsLastFinalAlone() {
        gop.onTargetChanged(100_000L)
        val older = gop.targetSnapshot
        gop.onTargetChanged(200_000L)
        gop.registerRendererOutput(100_000L, 100_000L, true, older)
        assertEquals(-1L, gop.lastFinalOutputPtsUs)
    }

    @Test
    fun anExactFrameIsCapturedOnlyForTheCurrentTransaction() {
        atFrame300()
        val gate = controller.exactFrameTransactionGate
        val stale = gate.begin()
        val current = gate.begin()
        val refused = runCatching { runBlocking { controller.requestExactFrame(stale) } }.exceptionOrNull()
        assertEquals("superseded by a newer exact-frame request", refused?.message)

        val capture = controller.scope.async { controller.requestExactFrame(current) }
        // A paused player renders its frame again only after a seek away (priming) and back.
        idleUntil { controller.player.currentPosition == 301L }
        decode(400_000L, 400_000L)
        idleUntil { controller.player.currentPosition == 300L }
        decode(300_000L, 300_000L)
        idleUntil { capture.isCompleted }
        assertEquals(300_000L, runBlocking { capture.await() }.presentationTimeUs)
        assertFalse(gate.isInternalSeek())
        // Those two seeks were the transaction's own, not the user's.
        assertEquals(300L, controller.state.value.currentPositionMs)
    }

    /** What the cache effect does for a pending thumbnail capture at the player's position. */
    private fun answerThumbnail(failure: String? = null): Boolean {
        val tap = controller.thumbnailFrameTapController
        if (!tap.hasPending()) return false
        gop.onTargetChanged(controller.player.currentPosition * 1_000L)
        val target = gop.targetSnapshot
        tap.bindTargetEpoch(target.sourceGeneration, target.targetRevision, target.targetUs)
        val frameUs = (target.targetUs + 99_999L) / 100_000L * 100_000L
        val request = tap.claimFrame(target.sourceGeneration, target.targetRevision, target.targetUs, frameUs)
            ?: return false
        if (failure != null) {
            tap.failCapture(request, IllegalStateException(failure))
        } else {
            val frame = TimelineThumbnailFrameTapController.CapturedFrame(
                ByteArray(16), 2, frameUs, target.sourceGeneration, target.targetRevision, target.targetUs,
            )
            tap.completeCapture(request, TimelineThumbnailFrameTapController.CaptureResult(frame))
        }
        return true
    }

    @Test
    fun thumbnailsFillTheirSamplingTimesAndStopOnceEnoughAnchorsAreIn() {
        openMp4()
        controller.requestTimelineThumbnails(count = 2, maxDimension = 8)
        val times = listOf(0L, 500L)
        assertEquals(times, controller.timelineThumbnails.value.map { it.timeMs })
        assertTrue(controller.timelineThumbnails.value.all { it.bitmap == null })

        // The player's error keeps the screen's own fill from starting; the refill runs as it would.
        val refill = controller.scope.launch { controller.refillTimelineThumbnails(times, 8, controller.generation) }
        idleUntil(step = { answerThumbnail() }) { refill.isCompleted }
        val thumbnails = controller.timelineThumbnails.value
        assertEquals(listOf(2, 2), thumbnails.map { it.bitmap?.width })
        // The capture seeks never showed: the playhead is back where the user left it.
        assertEquals(0L, controller.player.currentPosition)
        assertFalse(gop.isSweeping)
        assertFalse(controller.thumbnailFrameTapController.hasPending())
    }

    @Test
    fun aFailedThumbnailReadbackIsRetriedUntilItIsUnavailable() {
        openMp4()
        controller.requestTimelineThumbnails(count = 2, maxDimension = 8)
        val times = controller.timelineThumbnails.value.map { it.timeMs }
        val refill = controller.scope.launch { controller.refillTimelineThumbnails(times, 8, controller.generation) }
        var failures = 0
        idleUntil(step = { if (failures < 2 && answerThumbnail("capture cancelled")) failures++ }) { failures == 2 }
        // A readback that is unavailable ends the fill for good.
        idleUntil(step = { answerThumbnail("thumbnail readback unavailable") }) { refill.isCompleted }
        assertTrue(controller.thumbnailReadbackUnavailable)
        assertTrue(controller.timelineThumbnails.value.all { it.bitmap == null })
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS) }
        assertFalse(controller.thumbnailFrameTapController.hasPending())
    }

    @Test
    fun aLivePhotoPreviewPlaysItsWindowAndReturns() {
        openMp4()
        controller.seekTo(700L)
        controller.startLivePhotoPreview(200L, 500L)
        assertEquals(LivePhotoPreviewState(200L, 500L, 700L), controller.livePhotoPreview.value)
        idleUntil { controller.livePhotoPreview.value == null }
        assertEquals(700L, controller.player.currentPosition)
        assertFalse(controller.player.isPlaying)
    }

    /** The frame at 300 ms is on screen; what the renderer and the tap do for an exact-frame capture of it. */
    private fun answerExactFrame(done: () -> Boolean) {
        idleUntil { controller.player.currentPosition == 301L || done() }
        if (done()) return
        decode(400_000L, 400_000L)
        idleUntil { controller.player.currentPosition == 300L }
        decode(300_000L, 300_000L)
    }

    private fun atFrame300() {
        openMp4()
        controller.seekTo(300L)
        idleUntil { controller.player.currentPosition == 300L }
        decode(300_000L, 300_000L)
    }

    private fun leftovers() = controller.appContext.cacheDir.list().orEmpty().filter { it.endsWith(".mp4") || it.startsWith("export-still-") || it.startsWith("motion-") }

    @Test
    fun stillAndMotionPhotoExportsEndInAnErrorWithoutTheNativeEncoder() {
        atFrame300()
        val still = controller.scope.async { controller.exportCurrentFrame(hdrEnabled = false) }
        answerExactFrame { still.isCompleted }
        idleUntil { still.isCompleted }
        // The frame was captured; the native encoder (device-side) is missing here: the export's error.
        assertTrue(runBlocking { still.await() } is FrameExportResult.Error)

        val live = controller.scope.async { controller.exportMotionPhoto(false, 0L, 1_000L) }
        answerExactFrame { live.isCompleted }
        idleUntil { live.isCompleted }
        assertTrue(runBlocking { live.await() } is FrameExportResult.Error)
        assertTrue(shadowOf(controller.appContext.contentResolver).insertStatements.isEmpty())
        assertEquals(emptyList<String>(), leftovers())
        assertEquals(null, controller.activeExactFrameTransaction)
        assertEquals(300L, controller.state.value.currentPositionMs)
    }

    @Test
    fun aClipExportOnThisHostFailsOnItsOwnErrorPath() {
        atFrame300()
        fun export(startMs: Long, endMs: Long): Throwable? {
            val clip = controller.scope.async { runCatching { controller.exportVideoClip(startMs, endMs, false) } }
            idleUntil { clip.isCompleted }
            return runBlocking { clip.await() }.exceptionOrNull()
        }
        assertEquals("无效的视频片段时长", export(500L, 500L)?.message)
        // The encode fails here; nothing is published or left behind, and the player is free again.
        assertTrue(export(0L, 500L) != null)
        assertTrue(shadowOf(controller.appContext.contentResolver).insertStatements.isEmpty())
        assertEquals(emptyList<String>(), leftovers())
        assertEquals(null, controller.activeExactFrameTransaction)
        assertEquals(null, controller.activeVideoEncoder)
        assertFalse(controller.exactFrameTransactionGate.isInternalSeek())
    }

    @Test
    fun exportsAreDatedByTheSourceCaptureTimeWhenTheOptionsKeepIt() {
        assertEquals(5_000L, controller.exportDateTakenMs(ExportStillOptions(captureTimeMs = 5_000L)))
        val now = System.currentTimeMillis()
        assertTrue(controller.exportDateTakenMs(ExportStillOptions()) >= now)
        assertTrue(controller.exportDateTakenMs(ExportStillOptions(captureTimeMs = 0L)) >= now)
    }
}
