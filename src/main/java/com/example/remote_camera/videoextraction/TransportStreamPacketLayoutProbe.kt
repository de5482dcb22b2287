/*
 * Classifies a probe buffer as TS or M2TS by looking for the 'G' sync byte at three packet-spaced
 * offsets under each layout. Both or neither layout matching yields UNKNOWN.
 */
package com.example.remote_camera.videoextraction

/** Erkennt das Paket-Layout anhand von drei aufeinanderfolgenden Sync-Bytes. */
object TransportStreamPacketLayoutProbe {
    /**
     * 580 bytes, enough for three 192-byte packets plus the trailing sync check.
     */
    const val PROBE_BYTES = 192 * 3 + 4

    private const val REQUIRED_SYNC_BYTES = 3

    fun detect(bytes: ByteArray, bytesRead: Int = bytes.size): TransportStreamPacketLayout {
        // Clamping keeps a negative or oversized read count from indexing past the array.
        val readable = bytesRead.coerceIn(0, bytes.size)
        val isTs188 = hasConsecutiveSyncBytes(bytes, readable, 0, M2tsPacketLayout.PAYLOAD_BYTES)
        // Jedem M2TS-Paket geht ein vier Byte langer Vorspann voraus.
        val isM2ts192 = hasConsecutiveSyncBytes(
            bytes,
            readable,
            M2tsPacketLayout.PREFIX_BYTES,
            M2tsPacketLayout.PHYSICAL_PACKET_BYTES,
        )
        return when {
            isM2ts192 && !isTs188 -> TransportStreamPacketLayout.M2TS_192
            isTs188 && !isM2ts192 -> TransportStreamPacketLayout.TS_188
            else -> TransportStreamPacketLayout.UNKNOWN
        }
    }

    private fun hasConsecutiveSyncBytes(
        bytes: ByteArray,
        bytesRead: Int,
        firstSyncOffset: Int,
        packetBytes: Int,
    ): Boolean = repeat(REQUIRED_SYNC_BYTES) { index ->
        val position = firstSyncOffset + index * packetBytes
        // The non-local return yields false on the first miss; only a full loop reaches the let
        // and yields true.
        if (position >= bytesRead || bytes[position] != 'G'.code.toByte()) return false
    }.let { true }
}
