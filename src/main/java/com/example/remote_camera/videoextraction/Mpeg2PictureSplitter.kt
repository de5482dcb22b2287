/*
 * Finds 00 00 01 start codes in an MPEG-2 video stream fed as chunks, carrying the zero count and
 * a pending start code across chunk boundaries. Sequence headers, GOP headers and picture data are
 * grouped into access units. Each unit's time is its GOP base plus temporal reference times the
 * frame duration, and the base is anchored on I-pictures using the time of the last sync chunk.
 * Callers feed consume in stream order and call flush at the end; reset or resetToPosition
 * discards parse state after a discontinuity.
 */
package com.example.remote_camera.videoextraction

/**
 * Splits an MPEG-2 video elementary stream into access units, one per coded picture, and reports
 * their presentation times and byte ranges.
 */
internal class Mpeg2PictureSplitter(
    private val sink: Sink,
    private val fallbackFrameDurationUs: Long = DEFAULT_FRAME_DURATION_US
) {
    interface Sink {
        fun onFrameRate(frameRate: Float)

        /**
         * bytesAfterEnd counts the bytes from the unit's end to the end of the most recently
         * consumed chunk, so the caller can locate the unit inside its buffered data.
         */
        fun onPicture(
            timeUs: Long,
            isKeyframe: Boolean,
            sizeBytes: Int,
            bytesAfterEnd: Int
        )
    }

    /**
     * Replaced by each sequence header with a known frame rate code, and not restored by reset.
     */
    private var frameDurationUs = fallbackFrameDurationUs

    val frameDurationMicros: Long
        get() = frameDurationUs

    var emittedPictures = 0
        private set

    private var totalBytes = 0L
    private var chunkEndBytes = 0L
    private var zeroRun = 0
    /**
     * Set after 00 00 01 so the next byte, possibly in the next chunk, is read as the start code
     * value.
     */
    private var awaitingStartCodeValue = false

    private var headerBytesNeeded = 0
    private var headerFill = 0
    private val headerBuffer = ByteArray(4)
    private var headerKind = 0
    private var frameRateReported = false

    private var pendingPictureStart = NO_POSITION
    private var accessUnitStart = NO_POSITION
    private var accessUnitHasPicture = false
    private var accessUnitTemporalReference = -1
    private var accessUnitTimeUs = 0L
    private var accessUnitIsKeyframe = false
    private var accessUnitDropped = false

    /**
     * Holds the time of the last sync chunk, which the next picture header consumes whatever its
     * type.
     */
    private var pendingPesTimeUs = TIME_UNSET
    private var gopBaseKnown = false
    private var gopBaseUs = 0L
    private var gopHeaderPending = false
    private var picturesInGop = 0
    private var previousGopPictures = 0
    private var dropLeadingBPictures = true

    /**
     * Keeps frameDurationUs, the frame-rate report flag and emittedPictures, so learned stream
     * properties outlast the reset.
     */
    fun reset() {
        totalBytes = 0L
        chunkEndBytes = 0L
        zeroRun = 0
        awaitingStartCodeValue = false
        headerBytesNeeded = 0
        headerFill = 0
        headerKind = 0
        pendingPictureStart = NO_POSITION
        clearAccessUnit()
        pendingPesTimeUs = TIME_UNSET
        gopBaseKnown = false
        gopHeaderPending = false
        picturesInGop = 0
        previousGopPictures = 0
        dropLeadingBPictures = true
    }

    fun resetToPosition(position: Long) {
        reset()
        totalBytes = position
        chunkEndBytes = position
    }

    fun consume(data: ByteArray, offset: Int, length: Int, chunkTimeUs: Long, isSyncChunk: Boolean) {
        if (isSyncChunk) pendingPesTimeUs = chunkTimeUs
        chunkEndBytes = totalBytes + length
        for (index in offset until offset + length) {
            val value = data[index].toInt() and 0xff
            val sourcePosition = totalBytes + (index - offset)
            if (headerBytesNeeded > 0) {
                headerBuffer[headerFill++] = value.toByte()
                if (headerFill == headerBytesNeeded) {
                    headerBytesNeeded = 0
                    processHeader()
                }
            }
            when {
                awaitingStartCodeValue -> {
                    awaitingStartCodeValue = false
                    zeroRun = 0
                    // The prefix sits three bytes before the value byte. For 00 00 01 00 at
                    // offsets 100 to 103, the picture starts at 100, and any extra leading zeros
                    // stay with the previous unit.
                    onStartCode(value, sourcePosition - START_CODE_PREFIX_BYTES)
                }
                value == 0 -> zeroRun++
                value == 1 && zeroRun >= 2 -> {
                    awaitingStartCodeValue = true
                    zeroRun = 0
                }
                else -> zeroRun = 0
            }
        }
        totalBytes = chunkEndBytes
    }

    /**
     * The last unit has no following start code, so it ends at the bytes consumed so far, with
     * bytesAfterEnd 0.
     */
    fun flush() {
        if (accessUnitHasPicture) {
            emitAccessUnit(endPosition = totalBytes)
        }
        clearAccessUnit()
    }

    private fun onStartCode(value: Int, prefixPosition: Long) {
        // Slice, extension and other start codes fall through and stay inside the current unit.
        when (value) {
            START_PICTURE -> {
                // The unit boundary waits for the picture header, because a second field with the
                // same temporal reference must not start a new unit.
                pendingPictureStart = prefixPosition
                headerKind = START_PICTURE
                headerBytesNeeded = PICTURE_HEADER_BYTES
                headerFill = 0
            }
            START_SEQUENCE_HEADER, START_GROUP -> {
                if (accessUnitHasPicture) {
                    emitAccessUnit(endPosition = prefixPosition)
                    clearAccessUnit()
                }
                // Sequence and GOP headers are kept as the prefix of the next access unit.
                if (accessUnitStart == NO_POSITION) accessUnitStart = prefixPosition
                if (value == START_GROUP) {
                    gopHeaderPending = true
                    previousGopPictures = picturesInGop
                    picturesInGop = 0
                } else {
                    headerKind = START_SEQUENCE_HEADER
                    headerBytesNeeded = SEQUENCE_HEADER_BYTES
                    headerFill = 0
                }
            }
        }
    }

    private fun processHeader() {
        if (headerKind == START_SEQUENCE_HEADER) {
            // The frame rate code is the low four bits of the fourth header byte. Code 3 gives
            // 25.0 fps and 40_000 us; codes missing from FRAME_RATES leave the duration unchanged.
            FRAME_RATES[headerBuffer[3].toInt() and 0x0f]?.let { frameRate ->
                frameDurationUs = (1_000_000.0 / frameRate).toLong()
                if (!frameRateReported) {
                    frameRateReported = true
                    sink.onFrameRate(frameRate.toFloat())
                }
            }
            return
        }

        // The temporal reference is 10 bits, taken from the first byte and then the top two bits
        // of the second; the coding type is bits 3 to 5 of the second. Bytes 01 48 give reference
        // 5 and type 1, an I-picture.
        val temporalReference = ((headerBuffer[0].toInt() and 0xff) shl 2) or
            ((headerBuffer[1].toInt() and 0xff) ushr 6)
        val codingType = (headerBuffer[1].toInt() ushr 3) and 0x07
        val pictureStart = pendingPictureStart
        pendingPictureStart = NO_POSITION

        // A picture repeating the current temporal reference (the second field of a frame) stays
        // in the current access unit.
        if (accessUnitHasPicture && temporalReference == accessUnitTemporalReference && !gopHeaderPending) {
            return
        }
        // The previous unit ends where this picture's start code begins.
        if (accessUnitHasPicture) {
            emitAccessUnit(endPosition = pictureStart)
            clearAccessUnit()
        }
        if (accessUnitStart == NO_POSITION) accessUnitStart = pictureStart
        val startsGop = codingType == PICTURE_CODING_INTRA
        // Anchors the GOP base on an I-picture. With sync time 1_000_000, reference 2 and 40_000
        // us frames, the base is 920_000. Without a sync time, a known base moves forward by the
        // previous GOP's picture count, so 12 pictures add 480_000; otherwise the base starts at
        // 0.
        if (startsGop && (pendingPesTimeUs != TIME_UNSET || gopHeaderPending || !gopBaseKnown)) {
            gopBaseUs = when {
                pendingPesTimeUs != TIME_UNSET -> pendingPesTimeUs - temporalReference * frameDurationUs
                gopBaseKnown -> gopBaseUs + previousGopPictures * frameDurationUs
                else -> 0L
            }
            gopBaseKnown = true
        }
        // The sync time is used once; if it lands on a non-I picture, it is discarded.
        pendingPesTimeUs = TIME_UNSET
        gopHeaderPending = false
        picturesInGop++
        if (codingType == PICTURE_CODING_PREDICTIVE || (startsGop && picturesInGop > 1)) {
            dropLeadingBPictures = false
        }
        accessUnitHasPicture = true
        accessUnitTemporalReference = temporalReference
        accessUnitTimeUs = gopBaseUs + temporalReference * frameDurationUs
        // After a reset, B-pictures are dropped until a P-picture or a second I-picture in a GOP
        // has been seen.
        accessUnitDropped = dropLeadingBPictures && codingType == PICTURE_CODING_BIDIRECTIONAL
        accessUnitIsKeyframe = codingType == PICTURE_CODING_INTRA
    }

    private fun emitAccessUnit(endPosition: Long) {
        val size = (endPosition - accessUnitStart).toInt()
        val trailing = (chunkEndBytes - endPosition).toInt()
        // Dropped leading B-pictures and empty ranges are skipped without being counted in
        // emittedPictures.
        if (accessUnitDropped || size <= 0 || trailing < 0) return
        emittedPictures++
        sink.onPicture(accessUnitTimeUs, accessUnitIsKeyframe, size, trailing)
    }

    private fun clearAccessUnit() {
        accessUnitStart = NO_POSITION
        accessUnitHasPicture = false
        accessUnitTemporalReference = -1
        accessUnitTimeUs = 0L
        accessUnitIsKeyframe = false
        accessUnitDropped = false
    }

    companion object {
        private const val START_CODE_PREFIX_BYTES = 3
        private const val PICTURE_HEADER_BYTES = 2
        private const val SEQUENCE_HEADER_BYTES = 4
        private const val START_PICTURE = 0x00
        private const val START_SEQUENCE_HEADER = 0xb3
        private const val START_GROUP = 0xb8
        private const val PICTURE_CODING_INTRA = 1
        private const val PICTURE_CODING_PREDICTIVE = 2
        private const val PICTURE_CODING_BIDIRECTIONAL = 3
        private const val NO_POSITION = -1L
        private const val TIME_UNSET = Long.MIN_VALUE
        const val DEFAULT_FRAME_DURATION_US = 40_000L
        private val FRAME_RATES = mapOf(
            1 to 23.976023976023978,
            2 to 24.0,
            3 to 25.0,
            4 to 29.97002997002997,
            5 to 30.0,
            6 to 50.0,
            7 to 59.94005994005994,
            8 to 60.0
        )
    }
}
