/*
 * Builds one JPEG that carries an MP4 clip after the cover image. assemble passes the clip's byte
 * length to coverWithXmp, which asks MotionPhotoXmp for an APP1 payload and splices it in as a new
 * segment after the leading APP0/APP1 segments that xmpInsertOffset finds. It then raises the MPF
 * primary image size by the inserted byte count, and assemble appends the clip bytes unchanged.
 * The XMP is built from the clip length before any clip byte is written, so coverWithXmp can also
 * be used alone when the clip is written separately. Malformed covers raise InvalidJpegException.
 */
package com.example.remote_camera.videoextraction.livephoto

internal object MotionPhotoAssembler {

    /** Assembles cover JPEG + MP4 clip into one Motion Photo JPEG. */
    fun assemble(coverJpeg: ByteArray, clipMp4: ByteArray, coverTimestampUs: Long): ByteArray {
        require(clipMp4.isNotEmpty()) { "motion photo clip must not be empty" }
        // The clip starts right after the cover's last byte, so the length given to the XMP equals
        // the trailing byte count.
        return coverWithXmp(coverJpeg, clipMp4.size.toLong(), coverTimestampUs) + clipMp4
    }

    /** Cover-only part: the cover JPEG with the motion photo XMP inserted, no MP4 attached. */
    fun coverWithXmp(coverJpeg: ByteArray, clipLengthBytes: Long, coverTimestampUs: Long): ByteArray {
        require(clipLengthBytes > 0) { "motion photo clip must not be empty" }
        val xmpSegmentPayload = MotionPhotoXmp.app1Payload(clipLengthBytes, coverTimestampUs)
        check(MotionPhotoXmp.fitsInOneSegment(xmpSegmentPayload.size)) {
            "motion photo XMP does not fit one JPEG segment: ${xmpSegmentPayload.size}"
        }
        // Any MPF APP2 segment lies at or after this offset, because scanning stops at the first
        // segment that is neither APP0 nor APP1.
        val xmpInsertOffset = xmpInsertOffset(coverJpeg)
        // The declared length includes its own two bytes; the segment adds two marker bytes.
        val segmentLength = xmpSegmentPayload.size + 2
        // The four extra bytes hold the marker pair and the big-endian length. For a 1000-byte
        // payload, segmentLength is 1002 (0x03EA), so bytes 2 and 3 are 0x03 and 0xEA, and the
        // array holds 1004 bytes.
        val xmpSegment = ByteArray(4 + xmpSegmentPayload.size)
        xmpSegment[0] = MARKER.toByte()
        xmpSegment[1] = APP1.toByte()
        xmpSegment[2] = (segmentLength shr 8 and 0xFF).toByte()
        xmpSegment[3] = (segmentLength and 0xFF).toByte()
        xmpSegmentPayload.copyInto(xmpSegment, destinationOffset = 4)
        val rebuiltCover = ByteArray(coverJpeg.size + xmpSegment.size)
        // The rebuilt cover is the prefix, then the new segment, then the rest of the original,
        // shifted by the segment size.
        coverJpeg.copyInto(rebuiltCover, endIndex = xmpInsertOffset)
        xmpSegment.copyInto(rebuiltCover, destinationOffset = xmpInsertOffset)
        coverJpeg.copyInto(
            rebuiltCover,
            destinationOffset = xmpInsertOffset + xmpSegment.size,
            startIndex = xmpInsertOffset,
        )
        // Keep the MPF primary-image-size coherent with the inserted XMP segment.
        repairMpfPrimaryLength(
            jpeg = rebuiltCover,
            searchFrom = xmpInsertOffset + xmpSegment.size,
            insertedBytes = xmpSegment.size,
        )
        // The repair result is ignored, so a cover without MPF comes back with only the XMP
        // segment added.
        return rebuiltCover
    }

    /** Offset after the leading APP0/APP1 segments, where the XMP APP1 segment is inserted. */
    fun xmpInsertOffset(jpeg: ByteArray): Int {
        // Four bytes are the minimum: the SOI marker plus at least one marker pair.
        if (jpeg.size < 4 || jpeg[0].toInt() and 0xFF != MARKER || jpeg[1].toInt() and 0xFF != SOI) {
            throw InvalidJpegException("cover is not a JPEG")
        }
        // Scanning starts right after the two SOI bytes.
        var segmentOffset = 2
        while (segmentOffset + 4 <= jpeg.size && jpeg[segmentOffset].toInt() and 0xFF == MARKER) {
            val marker = jpeg[segmentOffset + 1].toInt() and 0xFF
            // SOS and EOI end the header segments, so the XMP goes there if only APP0/APP1
            // segments come before them.
            if (marker == EOI || marker == SOS) return segmentOffset
            // The length counts its own two bytes but not the marker. An APP0 at offset 2 with
            // length 16 moves the scan to offset 20.
            val segmentLength = jpeg.u16At(segmentOffset + 2)
            if (segmentLength < 2 || segmentOffset + 2 + segmentLength > jpeg.size) {
                throw InvalidJpegException("cover has a truncated segment at $segmentOffset")
            }
            // Insert before the first segment that is neither APP0 nor APP1.
            if (marker != APP0 && marker != APP1) return segmentOffset
            segmentOffset += 2 + segmentLength
        }
        // Reached when a non-marker byte turns up or fewer than four bytes remain before a scan or
        // end marker is found.
        throw InvalidJpegException("cover has no marker at $segmentOffset")
    }

