package com.example.remote_camera.videoextraction

/**
 * Beobachtetes Paket-Layout eines Transport Streams: 188-Byte-TS, 192-Byte-M2TS
 * oder unbekannt.
 */
enum class TransportStreamPacketLayout {
    TS_188,
    M2TS_192,
    /**
     * Returned when neither layout matches, or when both do.
     */
    UNKNOWN,
}
