/*
 * Decides whether a source should be probed as a transport stream and whether its 4-byte packet
 * prefixes must be stripped. It uses the detected packet layout when there is one, and otherwise
 * falls back to the file extension and MIME type.
 */
package com.example.remote_camera.videoextraction

import java.util.Locale

internal object M2tsSourceRoutingPolicy {

    fun requiresPacketPrefixRemoval(
        displayName: String?,
        packetLayout: TransportStreamPacketLayout
    ): Boolean =
        when (packetLayout) {
            TransportStreamPacketLayout.M2TS_192 -> true
            TransportStreamPacketLayout.TS_188 -> false
            TransportStreamPacketLayout.UNKNOWN -> extension(displayName) in m2tsExtensions
        }

    fun shouldProbe(displayName: String?, mimeType: String?): Boolean =
        extension(displayName) in transportStreamExtensions ||
            transportStreamMimes.any { it.equals(mimeType, ignoreCase = true) }

    /**
     * A name without a dot gives an empty extension and a null name gives null; neither one
     * matches any set.
     */
    private fun extension(displayName: String?): String? =
        displayName?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)

    private val m2tsExtensions = setOf("mts", "m2ts")
    private val transportStreamExtensions = m2tsExtensions + "ts"
    private val transportStreamMimes = setOf("video/mp2t", "video/mp2ts")
}
