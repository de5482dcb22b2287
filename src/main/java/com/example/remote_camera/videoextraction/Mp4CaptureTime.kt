/*
 * Stamps a capture time into an MP4 file in place. The Unix milliseconds are converted to whole
 * seconds since the MP4 epoch. A recursive scan of the box tree then collects the file offset and
 * width of every timestamp pair in the movie, track and media headers. Only after the whole scan
 * succeeds are the pairs overwritten and the file synced, so every validation failure throws
 * before any byte is written and a rejected file is left untouched.
 */
package com.example.remote_camera.videoextraction

import java.io.File
import java.io.RandomAccessFile

/**
 * Writes a capture time into the creation and modification timestamps of the MP4 movie, track
 * and media headers. Exactly one movie header is required.
 */
internal object Mp4CaptureTime {
    fun write(file: File, unixTimeMs: Long) {
        // floorDiv rounds toward negative infinity, so -1 ms becomes -1 s rather than 0. addExact
        // throws ArithmeticException on overflow instead of wrapping.
        val mp4Seconds = Math.addExact(Math.floorDiv(unixTimeMs, 1_000), MP4_UNIX_EPOCH_OFFSET_SECONDS)
        require(mp4Seconds >= 0) { "MP4 capture time predates 1904" }
        RandomAccessFile(file, "rw").use { output ->
            val timestampOffsets = mutableListOf<Pair<Long, Int>>()
            // A single-element array lets the recursive scan increment one shared movie header
            // count.
            val movieHeaders = intArrayOf(0)
            scanBoxes(output, mp4Seconds, timestampOffsets, movieHeaders, 0, output.length(), 0)
            require(movieHeaders[0] == 1) { "Expected one MP4 movie header" }
            for ((offset, width) in timestampOffsets) {
                output.seek(offset)
                // Creation and modification times sit next to each other, so the same value is
                // written twice in a row.
                repeat(2) {
                    // Version 0 times are unsigned 32-bit. toInt keeps the low 32 bits, so
                    // 3_000_000_000 becomes a negative Int whose bytes still read back as
                    // 3_000_000_000.
                    if (width == 8) output.writeLong(mp4Seconds) else output.writeInt(mp4Seconds.toInt())
                }
            }
            output.fd.sync()
        }
    }

    private fun scanBoxes(
        output: RandomAccessFile,
        captureTime: Long,
        offsets: MutableList<Pair<Long, Int>>,
        headerCount: IntArray,
        start: Long,
        end: Long,
        depth: Int
    ) {
        require(depth <= MAX_BOX_DEPTH) { "Invalid MP4 nesting" }
        var position = start
        while (position < end) {
            require(end - position >= HEADER_BYTES) { "Truncated MP4 box" }
            output.seek(position)
            // Masking reads the 32-bit size as unsigned, so sizes of 2 GiB or more stay positive.
            // A size of 0 means the box runs to the end of the enclosing range, and 1 means a
            // 64-bit size follows the type.
            val compactSize = output.readInt().toLong() and 0xffff_ffffL
            val type = output.readInt()
            var headerBytes = HEADER_BYTES.toLong()
            val size = when (compactSize) {
                0L -> end - position
                1L -> {
                    headerBytes = EXTENDED_HEADER_BYTES.toLong()
                    output.readLong()
                }
                else -> compactSize
            }
            // Requiring at least the header length means each loop pass advances by at least 8
            // bytes.
            require(size >= headerBytes && size <= end - position) { "Invalid MP4 box size" }
            val content = position + headerBytes
            when (type) {
                FOURCC_MOOV, FOURCC_TRAK, FOURCC_MDIA -> scanBoxes(
                    output,
                    captureTime,
                    offsets,
                    headerCount,
                    content,
                    position + size,
                    depth + 1
                )
                FOURCC_MVHD, FOURCC_TKHD, FOURCC_MDHD -> {
                    val payloadSize = size - headerBytes
                    require(payloadSize >= FULL_BOX_BYTES) { "Truncated MP4 full box" }
                    output.seek(content)
                    val version = output.readUnsignedByte()
                    require(version == 0 || version == 1) { "Unsupported MP4 timestamp version" }
                    val width = if (version == 1) 8 else 4
                    require(payloadSize >= FULL_BOX_BYTES + 2L * width) { "Truncated MP4 timestamps" }
                    require(width == 8 || captureTime <= Int.MAX_VALUE.toLong() * 2 + 1) {
                        "Capture time exceeds MP4 v0 range"
                    }
                    // The recorded offset skips the version byte and the three flag bytes.
                    offsets += content + FULL_BOX_BYTES to width
                    if (type == FOURCC_MVHD) headerCount[0]++
                }
            }
            position += size
        }
    }

    private const val HEADER_BYTES = 8
    private const val EXTENDED_HEADER_BYTES = 16
    private const val FULL_BOX_BYTES = 4
    private const val MAX_BOX_DEPTH = 4
    private const val MP4_UNIX_EPOCH_OFFSET_SECONDS = 2_082_844_800L
    private fun fourCc(first: Char, second: Char, third: Char, fourth: Char): Int =
        (first.code shl 24) or (second.code shl 16) or (third.code shl 8) or fourth.code
    private val FOURCC_MDHD = fourCc('m', 'd', 'h', 'd')
    private val FOURCC_MDIA = fourCc('m', 'd', 'i', 'a')
    private val FOURCC_MOOV = fourCc('m', 'o', 'o', 'v')
    private val FOURCC_MVHD = fourCc('m', 'v', 'h', 'd')
    private val FOURCC_TKHD = fourCc('t', 'k', 'h', 'd')
    private val FOURCC_TRAK = fourCc('t', 'r', 'a', 'k')
}