    /**
     * Adds [insertedBytes] to the primary image size in the APP2/MPF directory.
     * Offsets measured from the TIFF header need no repair.
     * Returns whether the value was updated.
     */
    fun repairMpfPrimaryLength(jpeg: ByteArray, searchFrom: Int, insertedBytes: Int): Boolean {
        val mpf = findMpfSegment(jpeg, searchFrom) ?: return false
        // The TIFF header follows the marker (2), length (2) and "MPF\0" identifier (4), so it
        // starts eight bytes into the segment.
        val tiffOffset = mpf + 4 + MPF_IDENTIFIER.size
        // Eight bytes cover the byte-order mark, the two-byte magic and the four-byte first-IFD
        // offset.
        if (tiffOffset + 8 > jpeg.size) return false
        val littleEndian = when {
            jpeg.u8(tiffOffset) == 'M'.code && jpeg.u8(tiffOffset + 1) == 'M'.code -> false
            jpeg.u8(tiffOffset) == 'I'.code && jpeg.u8(tiffOffset + 1) == 'I'.code -> true
            else -> return false
        }
        // IFD and value offsets are relative to the TIFF header, not to the file start.
        val firstIfd = jpeg.readU32(tiffOffset + 4, littleEndian) ?: return false
        val ifd = (tiffOffset + firstIfd.toInt()).takeIf { it >= 0 } ?: return false
        if (ifd + 2 > jpeg.size) return false
        val entryCount = jpeg.readU16(ifd, littleEndian)
        var entry = ifd + 2
        repeat(entryCount) {
            if (entry + 12 > jpeg.size) return false
            if (jpeg.readU16(entry, littleEndian) == MP_ENTRY_TAG) {
                // Tag (2), type (2), count (4), then the value/offset field.
                val valueOffset = (tiffOffset + (jpeg.readU32(entry + 8, littleEndian) ?: return false).toInt())
                    .takeIf { value -> value >= 0 } ?: return false
                if (valueOffset + 8 > jpeg.size) return false
                // The first MP entry describes the primary image; its size follows the 4-byte
                // attribute field.
                val primaryImageSizeOffset = valueOffset + 4
                val currentPrimarySize = jpeg.readU32(primaryImageSizeOffset, littleEndian) ?: return false
                // Inserting a 1004-byte segment into a primary image of 50000 bytes gives 51004.
                val repairedPrimarySize = currentPrimarySize + insertedBytes
                jpeg.writeU32(primaryImageSizeOffset, repairedPrimarySize, littleEndian)
                return true
            }
            entry += 12
        }
        // No MP entry tag was found, so nothing was changed.
        return false
    }

    /**
     * This walks segments the way xmpInsertOffset does, but returns null instead of throwing on a
     * malformed or missing segment.
     */
    private fun findMpfSegment(jpeg: ByteArray, searchFrom: Int): Int? {
        var segmentOffset = searchFrom
        while (segmentOffset + 4 <= jpeg.size && jpeg.u8(segmentOffset) == MARKER) {
            val marker = jpeg.u8(segmentOffset + 1)
            if (marker == EOI || marker == SOS) return null
            val segmentLength = jpeg.u16At(segmentOffset + 2)
            if (segmentLength < 2 || segmentOffset + 2 + segmentLength > jpeg.size) return null
            // Any APP2 segment whose payload does not start with "MPF\0" is skipped.
            if (marker == APP2 && jpeg.regionEquals(segmentOffset + 4, MPF_IDENTIFIER)) {
                return segmentOffset
            }
            segmentOffset += 2 + segmentLength
        }
        return null
    }

    private fun ByteArray.regionEquals(offset: Int, expected: ByteArray) =
        offset + expected.size <= size && expected.indices.all { this[offset + it] == expected[it] }

    private fun ByteArray.u8(index: Int) = this[index].toInt() and 0xFF
    /**
     * JPEG segment lengths are always big-endian, unlike readU16 and readU32, which follow the
     * TIFF byte order.
     */
    private fun ByteArray.u16At(index: Int) = (u8(index) shl 8) or u8(index + 1)

    private fun ByteArray.readU16(index: Int, littleEndian: Boolean): Int {
        if (index + 2 > size) return -1
        val first = u8(index)
        val second = u8(index + 1)
        return if (littleEndian) first or (second shl 8) else (first shl 8) or second
    }

    /**
     * The result is a Long, so 32-bit values above Int.MAX_VALUE stay positive. In little-endian
     * order, bytes 01 02 03 04 read as 0x04030201.
     */
    private fun ByteArray.readU32(index: Int, littleEndian: Boolean): Long? {
        if (index + 4 > size) return null
        var result = 0L
        if (littleEndian) {
            for (i in 0 until 4) result = result or (u8(index + i).toLong() shl (8 * i))
        } else {
            for (i in 0 until 4) result = (result shl 8) or u8(index + i).toLong()
        }
        return result
    }

    /**
     * There is no bounds check here; the caller checks valueOffset + 8 first.
     */
    private fun ByteArray.writeU32(index: Int, value: Long, littleEndian: Boolean) {
        for (i in 0 until 4) {
            val shift = if (littleEndian) 8 * i else 8 * (3 - i)
            this[index + i] = ((value shr shift) and 0xFF).toByte()
        }
    }

    private const val MARKER = 0xFF
    private const val SOI = 0xD8
    private const val APP0 = 0xE0
    private const val APP1 = 0xE1
    private const val APP2 = 0xE2
    private const val EOI = 0xD9
    private const val SOS = 0xDA
    private const val MP_ENTRY_TAG = 0xB002
    private val MPF_IDENTIFIER = byteArrayOf('M'.code.toByte(), 'P'.code.toByte(), 'F'.code.toByte(), 0)

    /**
     * This is a subclass of IllegalArgumentException, so callers that catch that type also catch
     * malformed covers.
     */
    class InvalidJpegException(message: String) : IllegalArgumentException(message)
}
