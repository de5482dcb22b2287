/*
 * Classifies a container from its first bytes: an MPEG program stream pack start code at offset 0,
 * or a known MP4 box type at bytes 4 to 7.
 */
package com.example.remote_camera.videoextraction

internal object PlatformVideoContainerSniff {
    /** Number of leading bytes to read before calling [detect]. */
    const val PROBE_BYTES = 12

    fun detect(bytes: ByteArray, bytesRead: Int = bytes.size): PlatformVideoContainer {
        // Clamping keeps a short or negative read count from indexing past the data.
        val length = bytesRead.coerceIn(0, bytes.size)
        // MPEG Program Stream pack_start_code (00 00 01 BA).
        if (length >= 4 &&
            bytes[0].toInt() == 0x00 &&
            bytes[1].toInt() == 0x00 &&
            bytes[2].toInt() == 0x01 &&
            bytes[3].toInt() and 0xff == PACK_START_CODE
        ) {
            return PlatformVideoContainer.MPEG_PS
        }
        if (length >= 8) {
            // ISO_8859_1 maps each byte to one char, so only exact type bytes match.
            val type = String(bytes, 4, 4, Charsets.ISO_8859_1)
            if (type in mp4BoxTypes) return PlatformVideoContainer.MP4
        }
        return PlatformVideoContainer.UNKNOWN
    }

    private const val PACK_START_CODE = 0xba
    private val mp4BoxTypes = setOf(
        "ftyp", "moov", "mdat", "free", "skip", "wide", "moof", "styp", "sidx", "pnot", "uuid"
    )
}
