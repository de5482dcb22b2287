/*
 * Maps a Media3 playback error code, and optionally the renderer's format-support verdict, to one
 * of four fixed user messages. The renderer verdict is checked first, then the
 * exceeds-capabilities code, the unsupported-code set and the 2xxx I/O range; anything else gets
 * the generic unplayable message.
 */
package com.example.remote_camera.videoextraction

import androidx.media3.common.C
import androidx.media3.common.PlaybackException

/** Keeps stable, user-facing playback failures separate from Android decoder noise. */
object PlayerErrorPresentationPolicy {
    const val UNREADABLE_SOURCE_MESSAGE: String = "无法读取视频文件"
    const val UNPLAYABLE_MESSAGE: String = "视频无法播放，文件可能已损坏或格式不支持"
    const val UNSUPPORTED_FORMAT_MESSAGE: String = "视频格式不支持"
    const val DEVICE_LIMIT_MESSAGE: String = "视频超出本机解码能力"

    fun userMessage(errorCode: Int, rendererFormatSupport: Int? = null): String = when {
        // With a null rendererFormatSupport, none of the renderer branches match, so only the
        // error code decides.
        rendererFormatSupport == C.FORMAT_EXCEEDS_CAPABILITIES -> DEVICE_LIMIT_MESSAGE
        rendererFormatSupport == C.FORMAT_UNSUPPORTED_DRM ||
            rendererFormatSupport == C.FORMAT_UNSUPPORTED_SUBTYPE ||
            rendererFormatSupport == C.FORMAT_UNSUPPORTED_TYPE -> UNSUPPORTED_FORMAT_MESSAGE
        // The decoder's own exceeds-capabilities code reads as the renderer's verdict above.
        errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> DEVICE_LIMIT_MESSAGE
        // Decoder init and query failures are shown as an unsupported format, not as a device
        // limit.
        errorCode in unsupportedCodes -> UNSUPPORTED_FORMAT_MESSAGE
        errorCode in IO_ERROR_RANGE -> UNREADABLE_SOURCE_MESSAGE
        else -> UNPLAYABLE_MESSAGE
    }

    private val unsupportedCodes = setOf(
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    )

    // Media3 reserves the 2xxx error codes for I/O failures.
    private val IO_ERROR_RANGE = 2000..2999
}
