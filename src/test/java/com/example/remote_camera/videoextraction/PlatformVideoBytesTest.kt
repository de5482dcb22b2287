/*
 * Feeds hand-built byte arrays to PlatformVideoContainerSniff and Mpeg2PictureSplitter and checks
 * what comes out. The sniff test covers a program-stream pack header, an MP4 ftyp box, a read
 * length that stops short of the box's tag, and transport-stream bytes. The splitter test sends
 * one stream in two chunks to a recording Sink, then flushes so that the last picture is emitted
 * too.
 */
package com.example.remote_camera.videoextraction

import org.junit.Assert.assertEquals
import org.junit.Test

/** The container sniff and the MPEG-2 picture splitter of the platform extractor, on built bytes. */
class PlatformVideoBytesTest {
    /**
     * Takes Ints so that values above 0x7f can be written as plain literals; toByte keeps the low
     * eight bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun theSniffTellsProgramStreamsAndMp4FromOtherBytes() {
        val packHeader = bytes(0, 0, 1, 0xba, 0x44, 0, 4, 0, 4, 1, 1, 0x89)
        assertEquals(PlatformVideoContainer.MPEG_PS, PlatformVideoContainerSniff.detect(packHeader))
        val ftyp = bytes(0, 0, 0, 0x20) + "ftypisom".toByteArray()
        assertEquals(PlatformVideoContainer.MP4, PlatformVideoContainerSniff.detect(ftyp))
        // Only the bytes actually read count.
        assertEquals(PlatformVideoContainer.UNKNOWN, PlatformVideoContainerSniff.detect(ftyp, 7))
        // A transport-stream start is not one of the containers the sniff names, so it comes back
        // UNKNOWN.
        val transportStream = bytes(0x47, 0x40, 0, 0x10, 0, 0, 0xb0, 0x0d, 0, 1, 0xc1, 0)
        assertEquals(PlatformVideoContainer.UNKNOWN, PlatformVideoContainerSniff.detect(transportStream))
    }

    @Test
    fun theSplitterCutsOneAccessUnitPerPictureAcrossChunks() {
        val sequenceHeader = bytes(0, 0, 1, 0xb3, 0x04, 0x00, 0x30, 0x13) // 64x48, frame-rate code 3: 25 fps
        val gop = bytes(0, 0, 1, 0xb8, 0, 8, 0, 0)
        val intra = bytes(0, 0, 1, 0, 0x00, 0x08) + bytes(0, 0, 1, 1, 0xaa, 0xbb) // temporal ref 0, I
        val predicted = bytes(0, 0, 1, 0, 0x00, 0x50) + bytes(0, 0, 1, 1, 0xcc) // temporal ref 1, P
        val stream = sequenceHeader + gop + intra + predicted
        val pictures = mutableListOf<List<Any>>()
        val frameRates = mutableListOf<Float>()
        val splitter = Mpeg2PictureSplitter(
            object : Mpeg2PictureSplitter.Sink {
                override fun onFrameRate(frameRate: Float) {
                    frameRates += frameRate
                }

                override fun onPicture(timeUs: Long, isKeyframe: Boolean, sizeBytes: Int, bytesAfterEnd: Int) {
                    pictures += listOf(timeUs, isKeyframe, sizeBytes, bytesAfterEnd)
                }
            },
        )
        // The P picture's start code is split between the two chunks.
        splitter.consume(stream, 0, 30, chunkTimeUs = 1_000_000L, isSyncChunk = true)
        splitter.consume(stream, 30, stream.size - 30, chunkTimeUs = 0L, isSyncChunk = false)
        splitter.flush()
        assertEquals(listOf(25f), frameRates)
        // The first picture counts 28 bytes because the headers in front of it are included, and
        // it takes the sync chunk's time. The second comes one 25 fps frame (40 000 µs) later and
        // ignores the second chunk's time of 0. It runs to the end of the stream, so 0 bytes
        // follow it.
        assertEquals(
            listOf(listOf(1_000_000L, true, 28, 11), listOf(1_040_000L, false, 11, 0)),
            pictures,
        )
    }
}
