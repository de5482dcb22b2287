/*
 * Robolectric tests that drive the extraction view model through its public calls and check the
 * clip range, monthly export quota, still format and Live Photo duration it settles on. Each test
 * gets a fresh view model, built after StorageManager and AuthManager are initialised on the app
 * context, and sets the playhead and duration through at(). Exports go to the counting Exporter
 * and are awaited with awaitMain until a condition holds. Quota state is seeded by writing the
 * count and month keys through StorageManager, which the view model then reads.
 */
package com.example.remote_camera.viewmodel

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.standin.BackendStandInServer
import com.example.remote_camera.ui.videoextraction.ExtractionMode
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.FrameExportResult
import com.example.remote_camera.util.StandInBackend
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.util.awaitMain
import com.example.remote_camera.videoextraction.CurrentFrameStillExporter
import com.example.remote_camera.videoextraction.ExportStillOptions
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementRequest
import com.example.remote_camera.videoextraction.moremenu.LiveCoverPosition
import com.example.remote_camera.videoextraction.moremenu.LivePhotoDurationMode
import com.example.remote_camera.videoextraction.moremenu.StaticImageFormat
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The extraction view model's rules: default clips, clip limits, the monthly quota, the still's format under HDR, fixed durations. */
@RunWith(RobolectricTestRunner::class)
class VideoFrameExtractionViewModelTest {
    /**
     * Only the VIP test starts this rule, with a server whose isMember answers true for every
     * user.
     */
    @get:Rule
    val backend = StandInBackend()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var vm: VideoFrameExtractionViewModel

    /** An engine stand-in whose stills always succeed; it counts the calls and keeps the last still format. */
    private class Exporter : CurrentFrameStillExporter {
        /**
         * Counts both kinds of export, since exportMotionPhoto delegates here; tests compare it
         * before and after to tell whether an export was let through.
         */
        var calls = 0
        var format: StaticImageFormat? = null
        /**
         * The URI ends in the call number, so each still gets a distinct URI; format keeps
         * options.staticImageFormat so a test can check the format the view model chose.
         */
        override suspend fun exportCurrentFrame(hdrEnabled: Boolean, enhancement: LightEnhancementRequest, options: ExportStillOptions) =
            FrameExportResult.Success(Uri.parse("content://media/external/images/media/${++calls}"))
                .also { format = options.staticImageFormat }
        /**
         * The clip bounds are ignored and the call counts as a still, which is enough for the
         * quota tests.
         */
        override suspend fun exportMotionPhoto(
            hdrEnabled: Boolean, clipStartMs: Long, clipEndMs: Long, enhancement: LightEnhancementRequest, options: ExportStillOptions,
        ) = exportCurrentFrame(hdrEnabled, enhancement, options)
    }

    /**
     * Year times 100 plus the zero-based month, the form the tests write under the month key. In
     * January, thisMonth - 1 ends in 99, but it still differs from thisMonth, which is all the
     * quota test needs.
     */
    private val thisMonth = Calendar.getInstance().let { it.get(Calendar.YEAR) * 100 + it.get(Calendar.MONTH) }

    @Before
    fun fresh() {
        // Both are initialised before the view model is made, since it reads the quota and
        // membership through them.
        StorageManager.init(context)
        AuthManager.init(context)
        vm = VideoFrameExtractionViewModel()
        vm.videoUri = Uri.parse("content://media/external/video/media/1")
    }

    /**
     * The playhead is at positionMs in a video of durationMs, 10 s unless given; the first
     * argument is false in every test.
     */
    private fun at(positionMs: Long, durationMs: Long = 10_000L) = vm.updatePlayerState(false, positionMs, durationMs)
    private fun clip() = vm.clipStartTime.value to vm.clipEndTime.value

    private fun exportStill(exporter: Exporter) {
        val before = exporter.calls
        vm.exportStaticFrame(context, exporter)
        // Waiting on the call count as well as Success keeps a Success left by an earlier export
        // from ending the wait too soon.
        awaitMain("export") { exporter.calls > before && vm.exportState.value is ExportState.Success }
    }

    @Test
    fun enteringAClipModeCentresThreeSecondsOnThePlayheadWithinTheVideo() {
        at(5_000L)
        vm.setMode(ExtractionMode.VIDEO)
        // The three-second clip is centred on the playhead: 5000 - 1500 = 3500 and 5000 + 1500 =
        // 6500.
        assertEquals(3_500L to 6_500L, clip())
        // Between the two clip modes the range is kept.
        vm.setClipRange(1_000L, 2_000L)
        vm.setMode(ExtractionMode.LIVE_PHOTO)
        assertEquals(1_000L to 2_000L, clip())

        // Leaving for STATIC_IMAGE first makes the next clip mode compute a fresh default instead
        // of keeping the range.
        vm.setMode(ExtractionMode.STATIC_IMAGE)
        at(1_000L)
        vm.setMode(ExtractionMode.VIDEO)
        // At 1000 the centred clip would start at -500, so it is shifted to 0 to 3000, keeping its
        // three seconds.
        assertEquals(0L to 3_000L, clip())
        vm.setMode(ExtractionMode.STATIC_IMAGE)
        at(9_000L)
        vm.setMode(ExtractionMode.VIDEO)
        // At 9000 it would end at 10500, past the 10 s video, so it is shifted back to 7000 to
        // 10000.
        assertEquals(7_000L to 10_000L, clip())
        // A Live Photo starts at the playhead when its cover is the start.
        vm.setMode(ExtractionMode.STATIC_IMAGE)
        vm.updateLiveCoverPosition(LiveCoverPosition.START)
        at(4_000L)
        vm.setMode(ExtractionMode.LIVE_PHOTO)
        assertEquals(4_000L to 7_000L, clip())
    }

