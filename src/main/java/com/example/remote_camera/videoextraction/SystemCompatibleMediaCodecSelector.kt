/*
 * Supplies Media3 with decoders for a MIME type, starting from the default selector's list. For
 * the legacy MIME types allowed by SystemCompatibleDecoderPolicy, and only when neither secure nor
 * tunneling decoders are required, it also walks the platform MediaCodecList for decoders the
 * default list lacks. Each extra decoder must pass the policy's candidate check and is wrapped as
 * a Media3 MediaCodecInfo. These extras are returned ahead of the default ones. Below API 29,
 * hardware, software-only and vendor flags are guessed from codec name prefixes.
 */
package com.example.remote_camera.videoextraction

import android.os.Build
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

@UnstableApi
internal object SystemCompatibleMediaCodecSelector : MediaCodecSelector {
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> {
        val preferred = MediaCodecSelector.DEFAULT.getDecoderInfos(
            mimeType,
            requiresSecureDecoder,
            requiresTunnelingDecoder,
        )
        // Secure or tunneled requests, and all other MIME types, get exactly the default list.
        if (
            !SystemCompatibleDecoderPolicy.includeSpecialCodecs(mimeType) ||
            requiresSecureDecoder || requiresTunnelingDecoder
        ) return preferred

        // Names already offered by the default selector are skipped below so no decoder appears
        // twice.
        val known = preferred.mapTo(mutableSetOf(), MediaCodecInfo::name)
        // A failure while building the platform list yields no extra decoders instead of
        // propagating.
        val legacy = runCatching {
            val list = android.media.MediaCodecList(
                android.media.MediaCodecList.ALL_CODECS,
            )
            list.codecInfos.asSequence().mapNotNull { codec ->
                runCatching {
                    if (codec.isEncoder) return@runCatching null
                    // The codec's own spelling of the type is kept and passed as the codec MIME
                    // type, since matching ignores case.
                    val type = codec.supportedTypes.firstOrNull {
                        it.equals(mimeType, ignoreCase = true)
                    } ?: return@runCatching null
                    if (codec.name in known) return@runCatching null
                    val capabilities = codec.getCapabilitiesForType(type)
                    val alias = isAlias(codec)
                    val secureSupported = capabilities.isFeatureSupported(
                        android.media.MediaCodecInfo.CodecCapabilities
                            .FEATURE_SecurePlayback,
                    ) || codec.name.endsWith(".secure", ignoreCase = true)
                    val secureRequired = capabilities.isFeatureRequired(
                        android.media.MediaCodecInfo.CodecCapabilities
                            .FEATURE_SecurePlayback,
                    )
                    val tunnelRequired = capabilities.isFeatureRequired(
                        android.media.MediaCodecInfo.CodecCapabilities
                            .FEATURE_TunneledPlayback,
                    )
                    if (!SystemCompatibleDecoderPolicy.includeSpecialCandidate(
                            alias, secureSupported, secureRequired, tunnelRequired,
                        )
                    ) return@runCatching null
                    MediaCodecInfo.newInstance(
                        codec.name, mimeType, type, capabilities,
                        isHardwareAccelerated(codec), isSoftwareOnly(codec),
                        isVendor(codec), false, false,
                    )
                }.getOrNull()
            }.toList()
        }.getOrDefault(emptyList())
        // Extra decoders come first so they are tried before the default ones.
        return legacy + preferred
    }

    private fun isHardwareAccelerated(
        codec: android.media.MediaCodecInfo,
    ): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        codec.isHardwareAccelerated
    } else {
        !isSoftwareName(codec.name)
    }

    private fun isAlias(codec: android.media.MediaCodecInfo): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && codec.isAlias

    private fun isSoftwareOnly(codec: android.media.MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            codec.isSoftwareOnly
        } else {
            isSoftwareName(codec.name)
        }

    private fun isVendor(codec: android.media.MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            codec.isVendor
        } else {
            !isSoftwareName(codec.name)
        }

    private fun isSoftwareName(name: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val normalized = name.lowercase(java.util.Locale.ROOT)
        return normalized.startsWith("omx.google.") ||
            normalized.startsWith("c2.android.") ||
            normalized.startsWith("c2.google.")
    }
}
