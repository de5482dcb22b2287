/*
 * Runs as a GL effect in a video frame processing chain and, as a side effect, encodes the frames
 * it sees into a file through a Media3 Transformer fed by a RawAssetLoader. When the chain asks
 * for its shader program, it captures the current EGL context and posts the Transformer setup to
 * the main looper. It then returns a pass-through program that, for frames inside the export
 * window, converts each frame into a separate texture, hands that texture id to the loader with a
 * relative timestamp, and blocks until the encoder gives it back. The GL thread and the
 * Transformer callbacks coordinate through the initialized and processed latches, the fence value,
 * and the stopping and ended flags. The caller watches the shared done latch and failure
 * reference, which are released on completion, on export error, or on the first failure seen on
 * the GL thread.
 */
package com.example.remote_camera.videoextraction

import android.content.Context
import android.opengl.EGL14
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.OnInputFrameProcessedListener
import androidx.media3.common.util.GlUtil
import androidx.media3.effect.DefaultGlObjectsProvider
import androidx.media3.effect.DefaultVideoFrameProcessor
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.EncoderUtil
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.RawAssetLoader
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The constructor width and height are the source texture size before rotation. At most one of pq
 * and hlg may be set, and the init block rejects invalid combinations up front.
 */
internal class RawTextureVideoEncoderSession(
    val context: Context,
    val output: File,
    val done: CountDownLatch,
    val failure: AtomicReference<Throwable?>,
    val width: Int,
    val height: Int,
    val pq: Boolean,
    val hlg: Boolean,
    private val durationUs: Long = 1_000_000L,
    private val frameRate: Int = 30,
    private val startTimeUs: Long = 0L,
    private val rotationDegrees: Int = 0,
    private val watermark: FrozenVideoWatermark? = null,
    private val watermarkWhiteLevel: Float = 1f,
    private val sourceBitrate: Int = 0,
    private val sdrEnhancementHeadroom: Float? = null,
    private val toneMapToSdr: Boolean = false,
) : GlEffect {
    /**
     * Decides when the raw input is declared as HLG: the source is HLG, SDR enhancement is
     * requested, or a PQ source has a watermark and is not tone mapped. For example, pq=true with
     * a watermark and toneMapToSdr=false gives rawHlg=true. With toneMapToSdr=true, rawHlg stays
     * false and the input is declared as PQ.
     */
    private val rawHlg = hlg || sdrEnhancementHeadroom != null ||
        (!toneMapToSdr && pq && watermark != null)
    private val rawHdr = pq || rawHlg
    /**
     * Tone mapping forces SDR output, which selects H.264 and the 8 Mbps bitrate floor instead of
     * H.265 and 12 Mbps.
     */
    private val outputHdr = rawHdr && !toneMapToSdr
    /**
     * A quarter-turn rotation swaps the declared output size, so a 1920x1080 source at 90 degrees
     * is declared as 1080x1920.
     */
    private val outputWidth = if (rotationDegrees == 90 || rotationDegrees == 270) height else width
    private val outputHeight = if (rotationDegrees == 90 || rotationDegrees == 270) width else height
    init {
        require(width > 0 && height > 0 && durationUs > 0 && frameRate > 0)
        require(!pq || !hlg)
        require(rotationDegrees in listOf(0, 90, 180, 270))
        require(
            sdrEnhancementHeadroom == null ||
                (sdrEnhancementHeadroom.isFinite() && sdrEnhancementHeadroom > 1f && !pq && !hlg),
        ) { "SDR enhancement requires SDR input" }
        // Tone mapping needs a PQ or HLG source and cannot be combined with SDR enhancement.
        require(!toneMapToSdr || ((pq || hlg) && sdrEnhancementHeadroom == null))
    }

    /**
     * The loader is assigned on the asset loader's thread and read on the GL thread, so it is
     * volatile.
     */
    @Volatile var loader: RawAssetLoader? = null
    @Volatile var transformer: Transformer? = null
    /**
     * Holds the relative timestamps the loader accepted, in submission order. It supports the
     * strictly increasing check and the rule that an export may not end empty.
     */
    val queuedPts = mutableListOf<Long>()
    private val timestampWindow =
        VideoExportTimestampWindow(startTimeUs, durationUs)
    /**
     * Holds a fresh latch for the frame currently lent to the encoder, counted down when the
     * loader reports that frame processed.
     */
    private val processed = AtomicReference<CountDownLatch?>()
    // Zero means the texture was returned without a sync object to wait on.
    private val processedFence = AtomicReference(0L)
    /**
     * Released once the loader exists, or once setup fails, so a waiting queueInputFrame does not
     * sit out its full timeout.
     */
    private val initialized = CountDownLatch(1)
    /**
     * Any failure sets stopping, and signalling end of input sets ended. Either flag makes
     * queueInputFrame stop submitting frames and only forward them.
     */
    @Volatile var stopping = false
    @Volatile private var ended = false
    val submittedFrameCount = AtomicInteger()
    /**
     * Ends video input at most once, and only when no failure is pending. Ending with no queued
     * frames, or with a recorded failure, is turned into a failure: the first error is kept and
     * done is released.
     */
    fun signalSourceEnded() {
        if (stopping || ended) return
        try {
            check(queuedPts.isNotEmpty()) {
                "Source ended without frames in export interval"
            }
            failure.get()?.let { throw it }
            ended = true
            checkNotNull(loader).signalEndOfVideoInput()
        } catch (error: Throwable) {
            stopping = true
            failure.compareAndSet(null, error)
            done.countDown()
        }
    }

    /**
     * Wakes a GL thread blocked on loader initialization or on a texture return, so it can move on
     * after the consumer has been released.
     */
    fun unblockAfterConsumerRelease() {
        initialized.countDown()
        processed.get()?.countDown()
    }

    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram {
        // The effect must see the same working range as the source: HDR for PQ or HLG, SDR
        // otherwise.
        check(useHdr == (pq || hlg)) {
            "Unexpected input working range: useHdr=$useHdr pq=$pq hlg=$hlg"
        }
        // The Transformer's GL objects provider is built from this context, so the texture ids
        // later passed to the loader refer to textures the encoder side can sample.
        val eglContext = EGL14.eglGetCurrentContext()
        check(eglContext != EGL14.EGL_NO_CONTEXT)
        // The Transformer is built and started asynchronously on the main thread, and this method
        // returns without waiting. queueInputFrame is the step that waits on initialized.
        Handler(Looper.getMainLooper()).post {
            if (stopping) return@post
            try {
                val item = EditedMediaItem.Builder(MediaItem.fromUri("raw://video"))
                    .setDurationUs(durationUs)
                    .setFrameRate(frameRate)
                    .setRemoveAudio(true)
                // The watermark program gets rotation 0 because rotation has already been applied
                // by the linear PQ or HLG program chosen below.
                if (toneMapToSdr && watermark != null) {
                    // Draw the watermark onto the SDR frames produced by HDR-to-SDR tone mapping.
                    item.setEffects(
                        Effects(
                            emptyList(),
                            listOf(
                                GlEffect { _, isHdr ->
                                    check(!isHdr) {
                                        "Watermark must follow HDR-to-SDR tone mapping"
                                    }
                                    SdrExportCopyProgram(0, watermark)
                                },
                            ),
                        ),
                    )
                }
                val builtItem = item.build()
                // Format fallback is disabled. The requested bitrate is the larger of the source
                // bitrate and a floor: for example, a 5 Mbps SDR source is encoded at 8 Mbps, and
                // a 20 Mbps HDR source at 20 Mbps.
                val built = Transformer.Builder(context)
                    .setPortraitEncodingEnabled(true)
                    .setEncoderFactory(
                        DefaultEncoderFactory.Builder(context)
                            .setEnableFormatFallback(false)
                            .setRequestedVideoEncoderSettings(
                                VideoEncoderSettings.Builder()
                                    .setBitrate(maxOf(sourceBitrate, if (outputHdr) 12_000_000 else 8_000_000))
                                    .build(),
                            )
                            .setVideoEncoderSelector { mime ->
                                val encoders = EncoderUtil.getSupportedEncoders(mime)
                                // Logs every candidate encoder and returns the list unchanged.
                                println(
                                    "RAW_ENCODER_CANDIDATES=${encoders.joinToString { it.name }}",
                                )
                                encoders
                            }
                            .build(),
                    )
                    .setVideoMimeType(
                        if (outputHdr) MimeTypes.VIDEO_H265 else MimeTypes.VIDEO_H264,
                    )
                    .setVideoFrameProcessorFactory(
                        DefaultVideoFrameProcessor.Factory.Builder()
                            .setGlObjectsProvider(DefaultGlObjectsProvider(eglContext))
                            .build(),
                    )
                    .setAssetLoaderFactory { editedItem, _, listener, _ ->
                        val format = Format.Builder()
                            .setWidth(outputWidth)
                            .setHeight(outputHeight)
                            .setFrameRate(frameRate.toFloat())
                            .setColorInfo(
                                ColorInfo.Builder()
                                    .setColorSpace(if (rawHdr) C.COLOR_SPACE_BT2020 else C.COLOR_SPACE_BT709)
                                    .setColorRange(C.COLOR_RANGE_FULL)
                                    .setColorTransfer(
                                        when {
                                            rawHlg -> C.COLOR_TRANSFER_HLG
                                            pq -> C.COLOR_TRANSFER_ST2084
                                            else -> C.COLOR_TRANSFER_SDR
                                        },
                                    )
                                    .build(),
                            )
                            .build()
                        // The second callback argument is handled as a GL sync object. Zero gets a
                        // glFinish here. The value is stored for the GL thread to wait on and
                        // delete, and the waiting frame's latch is released.
                        val completionListener = OnInputFrameProcessedListener { _, pts ->
                            if (pts == 0L) GLES20.glFinish()
                            processedFence.set(pts)
                            processed.get()?.countDown()
                        }
                        // The loader is published before initialized is counted down, so a woken
                        // queueInputFrame finds it non-null.
                        RawAssetLoader(
                            editedItem,
                            listener,
                            null,
                            format,
                            completionListener,
                        ).also {
                            loader = it
                            initialized.countDown()
                        }
                    }
                    .addListener(
                        object : Transformer.Listener {
                            // Logs the chosen encoder name and releases the caller waiting on
                            // done.
                            override fun onCompleted(
                                composition: Composition,
                                exportResult: ExportResult,
                            ) {
                                println(
                                    "RAW_ENCODER_SELECTED=${exportResult.videoEncoderName}",
                                )
                                done.countDown()
                            }

                            // Keeps only the first error and releases both latches, so the GL
                            // thread and the caller both stop waiting.
                            override fun onError(
                                composition: Composition,
                                exportResult: ExportResult,
                                exportException: ExportException,
                            ) {
                                failure.compareAndSet(null, exportException)
                                initialized.countDown()
                                done.countDown()
                            }
                        },
                    )
                    .build()
                // Tone mapping requires a Composition with the OpenGL HDR-to-SDR mode. Otherwise
                // the single item is exported directly.
                if (toneMapToSdr) {
                    built.start(
                        Composition.Builder(EditedMediaItemSequence.withVideoFrom(listOf(builtItem)))
                            .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                            .build(),
                        output.absolutePath,
                    )
                } else {
                    built.start(builtItem, output.absolutePath)
                }
                transformer = built
            } catch (error: Throwable) {
                failure.compareAndSet(null, error)
                initialized.countDown()
                done.countDown()
            }
        }
        // The first matching branch wins. For example, HLG with a watermark and no tone mapping
        // uses HdrWatermarkExportProgram. PQ with tone mapping uses the linear PQ program without
        // a watermark, because the watermark is added after tone mapping by the effect above.
        val shader = when {
            toneMapToSdr -> if (pq) {
                LinearPqExportProgram(
                    Media3VideoFormatPolicy.PQ_REFERENCE_NITS,
                    rotationDegrees,
                )
            } else {
                LinearHlgExportProgram(rotationDegrees)
            }
            sdrEnhancementHeadroom != null -> SdrToHlgExportProgram(
                rotationDegrees,
                sdrEnhancementHeadroom,
                watermark,
            )
            (pq || hlg) && watermark != null -> HdrWatermarkExportProgram(pq, rotationDegrees, watermark)
            pq -> LinearPqExportProgram(
                Media3VideoFormatPolicy.PQ_REFERENCE_NITS,
                rotationDegrees,
                watermark,
                watermarkWhiteLevel,
            )
            hlg -> LinearHlgExportProgram(rotationDegrees, watermark, watermarkWhiteLevel)
            else -> SdrExportCopyProgram(rotationDegrees, watermark)
        }
        // Holds the conversion program's output for the current frame until the encoder is done
        // with it. The check allows only one outstanding texture.
        var owned: GlTextureInfo? = null
        shader.setOutputListener(
            object : GlShaderProgram.OutputListener {
                override fun onOutputFrameAvailable(
                    outputTexture: GlTextureInfo,
                    presentationTimeUs: Long,
                ) {
                    check(owned == null) { "Export pool slot reused before consumer release" }
                    owned = outputTexture
                }
            },
        )
        // Errors from the conversion program run inline and are rethrown, so they reach the catch
        // in queueInputFrame.
        shader.setErrorListener({ it.run() }) { throw it }
        // The returned program passes every input texture downstream unchanged. Encoding happens
        // alongside, on the conversion program's output.
        return object : GlShaderProgram {
            var upstream: GlShaderProgram.InputListener = object : GlShaderProgram.InputListener {}
            var downstream: GlShaderProgram.OutputListener = object : GlShaderProgram.OutputListener {}
            override fun setInputListener(inputListener: GlShaderProgram.InputListener) {
                upstream = inputListener
                // Reports readiness at once, because each frame is fully handled inside
                // queueInputFrame.
                inputListener.onReadyToAcceptInputFrame()
            }
            override fun setOutputListener(outputListener: GlShaderProgram.OutputListener) { downstream = outputListener }
            /**
             * Errors are not reported to the chain; they are recorded in failure and signalled
             * through done.
             */
            override fun setErrorListener(executor: Executor, errorListener: GlShaderProgram.ErrorListener) {}
            /**
             * Runs on the GL thread and blocks for each encoded frame until the encoder returns
             * the texture. This keeps the single owned slot free for the next frame.
             */
            override fun queueInputFrame(
                glObjectsProvider: GlObjectsProvider,
                inputTexture: GlTextureInfo,
                presentationTimeUs: Long,
            ) {
                try {
                    if (!stopping && !ended) {
                        // Waits up to 10 seconds for the loader. A recorded setup failure is
                        // rethrown right after.
                        check(initialized.await(10, TimeUnit.SECONDS)) {
                            "raw loader initialization timed out"
                        }
                        failure.get()?.let { throw it }
                        val inputLoader = checkNotNull(loader)
                        // A frame for which relativeTimeUs gives null, and which is not past the
                        // end, is forwarded without being encoded.
                        val relativePts = timestampWindow.relativeTimeUs(presentationTimeUs)
                        // The first frame past the window ends encoding; if nothing was queued,
                        // the export fails instead.
                        if (timestampWindow.isPastEnd(presentationTimeUs)) {
                            check(queuedPts.isNotEmpty()) {
                                "No video frames in requested export interval"
                            }
                            ended = true
                            inputLoader.signalEndOfVideoInput()
                        } else if (relativePts != null) {
                            // Timestamps must strictly increase. A repeat of the last value, for
                            // example 33333 after 33333, fails.
                            check(queuedPts.lastOrNull()?.let { relativePts > it } != false) {
                                "Non-increasing source timestamp during export: $presentationTimeUs"
                            }
                            // Input textures must match the declared pre-rotation size.
                            check(inputTexture.width == width && inputTexture.height == height)
                            shader.queueInputFrame(
                                glObjectsProvider,
                                inputTexture,
                                presentationTimeUs,
                            )
                            // The conversion program must emit its output synchronously inside
                            // queueInputFrame, and into a texture other than the input.
                            val submissionTexture = checkNotNull(owned)
                            check(submissionTexture.texId != inputTexture.texId) {
                                "Encoder must receive an owned copy"
                            }
                            // A new latch is installed before queueing, so the completion listener
                            // counts down this frame's latch.
                            val textureProcessed = CountDownLatch(1)
                            processed.set(textureProcessed)
                            // Finish pending GL work before the encoder samples the copied texture.
                            GLES20.glFinish()
                            // The loader may refuse input under backpressure. The texture is
                            // retried every 2 ms for up to 10 seconds, stopping early on failure
                            // or stop.
                            val deadline = SystemClock.elapsedRealtime() + 10_000
                            while (!inputLoader.queueInputTexture(submissionTexture.texId, relativePts)) {
                                failure.get()?.let { throw it }
                                check(!stopping && SystemClock.elapsedRealtime() < deadline) {
                                    "raw input backpressure timed out"
                                }
                                Thread.sleep(2)
                            }
                            // Waits for the encoder to hand the texture back before reusing the
                            // slot.
                            check(textureProcessed.await(10, TimeUnit.SECONDS)) {
                                "texture was not returned"
                            }
                            // Resets the fence to zero for the next frame. A nonzero fence is
                            // awaited and then deleted, even if the wait throws.
                            val fence = processedFence.getAndSet(0)
                            if (fence != 0L) {
                                try {
                                    GlUtil.awaitSyncObject(fence)
                                } finally {
                                    GlUtil.deleteSyncObject(fence)
                                }
                            }
                            // The slot goes back to the conversion program, and the timestamp is
                            // recorded, only after the encoder has released the texture.
                            shader.releaseOutputFrame(submissionTexture)
                            owned = null
                            queuedPts += relativePts
                            submittedFrameCount.incrementAndGet()
                        }
                    }
                } catch (error: Throwable) {
                    stopping = true
                    failure.compareAndSet(null, error)
                    done.countDown()
                }
                downstream.onOutputFrameAvailable(inputTexture, presentationTimeUs)
            }
            /**
             * When downstream releases a frame, the texture goes back upstream and the next frame
             * is requested.
             */
            override fun releaseOutputFrame(outputTexture: GlTextureInfo) {
                upstream.onInputFrameProcessed(outputTexture)
                upstream.onReadyToAcceptInputFrame()
            }
            /**
             * End of the source stream ends encoder input first, then propagates the end
             * downstream.
             */
            override fun signalEndOfCurrentInputStream() {
                signalSourceEnded()
                downstream.onCurrentOutputStreamEnded()
            }
            override fun flush() {
                upstream.onFlush()
                upstream.onReadyToAcceptInputFrame()
            }
            /**
             * Releases only the conversion program; the Transformer is not released here.
             */
            override fun release() { shader.release() }
        }
    }
}