    @Test
    fun clipEndsStayInOrderAtLeast100MsApartAndInsideTheVideo() {
        at(0L)
        vm.setClipRange(2_000L, 4_000L)
        vm.setClipStartToCurrent(5_000L)
        // A start past the end (5000 after 4000) pushes the end to start + 100.
        assertEquals(5_000L to 5_100L, clip())
        vm.setClipStartToCurrent(9_950L)
        // 9950 + 100 would end past 10000, so the call changes nothing rather than clamping the
        // start.
        assertEquals(5_000L to 5_100L, clip())
        vm.setClipEndToCurrent(20_000L)
        assertEquals(5_000L to 10_000L, clip())
        vm.setClipEndToCurrent(3_000L)
        // An end (3000) before the start (5000) pulls the start to end - 100; an end past the
        // video, like 20000 above, is clamped to 10000.
        assertEquals(2_900L to 3_000L, clip())
        vm.setClipEndToCurrent(50L)
        // 50 - 100 would start below 0, so this end is refused, while a negative start is clamped
        // to 0.
        assertEquals(2_900L to 3_000L, clip())
        vm.setClipStartToCurrent(-500L)
        assertEquals(0L to 3_000L, clip())
    }

    @Test
    fun tenFreeExportsAMonthThenTheQuotaDialogUntilANewMonth() {
        val exporter = Exporter()
        StorageManager.putInt("video_frame_export_count", 9)
        StorageManager.putInt("video_frame_export_month", thisMonth)
        exportStill(exporter)
        assertEquals(10, vm.getCurrentExportCount())
        // Seeded at 9 for this month, one export brings the count to 10, and it is saved.
        assertEquals(10, StorageManager.getInt("video_frame_export_count", 0))

        vm.exportStaticFrame(context, exporter)
        vm.exportLivePhoto(context, exporter)
        awaitMain("the quota dialog") { vm.showQuotaExceededDialog.value }
        // At 10 both the still and the Live Photo export are refused before reaching the exporter,
        // so calls stays 1 and the state stays Idle.
        assertEquals(1, exporter.calls)
        assertTrue(vm.showQuotaExceededDialog.value)
        assertEquals(ExportState.Idle, vm.exportState.value)
        vm.hideQuotaExceededDialog()

        // A count kept for another month no longer holds.
        StorageManager.putInt("video_frame_export_month", thisMonth - 1)
        assertTrue(vm.canExport())
        assertEquals(0, vm.getCurrentExportCount())
    }

    @Test
    fun aVipFromTheServerExportsPastTheQuota() {
        backend.start(make = { object : BackendStandInServer(it) { override fun isMember(userId: String) = true } })
        StorageManager.putInt("video_frame_export_count", 10)
        StorageManager.putInt("video_frame_export_month", thisMonth)
        // With 10 exports this month a non-member is refused, so the export below passes only
        // because of membership.
        assertFalse(vm.canExport())
        runBlocking { AuthManager.weChatLogin("wx-vip") }
        awaitMain("membership") { AuthManager.isVip.value }
        val exporter = Exporter()
        exportStill(exporter)
        assertFalse(vm.showQuotaExceededDialog.value)
        // The count still rises past the limit for a VIP, from 10 to 11.
        assertEquals(11, vm.getCurrentExportCount())
        // AuthManager is used through its type, so the login is undone here rather than left for
        // later tests.
        AuthManager.logout()
    }

    @Test
    fun aStoredPngStillIsExportedAsTheJpegTheMenuShowsWhileHdrIsOn() {
        val exporter = Exporter()
        vm.updateStaticImageFormat(StaticImageFormat.PNG)
        // With both the source and the device HDR-capable, the still goes out as JPEG although PNG
        // was stored.
        vm.updateHdrAvailability(sourceIsHdr = true, deviceCanViewHdrPhotos = true)
        exportStill(exporter)
        assertEquals(StaticImageFormat.JPEG, exporter.format)
    }

    @Test
    fun aFixedDurationNotShorterThanTheVideoFallsBackToFree() {
        at(1_500L, durationMs = 3_000L)
        vm.setMode(ExtractionMode.LIVE_PHOTO)
        // 25 tenths is 2.5 s, shorter than the 3 s video, so FIXED is kept. The window centred on
        // 1500 is 1500 ± 1250, that is 250 to 2750.
        vm.updateFixedLiveDurationTenths(25)
        vm.updateLivePhotoDurationMode(LivePhotoDurationMode.FIXED)
        vm.validateFixedDurationForCurrentVideo(context)
        assertEquals(LivePhotoDurationMode.FIXED, vm.livePhotoDurationMode)
        // A fixed window follows the playhead as its middle, kept inside the video.
        assertEquals(250L to 2_750L, vm.currentLivePhotoClipWindow())

        // 30 tenths equals the 3 s duration, and an equal length counts as not shorter, so the
        // mode falls back to FREE, is saved as "free" and a toast explains the switch.
        vm.updateFixedLiveDurationTenths(30)
        vm.validateFixedDurationForCurrentVideo(context)
        assertEquals(LivePhotoDurationMode.FREE, vm.livePhotoDurationMode)
        assertEquals("free", StorageManager.getString("live_photo_duration_mode"))
        assertEquals("The video is not longer than 3s, so the duration was switched to Free.", vm.toastMessage.value)
    }
}
