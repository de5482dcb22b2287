/*
 * Robolectric tests that check the exported files byte by byte. A motion photo is the cover JPEG
 * with an XMP APP1 inserted and the clip appended. Stills and live-photo clips are published
 * through the shadow resolver with capture times in EXIF, in the MP4 headers and in their gallery
 * rows. Failure paths and the clip-window arithmetic are tested as well. Host ffmpeg and ffprobe
 * create and inspect the media, and the default time zone is restored after each test because one
 * test changes it.
 */
package com.example.remote_camera.videoextraction

import android.content.ContentUris
import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.util.lavfi
import com.example.remote_camera.videoextraction.livephoto.MotionPhotoAssembler
import com.example.remote_camera.videoextraction.livephoto.MotionPhotoClipPolicy
import com.example.remote_camera.videoextraction.livephoto.VivoLivePhotoMarker
import com.example.remote_camera.videoextraction.moremenu.LiveCoverPosition
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.TimeZone
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.w3c.dom.Element

/** The files an export writes: motion photo, EXIF of stills, MP4 capture times, and their gallery rows. */
@RunWith(RobolectricTestRunner::class)
class ExportFilesTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The getter fetches the resolver's shadow on each use, so statements are read as they stand
     * at that moment.
     */
    private val resolver get() = shadowOf(context.contentResolver)
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun ffmpeg(name: String, vararg args: String) = lavfi(File(tmp.root, name), *args)

    /** A JPEG head (SOI, JFIF APP0, an MPF APP2 whose primary image is [primarySize] bytes), a scan and EOI. */
    private fun jpegWithMpf(primarySize: Int): ByteArray = ByteArrayOutputStream().apply {
        // u16 and u32 write big-endian, matching the "MM" byte order declared in the TIFF header
        // below.
        fun u16(v: Int) { write(v ushr 8); write(v and 0xFF) }
        fun u32(v: Int) { u16(v ushr 16); u16(v and 0xFFFF) }
        // SOI and APP0 end at byte 20: 2 bytes of SOI, 2 bytes of APP0 marker and a segment length
        // of 16.
        u16(0xFFD8); u16(0xFFE0); u16(16); write("JFIF\u0000".toByteArray()); write(byteArrayOf(1, 1, 0, 0, 1, 0, 1, 0, 0))
        // The TIFF header starts at byte 28, just after "MPF\0", so the IFD at TIFF offset 8
        // begins at byte 36.
        u16(0xFFE2); u16(64); write("MPF\u0000MM".toByteArray()); u16(42); u32(8)
        // One IFD entry, the MP entries (2 x 16 bytes) at TIFF offset 26.
        u16(1); u16(0xB002); u16(7); u32(32); u32(26); u32(0)
        // These two entries begin at byte 54 (28 + 26); primarySize follows the first word, at
        // byte 58, and the segment ends at byte 85, which fits its length of 64.
        u32(0x030000); u32(primarySize); repeat(6) { u32(0) }
        u16(0xFFDA); u16(8); write(byteArrayOf(1, 1, 0, 0, 0x3F, 0, 0x12, 0x34)); u16(0xFFD9)
    }.toByteArray()

    @Test
    fun aMotionPhotoIsTheCoverWithItsXmpThenTheClip() {
        val cover = jpegWithMpf(primarySize = 1234)
        val clip = ffmpeg("clip.mp4", "-i", "testsrc=duration=0.3:size=32x24:rate=10").readBytes()

        val photo = MotionPhotoAssembler.assemble(cover, clip, coverTimestampUs = 166_000L)

        // After SOI and APP0 comes the XMP APP1, then the rest of the cover, then the clip unchanged.
        val insertAt = 20
        // The inserted segment's length field, plus 2 for its marker, gives the total number of
        // bytes added.
        val segment = ByteBuffer.wrap(photo, insertAt, 4).run { short; (short.toInt() and 0xFFFF) + 2 }
        assertEquals(0xFFE1.toShort(), ByteBuffer.wrap(photo, insertAt, 2).short)
        assertEquals(cover.size + segment + clip.size, photo.size)
        assertArrayEquals(clip, photo.copyOfRange(photo.size - clip.size, photo.size))
        // The rest of the cover follows unchanged, but for the MPF primary image size, grown by the segment.
        val primarySizeAt = 58
        // The primary image size moves along with the insert and grows by exactly the inserted
        // length, because the XMP now lies inside the primary image.
        assertEquals(1234 + segment, ByteBuffer.wrap(photo, primarySizeAt + segment, 4).int)
        assertArrayEquals(cover.copyOfRange(insertAt, primarySizeAt), photo.copyOfRange(insertAt + segment, primarySizeAt + segment))
        assertArrayEquals(cover.copyOfRange(primarySizeAt + 4, cover.size), photo.copyOfRange(primarySizeAt + 4 + segment, cover.size + segment))

        // XMP in APP1 begins with this null-terminated namespace, and the XML packet follows it.
        val namespace = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray()
        val payload = photo.copyOfRange(insertAt + 4, insertAt + segment)
        assertArrayEquals(namespace, payload.copyOf(namespace.size))
        val xmp = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(ByteArrayInputStream(payload, namespace.size, payload.size - namespace.size))
        val camera = "http://ns.google.com/photos/1.0/camera/"
        val item = "http://ns.google.com/photos/1.0/container/item/"
        val description = xmp.getElementsByTagNameNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description").item(0) as Element
        assertEquals("1", description.getAttributeNS(camera, "MotionPhoto"))
        // The cover timestamp of 166,000 µs passed to assemble appears as the presentation
        // timestamp.
        assertEquals("166000", description.getAttributeNS(camera, "MotionPhotoPresentationTimestampUs"))
        val items = xmp.getElementsByTagNameNS("http://ns.google.com/photos/1.0/container/", "Item")
        val video = (0 until items.length).map { items.item(it) as Element }.single { it.getAttributeNS(item, "Semantic") == "MotionPhoto" }
        assertEquals("video/mp4", video.getAttributeNS(item, "Mime"))
        // Length must equal the appended clip's byte count so that readers can find the video from
        // the end of the file.
        assertEquals(clip.size.toString(), video.getAttributeNS(item, "Length"))
    }

    private fun exif(bytes: ByteArray) = ExifInterface(ByteArrayInputStream(bytes))

    @Test
    fun stillsArePublishedWithTheirCaptureTimeInExif() = runBlocking {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"))
        // 1,700,000,000,000 ms is 2023-11-14 22:13:20 UTC, which is 2023-11-15 06:13:20 at +08:00,
        // the local time expected in EXIF.
        val takenMs = 1_700_000_000_000L
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The JPEG is published first and gets row 1, the PNG row 2; the bytes written to each are
        // captured.
        val jpegOut = ByteArrayOutputStream().also { resolver.registerOutputStream(ContentUris.withAppendedId(images, 1), it) }
        val pngOut = ByteArrayOutputStream().also { resolver.registerOutputStream(ContentUris.withAppendedId(images, 2), it) }
        val jpeg = ffmpeg("still.jpg", "-i", "color=red:size=16x16", "-frames:v", "1")
        val png = ffmpeg("still.png", "-i", "color=blue:size=16x16", "-frames:v", "1")

        val jpegUri = EncodedImagePublisher.publish(context, jpeg, "image/jpeg", "jpg", takenMs)
        EncodedImagePublisher.publish(context, png, "image/png", "png", takenMs)

        assertEquals(ContentUris.withAppendedId(images, 1), jpegUri)
        // The PNG gets the same EXIF times and offset as the JPEG.
        for (written in listOf(jpegOut.toByteArray(), pngOut.toByteArray())) {
            val exif = exif(written)
            assertEquals("2023:11:15 06:13:20", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
            assertEquals("2023:11:15 06:13:20", exif.getAttribute(ExifInterface.TAG_DATETIME))
            assertEquals("+08:00", exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL))
        }
        // The image data is untouched: the PNG ends as it did.
        assertArrayEquals(png.readBytes().takeLast(12).toByteArray(), pngOut.toByteArray().takeLast(12).toByteArray())
        val values = resolver.insertStatements.first().contentValues
        assertEquals("Pictures/CamFusion", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(takenMs, values.getAsLong(MediaStore.Images.Media.DATE_TAKEN))
        assertEquals(1, values.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertEquals("image/png", resolver.insertStatements[1].contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // Both rows are cleared from pending only after their bytes are written.
        assertTrue(resolver.updateStatements.all { it.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING) == 0 })
    }

    @Test
    fun aJpegWhoseHeadCannotBeRebuiltIsCopiedUnchanged() {
        // More than the 1 MiB read-ahead of APP1 data (e.g. extended XMP) before the JPEG's other segments.
        val still = ffmpeg("still.jpg", "-i", "color=red:size=16x16", "-frames:v", "1").readBytes()
        // A segment of maximum length: a length of 0xFFFF covers its own 2 bytes plus 0xFFFD of
        // payload, 65,537 bytes with the marker.
        val app1 = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), 0xFF.toByte(), 0xFF.toByte()) + ByteArray(0xFFFD)
        // Seventeen such segments after SOI make 1,114,129 bytes, beyond 1,048,576 bytes.
        val jpeg = File(tmp.root, "xmp.jpg").apply { writeBytes(still.copyOf(2) + List(17) { app1 }.reduce(ByteArray::plus) + still.copyOfRange(2, still.size)) }

        val copy = ByteArrayOutputStream().also { ImageCaptureTime.copyWithCaptureTime(jpeg, it, 1_700_000_000_000L) }

        // The output is byte-identical to the input, so no capture time was written.
        assertArrayEquals(jpeg.readBytes(), copy.toByteArray())
    }

    @Test
    fun clipAudioIsTranscodedWhenADecodedBufferFillsSeveralEncoderInputs() {
        // The shadow codecs copy bytes: each 4 KiB decoded buffer takes four 1 KiB encoder inputs.
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
        val source = Uri.fromFile(File(tmp.root, "song.mp3"))
        // 64 KiB of ramp bytes make any reordering or loss visible in the final comparison.
        val samples = ByteArray(64 * 1024) { it.toByte() }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, source, null), MediaFormat.createAudioFormat("audio/mpeg", 44_100, 2), samples)
        val output = File(tmp.root, "audio.m4a")
        val deadline = System.nanoTime() + 10_000_000_000L

        // The callback throws once the 10 s deadline passes, so a loop that stops progressing
        // fails instead of hanging.
        assertTrue(ClipAudioTranscoder.transcodeToAac(context, source, 0L, 10_000_000L, output) { check(System.nanoTime() < deadline) { "transcoding hung" } })
        // Since both codecs copy bytes, the output must equal the samples exactly.
        assertArrayEquals(samples, output.readBytes())
    }

    @Test
    fun aStillThatFailsToWriteLeavesNoGalleryRow() = runBlocking {
        val failure = runCatching {
            // The writer throws after the row is inserted, and publish lets the exception through.
            EncodedImagePublisher.publish(context, "image/jpeg", "jpg", 1L) { error("encoder stopped") }
        }.exceptionOrNull()
        assertEquals("encoder stopped", failure?.message)
        // The row inserted as id 1 is deleted and never updated, so no pending or partial image
        // remains in the gallery.
        assertEquals(resolver.insertStatements.single().uri.let { ContentUris.withAppendedId(it, 1) },
            resolver.deleteStatements.single().uri)
        assertTrue(resolver.updateStatements.isEmpty())
    }

    /**
     * Masking with 0xFFFF_FFFF reads the four bytes as an unsigned 32-bit value.
     */
    private fun u32At(bytes: ByteArray, at: Int) = ByteBuffer.wrap(bytes, at, 4).int.toLong() and 0xFFFF_FFFFL

    @Test
    fun aLivePhotoClipWithTheVivoMarkerIsPublishedWithItsCaptureTime() = runBlocking {
        val clip = ffmpeg("live.mp4", "-i", "testsrc=duration=0.5:size=32x24:rate=10")
        // The size before the marker is appended marks where the marker must begin in the
        // published bytes.
        val plainSize = clip.length()
        appendVivoMarker(clip)
        val gallery = ByteArrayOutputStream()
        val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        resolver.registerOutputStream(ContentUris.withAppendedId(videos, 1), gallery)

        // The .999 ms part is kept in DATE_TAKEN but cannot appear in the whole-second MP4 header
        // fields.
        val uri = EncodedVideoPublisher.publish(context, clip, captureTimeMs = 1_700_000_000_999L)

        assertEquals(ContentUris.withAppendedId(videos, 1), uri)
        val bytes = gallery.toByteArray()
        // The marker is a whole top-level uuid box after the movie.
        val marker = VivoLivePhotoMarker.box()
        assertArrayEquals(marker, bytes.copyOfRange(plainSize.toInt(), bytes.size))
        // The box's first four bytes hold its own length, so it is a complete top-level box.
        assertEquals(marker.size.toLong(), u32At(marker, 0))
        assertEquals("uuidvivoMediaExtInfo", String(marker, 4, 20, Charsets.US_ASCII))
        assertTrue(String(marker, Charsets.ISO_8859_1).contains("{\"com.android.camera.livephoto\":\"motionphoto"))
        // Movie, track and media headers (version 0) carry the capture time, in seconds since 1904.
        val text = String(bytes, Charsets.ISO_8859_1)
        // Within each header, the type is followed by a version byte and 3 flag bytes, then
        // creation time at +8 and modification time at +12; 2,082,844,800 is the number of seconds
        // from 1904 to 1970.
        for (box in listOf("mvhd", "tkhd", "mdhd")) {
            val at = text.indexOf(box)
            assertEquals(box, 0, bytes[at + 4].toInt())
            assertEquals(box, 1_700_000_000L + 2_082_844_800L, u32At(bytes, at + 8))
            assertEquals(box, 1_700_000_000L + 2_082_844_800L, u32At(bytes, at + 12))
        }
        val published = File(tmp.root, "published.mp4").apply { writeBytes(bytes) }
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format_tags=creation_time", "-of", "csv=p=0", published.path)
            .redirectErrorStream(true).start()
        // ffprobe reads 22:13:20 UTC with zero fractional seconds, so the milliseconds were
        // dropped.
        assertEquals("2023-11-14T22:13:20.000000Z", probe.inputStream.bufferedReader().readText().trim())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Movies/CamFusion", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        // The gallery row keeps the full millisecond capture time, and its single update clears
        // pending.
        assertEquals(1_700_000_000_999L, values.getAsLong(MediaStore.Video.Media.DATE_TAKEN))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING))
    }

    @Test
    fun liveClipWindowsHoldTheCoverAndStayInsideTheVideo() {
        // Too short a request: the default 3 s around the cover, slid inside the media.
        assertEquals(MotionPhotoClipPolicy.Window(0L, 3_000L), MotionPhotoClipPolicy.window(900L, 1_000L, 500L, 10_000L))
        // A free window that misses the cover is widened to it.
        assertEquals(MotionPhotoClipPolicy.Window(2_000L, 6_500L), MotionPhotoClipPolicy.window(2_000L, 4_000L, 6_500L, 10_000L))
        // When the last argument is 400, no window can be made and the result is null.
        assertEquals(null, MotionPhotoClipPolicy.window(0L, 1_000L, 100L, 400L))
        // A fixed window ending at the cover slides right when the cover is near the start.
        assertEquals(MotionPhotoClipPolicy.Window(0L, 3_000L),
            MotionPhotoClipPolicy.fixedWindow(1_000L, 3_000L, LiveCoverPosition.END, 10_000L))
        // MIDDLE centres the 3,000 ms window on 5,000, giving 3,500 to 6,500.
        assertEquals(MotionPhotoClipPolicy.Window(3_500L, 6_500L),
            MotionPhotoClipPolicy.fixedWindow(5_000L, 3_000L, LiveCoverPosition.MIDDLE, 10_000L))
        // The cover's time in the clip counts from the clip's first (key) frame, within the clip.
        assertEquals(1_300_000L, MotionPhotoClipPolicy.coverTimestampUs(2_500L, 1_200_000L, 3_000_000L))
        // 1,000,000 - 1,200,000 would be negative, so the result is clamped to 0.
        assertEquals(0L, MotionPhotoClipPolicy.coverTimestampUs(1_000L, 1_200_000L, 3_000_000L))
        // 9,000,000 - 1,200,000 = 7,800,000 µs exceeds the clip's 3,000,000 µs, so it is clamped
        // to that end.
        assertEquals(3_000_000L, MotionPhotoClipPolicy.coverTimestampUs(9_000L, 1_200_000L, 3_000_000L))
    }
}
