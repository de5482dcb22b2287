/*
 * Robolectric tests of FFmpegToolKit that run the host's own ffmpeg and ffprobe to make and
 * measure real H.264 files, so both tools must be on the PATH. clipVideo is checked end to end
 * into a gallery row captured by the shadow content resolver, then on every rejected input.
 * extractVideoColorInfo and isHDRVideo are checked against files tagged SDR, HLG and PQ. Each test
 * gets its own temporary folder, and the cache directory is checked for leftover temp files.
 */
package com.example.remote_camera.util

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FFmpegToolKitTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** An H.264 MP4 (a keyframe every second, no B-frames, so a stream copy cuts on whole seconds) made by the
     *  system's ffmpeg; [tags] are its colour flags. */
    private fun video(name: String, seconds: Int, vararg tags: String): File {
        // The folder's space checks that quoted paths reach ffmpeg as one argument.
        val file = File(tmp.newFolder("in put ${name.substringBefore('.')}"), name)
        // At 10 frames per second, -g 10 gives a keyframe every 10 frames, which is one second,
        // and -bf 0 turns off B-frames; the colour tags follow as output options.
        return lavfi(file, "-i", "testsrc=size=64x48:rate=10:duration=$seconds", "-c:v", "libx264", "-g", "10", "-bf", "0",
            "-pix_fmt", "yuv420p", *tags)
    }

    /**
     * ffprobe prints only the container duration as a bare number, which is then parsed as a
     * Double.
     */
    private fun durationOf(file: File): Double =
        ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
            .start().inputStream.bufferedReader().readText().trim().toDouble()

    @Test
    fun clipVideoCopiesTheRangeIntoTheGallery() = runBlocking {
        val source = video("sdr.mp4", 4)
        val resolver = shadowOf(context.contentResolver)
        // Robolectric's resolver numbers the rows it is given from 1 and keeps what is written to a registered stream.
        val expected = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)
        val gallery = ByteArrayOutputStream()
        // Everything clipVideo writes to the first inserted video row lands in gallery.
        resolver.registerOutputStream(expected, gallery)
        val progress = mutableListOf<Float>()

        // Clipping 1000 to 3000 ms should give 2.0 s, give or take 0.05, while the 4 s source
        // stays unchanged.
        val result = FFmpegToolKit.clipVideo(context, Uri.fromFile(source), 1000, 3000) { progress += it }

        assertEquals(FFmpegToolKit.ClipResult.Success(expected), result)
        val clip = tmp.newFile("clip.mp4").apply { writeBytes(gallery.toByteArray()) }
        assertEquals(2.0, durationOf(clip), 0.05)
        assertEquals(4.0, durationOf(source), 0.05)
        assertEquals(1.0f, progress.last())
        // The single insert carries the relative path and IS_PENDING 1, and the single update
        // clears it to 0, so the row is published only once its bytes are written.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Movies/Fotee", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        assertEquals(1, values.getAsInteger(MediaStore.Video.Media.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING))
        // The cache copy is gone once the gallery holds the clip.
        assertTrue(context.cacheDir.listFiles().orEmpty().none { it.name.startsWith("clip_") })
    }

    @Test
    fun clipVideoReportsBadRangesSchemesAndFFmpegFailures() = runBlocking {
        val source = video("sdr.mp4", 1)
        val fileUri = Uri.fromFile(source)
        val notVideo = tmp.newFile("not a video.mp4").apply { writeText("no video here") }

        fun message(r: FFmpegToolKit.ClipResult) = (r as FFmpegToolKit.ClipResult.Error).message
        // Equal start and end, both 500, are rejected with a fixed message before ffmpeg runs.
        assertEquals("起始时间必须小于结束时间", message(FFmpegToolKit.clipVideo(context, fileUri, 500, 500)))
        assertEquals("起始时间不能小于0", message(FFmpegToolKit.clipVideo(context, fileUri, -1, 500)))
        assertTrue(message(FFmpegToolKit.clipVideo(context, Uri.parse("content://media/1"), 0, 500)).contains("content"))
        assertTrue(message(FFmpegToolKit.clipVideo(context, Uri.fromFile(File(tmp.root, "gone.mp4")), 0, 500))
            .startsWith("视频文件不存在"))
        val failed = message(FFmpegToolKit.clipVideo(context, Uri.fromFile(notVideo), 0, 500))
        // The message is passed as the assertion text so that ffmpeg's error shows up if the
        // prefix is missing.
        assertTrue(failed, failed.startsWith("视频裁剪失败: "))
        // None of the failures above leaves a gallery insert behind.
        assertTrue(shadowOf(context.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun colourInfoTellsSdrFromHlgAndPq() = runBlocking {
        val sdr = video("sdr.mp4", 1)
        // HLG is the arib-std-b67 transfer on BT.2020, and PQ is smpte2084, which maps to HDR10.
        val hlg = video("hlg.mp4", 1, "-color_primaries", "bt2020", "-color_trc", "arib-std-b67", "-colorspace", "bt2020nc")
        val pq = video("pq.mp4", 1, "-color_primaries", "bt2020", "-color_trc", "smpte2084", "-colorspace", "bt2020nc")

        assertEquals(HdrType.SDR, FFmpegToolKit.extractVideoColorInfo(sdr.path).hdrType)
        assertEquals(VideoColorInfo("bt2020", "arib-std-b67", "bt2020nc", HdrType.HLG),
            FFmpegToolKit.extractVideoColorInfo(hlg.path))
        assertEquals(VideoColorInfo("bt2020", "smpte2084", "bt2020nc", HdrType.HDR10),
            FFmpegToolKit.extractVideoColorInfo(pq.path))

        assertFalse(FFmpegToolKit.isHDRVideo(context, Uri.fromFile(sdr)))
        assertTrue(FFmpegToolKit.isHDRVideo(context, Uri.fromFile(hlg)))
        // Other schemes are read through the content resolver into a temp file first.
        val picked = Uri.parse("content://media/external/video/media/3")
        // The shadow resolver serves the PQ file's bytes for this content URI.
        shadowOf(context.contentResolver).registerInputStream(picked, pq.inputStream())
        assertTrue(FFmpegToolKit.isHDRVideo(context, picked))
        assertTrue(context.cacheDir.listFiles().orEmpty().none { it.name.startsWith("temp_check_hdr_") })
    }
}
