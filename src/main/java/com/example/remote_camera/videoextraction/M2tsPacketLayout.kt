/*
 * Converts between virtual offsets, which count only the 188-byte payloads, and physical offsets
 * in a stream of 192-byte packets that each begin with a 4-byte prefix. Each conversion rejects
 * negative input and turns Long overflow into IllegalArgumentException.
 */
package com.example.remote_camera.videoextraction

internal object M2tsPacketLayout {

    const val PREFIX_BYTES = 4
    const val PAYLOAD_BYTES = 188
    const val PHYSICAL_PACKET_BYTES = PREFIX_BYTES + PAYLOAD_BYTES

    /**
     * Virtual 200 falls in payload packet 1 at offset 12, which gives 1 * 192 + 4 + 12 = 208.
     */
    fun physicalPosition(virtualPosition: Long): Long {
        require(virtualPosition >= 0) { "virtualPosition must be non-negative" }
        val payloadPacketIndex = virtualPosition / PAYLOAD_BYTES
        val payloadOffset = virtualPosition % PAYLOAD_BYTES
        return exactOrInvalid {
            Math.addExact(
                Math.addExact(Math.multiplyExact(payloadPacketIndex, PHYSICAL_PACKET_BYTES.toLong()), PREFIX_BYTES.toLong()),
                payloadOffset
            )
        }
    }

    /**
     * Measures from the first to the last requested payload byte, so prefixes in between are
     * counted: position 180 with length 20 maps to 184 through 207, which is 24 physical bytes.
     */
    fun physicalLength(virtualPosition: Long, virtualLength: Long): Long {
        require(virtualPosition >= 0) { "virtualPosition must be non-negative" }
        require(virtualLength >= 0) { "virtualLength must be non-negative" }
        if (virtualLength == 0L) return 0

        val lastVirtualPosition = exactOrInvalid {
            Math.addExact(virtualPosition, virtualLength - 1)
        }
        return exactOrInvalid {
            Math.addExact(
                Math.subtractExact(
                    physicalPosition(lastVirtualPosition),
                    physicalPosition(virtualPosition)
                ),
                1L
            )
        }
    }

    /**
     * Inverse of physicalLength: position 180 with 24 physical bytes gives a first capacity of 8,
     * a remainder of 16, no whole packets and 16 - 4 = 12 partial payload bytes, for a total of
     * 20.
     */
    fun virtualLength(virtualPosition: Long, physicalLength: Long): Long {
        require(virtualPosition >= 0) { "virtualPosition must be non-negative" }
        require(physicalLength >= 0) { "physicalLength must be non-negative" }
        if (physicalLength == 0L) return 0

        val firstPayloadCapacity = PAYLOAD_BYTES - (virtualPosition % PAYLOAD_BYTES)
        if (physicalLength <= firstPayloadCapacity) return physicalLength

        val remaining = physicalLength - firstPayloadCapacity
        val completeRemainingPackets = remaining / PHYSICAL_PACKET_BYTES
        // A trailing fragment shorter than the prefix adds no payload, which is why the result is
        // clamped at 0.
        val partialPayloadBytes = (remaining % PHYSICAL_PACKET_BYTES - PREFIX_BYTES)
            .coerceIn(0, PAYLOAD_BYTES.toLong())
        return exactOrInvalid {
            Math.addExact(
                firstPayloadCapacity,
                Math.addExact(
                    Math.multiplyExact(completeRemainingPackets, PAYLOAD_BYTES.toLong()),
                    partialPayloadBytes
                )
            )
        }
    }

    private inline fun exactOrInvalid(block: () -> Long): Long =
        try {
            block()
        } catch (e: ArithmeticException) {
            throw IllegalArgumentException("M2TS position or length is too large", e)
        }
}
