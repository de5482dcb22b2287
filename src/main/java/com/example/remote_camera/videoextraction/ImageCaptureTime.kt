/*
 * Copies a PNG or JPEG file to a stream with a small EXIF block holding the capture time and UTC
 * offset added near the start. The head of the file is read, rebuilt with the block and written,
 * and the rest is streamed unchanged. When the format is not recognised or the head cannot be
 * rebuilt, the stream goes back to its mark and the whole file is copied as it is. exifBlock
 * builds the big-endian TIFF structure. pngExifChunk wraps it for PNG after IHDR, while
 * jpegWithCaptureTime wraps it in an APP1 segment at the offset MotionPhotoAssembler reports and
 * then adjusts the MPF primary length.
 */
package com.example.remote_camera.videoextraction

import com.example.remote_camera.videoextraction.livephoto.MotionPhotoAssembler
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.CRC32
import kotlin.math.absoluteValue

object ImageCaptureTime {
    /**
     * Writes the rebuilt head, then streams the remainder in COPY_BUFFER_BYTES reads. The source
     * is closed by use, but output is never flushed or closed here. An empty source returns before
     * anything is written.
     */
    fun copyWithCaptureTime(
        source: File,
        output: OutputStream,
        unixTimeMs: Long,
        zone: TimeZone = TimeZone.getDefault(),
        onBytesCopied: () -> Unit = {},
    ) {
        val exif = exifBlock(unixTimeMs, zone)
        source.inputStream().buffered().use { input ->
            // Marked so that a head that cannot be rebuilt is read again from the start and copied
            // unchanged. readAhead's last step may pass its limit by one chunk.
            input.mark(MAX_JPEG_HEAD_BYTES + READ_AHEAD_CHUNK_BYTES)
            // Sized for PNG because that is the longer signature. A short read leaves fewer bytes
            // in consumed, and then only a prefix that fits can match.
            val signature = ByteArray(PNG_SIGNATURE.size)
            val signatureRead = input.read(signature)
            if (signatureRead <= 0) return
            val consumed = signature.copyOf(signatureRead)
            // A JPEG needs two matching bytes and a PNG all eight; anything else yields null.
            val head = when {
                consumed.startsWith(PNG_SIGNATURE) -> pngHead(input, consumed, exif)
                consumed.startsWith(JPEG_SIGNATURE) -> jpegHead(input, consumed, exif)
                else -> null
            }
            // No byte read so far is dropped. It is either inside the rebuilt head or read again
            // from the mark.
            if (head == null) input.reset() else output.write(head)
            val buffer = ByteArray(COPY_BUFFER_BYTES)
            while (true) {
                // Called before every read, including the last one that finds the end, so it runs
                // once more than the number of chunks written.
                onBytesCopied()
                val read = input.read(buffer)
                if (read <= 0) break
                output.write(buffer, 0, read)
            }
        }
    }

    /**
     * Null when no insertion point turns up within the read-ahead limit, or when any step of
     * jpegWithCaptureTime throws.
     */
    private fun jpegHead(input: InputStream, consumed: ByteArray, block: ByteArray): ByteArray? {
        val head = readAhead(input, consumed, MAX_JPEG_HEAD_BYTES) ?: return null
        return runCatching { jpegWithCaptureTime(head, block) }.getOrNull()
    }

    /**
     * The segment is the marker (2 bytes), the length (2 bytes), the six-byte identifier and the
     * block, and the length counts itself but not the marker. For the 131-byte block from
     * exifBlock this gives a body of 137, a length of 139 and a segment of 141 bytes, so the
     * result is 141 bytes longer than the input.
     */
    fun jpegWithCaptureTime(jpeg: ByteArray, block: ByteArray): ByteArray {
        val insertion = MotionPhotoAssembler.xmpInsertOffset(jpeg)
        val segmentBody = EXIF_IDENTIFIER.size + block.size
        val segmentLength = segmentBody + 2
        // The IllegalArgumentException thrown here is caught by jpegHead, which turns it into an
        // unchanged copy.
        require(segmentLength <= 0xFFFF) { "EXIF segment does not fit one JPEG segment" }
        val segment = ByteArray(segmentBody + 4)
        segment[0] = 0xFF.toByte()
        segment[1] = 0xE1.toByte()
        segment[2] = (segmentLength ushr 8 and 0xFF).toByte()
        segment[3] = (segmentLength and 0xFF).toByte()
        EXIF_IDENTIFIER.copyInto(segment, 4)
        block.copyInto(segment, 4 + EXIF_IDENTIFIER.size)
        // Insert the APP1 segment at the XMP insertion point, then fix the MPF primary image length.
        val output = ByteArray(jpeg.size + segment.size)
        jpeg.copyInto(output, endIndex = insertion)
        segment.copyInto(output, destinationOffset = insertion)
        jpeg.copyInto(
            output,
            destinationOffset = insertion + segment.size,
            startIndex = insertion,
        )
        // Passes the position where the original bytes after the insertion now start, and how far
        // they moved.
        MotionPhotoAssembler.repairMpfPrimaryLength(output, insertion + segment.size, segment.size)
        return output
    }

