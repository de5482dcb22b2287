package com.example.remote_camera.videoextraction

/**
 * Stateful rewriter that neutralizes audio PES packets of an MPEG Program Stream in place by
 * replacing their stream id with the padding stream id. State carries across calls, so a start code
 * split between two ranges is still found. Uses only constant state and performs no allocation.
 */
class ProgramStreamAudioSuppressor {
    // 0..2 counts consecutive zero bytes; STATE_START_CODE_PREFIX means 00 00 01 was just read.
    private var state = 0

    /**
     * Call between unrelated streams so a partial start code from one cannot match bytes of the
     * next.
     */
    fun reset() {
        state = 0
    }

    /** Rewrites one accepted range in place and returns the number of audio PES packets neutralized. */
    fun rewrite(bytes: ByteArray, offset: Int, length: Int): Int {
        // Rejects negative values and ranges past the array end before any byte is changed.
        require(offset >= 0 && length >= 0 && offset + length <= bytes.size)

        var rewrittenCount = 0
        val endExclusive = offset + length
        for (index in offset until endExclusive) {
            val byte = bytes[index].toInt() and 0xFF

            when (state) {
                // The byte right after 00 00 01 is the stream id.
                STATE_START_CODE_PREFIX -> {
                    if (isAudioStreamId(byte)) {
                        // 0x000001be is the MPEG system padding stream id: a syntactically valid
                        // packet that ordinary demuxers discard without creating a sample track.
                        bytes[index] = PADDING_STREAM_ID.toByte()
                        rewrittenCount++
                    }
                    // After the stream id, a zero may begin the next start code, so the zero count
                    // restarts at one.
                    state =
                        when (byte) {
                            0 -> 1
                            else -> 0
                        }
                }
                else ->
                    state =
                        when {
                            // The zero count saturates at two, so 00 00 00 01 is still recognized
                            // as a prefix.
                            byte == 0 -> minOf(state + 1, 2)
                            // A 01 after fewer than two zeros is ordinary payload and resets the
                            // state.
                            byte == 1 && state == 2 -> STATE_START_CODE_PREFIX
                            else -> 0
                        }
            }
        }
        return rewrittenCount
    }

    companion object {
        const val PADDING_STREAM_ID: Int = 0xbe

        private const val STATE_START_CODE_PREFIX = 3
        private const val PRIVATE_STREAM_1_ID = 0xbd

        /**
         * Private stream 1 (0xbd) and the MPEG audio stream ids 0xc0 to 0xdf are treated as audio.
         */
        fun isAudioStreamId(streamId: Int): Boolean =
            streamId == PRIVATE_STREAM_1_ID || streamId in 0xc0..0xdf
    }
}
