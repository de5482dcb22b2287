/*
 * Renderers factory that keeps the default renderers except for video, where it installs a single
 * ExtractionMediaCodecVideoRenderer and nothing else. Because buildVideoRenderers does not call
 * the superclass, extensionRendererMode is ignored and no other video renderer is added. The
 * controller, timeline, optional thumbnail tap, diagnostics flag and export predicate are handed
 * through unchanged, so each renderer this factory builds shares them with the caller.
 */
package com.example.remote_camera.videoextraction

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener

@UnstableApi
internal class ExtractionRenderersFactory(
    context: Context,
    private val gopPreviewController: GopPreviewController,
    private val decodedFrameTimeline: DecodedFrameTimeline,
    private val thumbnailFrameTapController: TimelineThumbnailFrameTapController? = null,
    private val diagnosticsEnabled: Boolean = false,
    private val preserveExportFrames: () -> Boolean = { false },
) : DefaultRenderersFactory(context) {
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // The predicate itself is passed, not its current value, so the renderer sees later
        // changes.
        out += ExtractionMediaCodecVideoRenderer(
            context = context,
            mediaCodecSelector = mediaCodecSelector,
            allowedJoiningTimeMs = allowedVideoJoiningTimeMs,
            enableDecoderFallback = enableDecoderFallback,
            eventHandler = eventHandler,
            eventListener = eventListener,
            gopPreviewController = gopPreviewController,
            decodedFrameTimeline = decodedFrameTimeline,
            thumbnailFrameTapController = thumbnailFrameTapController,
            diagnosticsEnabled = diagnosticsEnabled,
            preserveExportFrames = preserveExportFrames,
        )
    }
}