    /**
     * PNG dates belong in an `eXIf` chunk, placed directly after the signature
     * and the IHDR chunk.
     */
    private fun pngHead(input: InputStream, consumed: ByteArray, block: ByteArray): ByteArray? {
        // 33 bytes are the signature plus a whole IHDR chunk: a 4-byte length, a 4-byte type, 13
        // data bytes and a 4-byte CRC.
        val ihdr = readExactly(input, consumed, PNG_HEAD_BYTES) ?: return null
        val ihdrType = "IHDR".toByteArray(Charsets.US_ASCII)
        // The type follows the 8-byte signature and the 4-byte length, hence offset 12.
        if (!ihdr.regionEquals(12, ihdrType)) return null
        return ihdr + pngExifChunk(block)
    }

    /**
     * The length field counts only the data, while the CRC covers the type and the data but not
     * the length. A 131-byte block gives a 143-byte chunk.
     */
    fun pngExifChunk(block: ByteArray): ByteArray {
        val type = "eXIf".toByteArray(Charsets.US_ASCII)
        val chunk = ByteArray(8 + block.size + 4)
        chunk.writeU32(0, block.size.toLong())
        type.copyInto(chunk, 4)
        block.copyInto(chunk, 8)
        val crc = CRC32()
        crc.update(chunk, 4, type.size + block.size)
        chunk.writeU32(8 + block.size, crc.value)
        return chunk
    }

    /**
     * The header points to IFD0 at offset 8. IFD0 (30 bytes) holds DateTime and a pointer to the
     * Exif IFD at 38. The Exif IFD (66 bytes) holds three time and offset tag pairs. The strings
     * start at 104, so a 20-byte date and a 7-byte offset make 131 bytes.
     */
    fun exifBlock(unixTimeMs: Long, zone: TimeZone): ByteArray {
        // Each string ends with a NUL byte that its count includes: 19 characters plus one, and 6
        // plus one.
        val dateTime = dateTime(unixTimeMs, zone).toByteArray(Charsets.US_ASCII) + 0
        val offset = utcOffset(unixTimeMs, zone).toByteArray(Charsets.US_ASCII) + 0
        val dataOffset = TIFF_HEADER_BYTES + IFD0_BYTES + EXIF_IFD_BYTES
        val block = ByteArray(dataOffset + dateTime.size + offset.size)
        block[0] = 'M'.code.toByte()
        block[1] = 'M'.code.toByte()
        block.writeU16(2, 42)
        block.writeU32(4, 8)
        // IFD0 has two entries of 12 bytes, at 10 and 22.
        block.writeU16(8, 2)
        // The three date tags share one copy of the string at dataOffset, and the three offset
        // tags share the copy that follows it.
        block.writeAscii(10, TAG_DATE_TIME, dateTime.size, dataOffset)
        block.writeLong(22, TAG_EXIF_IFD_POINTER, TIFF_HEADER_BYTES + IFD0_BYTES)
        block.writeU32(34, 0)
        // The Exif IFD has five entries, at 40 through 88, and its chain ends at 100.
        block.writeU16(38, 5)
        block.writeAscii(40, TAG_DATE_TIME_ORIGINAL, dateTime.size, dataOffset)
        block.writeAscii(52, TAG_DATE_TIME_DIGITIZED, dateTime.size, dataOffset)
        block.writeAscii(64, TAG_OFFSET_TIME, offset.size, dataOffset + dateTime.size)
        block.writeAscii(76, TAG_OFFSET_TIME_ORIGINAL, offset.size, dataOffset + dateTime.size)
        block.writeAscii(88, TAG_OFFSET_TIME_DIGITIZED, offset.size, dataOffset + dateTime.size)
        block.writeU32(100, 0)
        dateTime.copyInto(block, dataOffset)
        offset.copyInto(block, dataOffset + dateTime.size)
        return block
    }

    /**
     * Example: the UTC zone and 0 ms give 1970:01:01 00:00:00, 19 characters. Locale.US keeps the
     * digits ASCII.
     */
    fun dateTime(unixTimeMs: Long, zone: TimeZone): String =
        SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).run {
            timeZone = zone
            format(Date(unixTimeMs))
        }

    /**
     * Uses the zone's offset at that instant, so daylight saving is included. -18,000,000 ms gives
     * -300 minutes and -05:00; 19,800,000 ms gives 330 and +05:30.
     */
    fun utcOffset(unixTimeMs: Long, zone: TimeZone): String =
        (zone.getOffset(unixTimeMs) / 60_000).let { minutes ->
            val absolute = minutes.absoluteValue
            // Zero counts as positive, which gives +00:00.
            val sign = if (minutes < 0) '-' else '+'
            "%c%02d:%02d".format(Locale.US, sign, absolute / 60, absolute % 60)
        }

    /**
     * Type 2 is TIFF ASCII. The value field holds an offset into the block, because both strings
     * are longer than the four bytes that could sit inline.
     */
    private fun ByteArray.writeAscii(at: Int, tag: Int, length: Int, value: Int) {
        writeU16(at, tag)
        writeU16(at + 2, 2)
        writeU32(at + 4, length.toLong())
        writeU32(at + 8, value.toLong())
    }

    /**
     * Type 4 is a single unsigned 32-bit value, stored inline.
     */
    private fun ByteArray.writeLong(at: Int, tag: Int, value: Int) {
        writeU16(at, tag)
        writeU16(at + 2, 4)
        writeU32(at + 4, 1)
        writeU32(at + 8, value.toLong())
    }

    /**
     * Big-endian, matching the MM byte order. Only the low 16 bits of value are kept.
     */
    private fun ByteArray.writeU16(at: Int, value: Int) {
        this[at] = (value ushr 8 and 0xff).toByte()
        this[at + 1] = (value and 0xff).toByte()
    }

    /**
     * Takes a Long so that CRC values above Int.MAX_VALUE are written correctly. Only the low 32
     * bits are kept.
     */
    private fun ByteArray.writeU32(at: Int, value: Long) {
        this[at] = (value ushr 24 and 0xff).toByte()
        this[at + 1] = (value ushr 16 and 0xff).toByte()
        this[at + 2] = (value ushr 8 and 0xff).toByte()
        this[at + 3] = (value and 0xff).toByte()
    }

    /**
     * Grows the head chunk by chunk until xmpInsertOffset stops throwing, then returns every byte
     * read, so copying resumes at the current stream position. Returns null at end of stream, or
     * once the buffer reaches limit without being tested again.
     */
    private fun readAhead(input: InputStream, consumed: ByteArray, limit: Int): ByteArray? {
        val bytes = ByteArrayOutputStream().apply { write(consumed) }
        val chunk = ByteArray(READ_AHEAD_CHUNK_BYTES)
        while (bytes.size() < limit) {
            val current = bytes.toByteArray()
            if (runCatching { MotionPhotoAssembler.xmpInsertOffset(current) }.isSuccess) {
                return current
            }
            val read = input.read(chunk)
            if (read <= 0) return null
            bytes.write(chunk, 0, read)
        }
        return null
    }

    /**
     * Returns consumed cut to size when it already holds enough, otherwise fills the rest from
     * input. Returns null if read reports zero or end of stream first.
     */
    private fun readExactly(input: InputStream, consumed: ByteArray, size: Int): ByteArray? {
        if (consumed.size >= size) return consumed.copyOf(size)
        val out = ByteArray(size)
        consumed.copyInto(out)
        var offset = consumed.size
        while (offset < out.size) {
            val read = input.read(out, offset, out.size - offset)
            if (read <= 0) return null
            offset += read
        }
        return out
    }

    private fun ByteArray.startsWith(prefix: ByteArray) =
        size >= prefix.size && regionEquals(0, prefix)

    /**
     * Returns false, rather than throwing, when the region would run past the end.
     */
    private fun ByteArray.regionEquals(offset: Int, expected: ByteArray) =
        offset + expected.size <= size && expected.indices.all { this[offset + it] == expected[it] }

    private val JPEG_SIGNATURE = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    private val PNG_SIGNATURE =
        byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10)
    private val EXIF_IDENTIFIER = "Exif".toByteArray(Charsets.US_ASCII) + byteArrayOf(0, 0)
    /**
     * 1 MiB is the most JPEG head searched for an insertion point.
     */
    private const val MAX_JPEG_HEAD_BYTES = 1 shl 20
    private const val READ_AHEAD_CHUNK_BYTES = 8192
    private const val COPY_BUFFER_BYTES = 256 * 1024
    private const val PNG_HEAD_BYTES = 33

    private const val TAG_DATE_TIME = 0x0132
    private const val TAG_EXIF_IFD_POINTER = 0x8769
    private const val TAG_DATE_TIME_ORIGINAL = 0x9003
    private const val TAG_DATE_TIME_DIGITIZED = 0x9004
    private const val TAG_OFFSET_TIME = 0x9010
    private const val TAG_OFFSET_TIME_ORIGINAL = 0x9011
    private const val TAG_OFFSET_TIME_DIGITIZED = 0x9012
    private const val TIFF_HEADER_BYTES = 8
    /**
     * An entry count, two 12-byte entries and a next-IFD offset: 30 bytes.
     */
    private const val IFD0_BYTES = 2 + 2 * 12 + 4
    /**
     * The same layout with five entries: 66 bytes.
     */
    private const val EXIF_IFD_BYTES = 2 + 5 * 12 + 4
}
