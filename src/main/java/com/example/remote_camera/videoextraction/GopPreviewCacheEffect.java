/*
 * Routes each decoded video frame either downstream for display or into a bounded set of GPU
 * texture copies, so that reverse preview can re-present a cached frame near a requested target
 * time. Each input is first matched to a renderer output claimed from GopPreviewController. The
 * controller's source generation and target revision then decide whether the frame is dropped,
 * only cached, passed through as a final or forward frame, or replaced by a cached entry.
 * Presented textures are tracked until downstream calls releaseOutputFrame, which unpins cache
 * entries, frees retired ones or hands input textures back upstream. When a
 * TimelineThumbnailFrameTapController is present, claimed frames are drawn into a small square
 * texture and read back through pixel-buffer objects guarded by a GPU fence, which later callbacks
 * poll; no field is guarded by a lock.
 */
package com.example.remote_camera.videoextraction;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.GlObjectsProvider;
import androidx.media3.common.GlTextureInfo;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Media3 effect that presents playback frames and caches decoded GOP samples for preview.
 */
public final class GopPreviewCacheEffect implements GlEffect {
    /**
     * Maximum distance, in microseconds, between a cached entry and the target time for
     * emitCachedTargetIfAvailable to present that entry; for a target of 2,000,000 an entry at
     * 1,970,000 qualifies and one at 1,950,000 does not.
     */
    static final long TARGET_TOLERANCE_US = 35_000;
    static final long SAMPLE_INTERVAL_US = 50_000;
    /**
     * Byte budget for all cache textures, 64 MiB (67,108,864 bytes); updateCacheCapacity subtracts
     * the textures of retired entries from it before computing the live capacity.
     */
    static final long MAX_CACHE_BYTES = 64L * 1024L * 1024L;
    /**
     * Upper bound on cache textures, also used as the initial capacity of the entry list; each
     * retired entry still held downstream takes one slot from this count.
     */
    static final int MAX_CACHE_ENTRIES = 24;
    private static final String DIAGNOSTICS_TAG = "Media3ExtractionPlayer";

    /**
     * Shared by every Program this effect creates; it supplies target snapshots, claims renderer
     * outputs and tracks render intents.
     */
    private final GopPreviewController controller;
    /**
     * May be null, in which case every thumbnail path returns early and no thumbnail GL objects
     * are created.
     */
    private final TimelineThumbnailFrameTapController thumbnailFrameTapController;
    private final boolean diagnosticsEnabled;

    /**
     * Returns per-axis factors that the thumbnail shader multiplies into centered texture
     * coordinates; a zero or negative side throws IllegalArgumentException instead of dividing by
     * zero.
     */
    static float[] centerCropScale(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("thumbnail source dimensions must be positive");
        }
        // Narrow the sampled range along the longer axis so a square target
        // shows the centered crop of the frame.
        float scaleX = width > height ? (float) height / width : 1.0f;
        // For 1920x1080 the result is {0.5625, 1.0}, so x is sampled only over [0.21875, 0.78125];
        // a square source yields {1.0, 1.0} and samples the whole frame.
        float scaleY = height > width ? (float) width / height : 1.0f;
        return new float[] { scaleX, scaleY };
    }

    /**
     * Builds the effect without thumbnail capture and with diagnostics logging off.
     */
    public GopPreviewCacheEffect(GopPreviewController controller) {
        this(controller, null);
    }

    public GopPreviewCacheEffect(
            GopPreviewController controller,
            TimelineThumbnailFrameTapController thumbnailFrameTapController) {
        // Keeps diagnostics logging off; a null tap controller disables thumbnail capture.
        this(controller, thumbnailFrameTapController, false);
    }

    public GopPreviewCacheEffect(
            GopPreviewController controller,
            TimelineThumbnailFrameTapController thumbnailFrameTapController,
            boolean diagnosticsEnabled) {
        this.controller = controller;
        this.thumbnailFrameTapController = thumbnailFrameTapController;
        this.diagnosticsEnabled = diagnosticsEnabled;
    }

    /**
     * Each call creates a new Program with its own cache, thumbnail target and GL programs, while
     * all of them share the same controller and tap controller.
     */
    @Override
    public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr)
            throws VideoFrameProcessingException {
        return new Program(
                controller, thumbnailFrameTapController, useHdr, diagnosticsEnabled);
    }

    /**
     * GL stage that owns the cache textures and thumbnail objects for one pipeline; its GL objects
     * are created lazily from the first queued frame and freed in release.
     */
    private static final class Program implements GlShaderProgram {
        /**
         * Identifies which callback polls the thumbnail fence; the site selects the wait timeout
         * and is printed in diagnostics.
         */
        private static final int POLL_SITE_QUEUE_INPUT = 0;
        private static final int POLL_SITE_DISCARD_INPUT = 1;
        private static final int POLL_SITE_RELEASE_OUTPUT = 2;
        private static final int POLL_SITE_FLUSH = 3;
        /**
         * Size of the square thumbnail target allocated before any request arrives, and the upper
         * bound for every capture dimension.
         */
        private static final int THUMBNAIL_PREWARM_DIMENSION = 192;
        /**
         * Longest wait on the thumbnail fence when discardInput polls it while the controller is
         * sweeping: 8 ms, in nanoseconds.
         */
        private static final long THUMBNAIL_SWEEP_FENCE_WAIT_NS = 8_000_000;
        /**
         * Longest wait on the thumbnail fence when releaseOutputFrame polls it: 40 ms, in
         * nanoseconds; every other poll site waits zero.
         */
        private static final long THUMBNAIL_RELEASE_FENCE_WAIT_NS = 40_000_000;

        private final GopPreviewController controller;
        private final TimelineThumbnailFrameTapController thumbnailFrameTapController;
        private final boolean useHdr;
        private final boolean diagnosticsEnabled;
        /**
         * Live cache slots; the list grows up to cacheCapacity, and after that slots are reused
         * through eviction.
         */
        private final List<Entry> entries;
        /**
         * Entries dropped from the live cache while their texture was still downstream; each is
         * freed when its texture comes back through releaseOutputFrame, or on flush or release.
         */
        private final List<Entry> retiredEntries;
        /**
         * Keyed by object identity, so releaseOutputFrame finds a submission only when downstream
         * hands back the same GlTextureInfo instance that was submitted.
         */
        private final Map<GlTextureInfo, PendingOutput> pendingOutputs;
        private final static int RGBA_BYTES_PER_PIXEL = 4;

        private GlShaderProgram.InputListener inputListener;
        private GlShaderProgram.OutputListener outputListener;
        private GlShaderProgram.ErrorListener errorListener;
        private Executor errorExecutor;
        /**
         * Pass-through program built on the first frame and used for every cache copy.
         */
        private GlProgram copyProgram;
        /**
         * Built on the first thumbnail allocation; it survives reallocation of the target and is
         * deleted only in release.
         */
        private GlProgram thumbnailProgram;
        /**
         * Square render target shared by the requested and opening thumbnail draws; null until
         * ensureThumbnailConfigured allocates it.
         */
        private GlTextureInfo thumbnailTexture;
        private int width;
        private int height;
        /**
         * Number of live entries the current byte and entry budget allows; it stays 0 until
         * ensureConfigured has seen a frame size, which makes cacheFrame a no-op.
         */
        private int cacheCapacity;
        private int thumbnailDimension;
        /**
         * Pixel-buffer object names for the two readbacks; 0 means unallocated, which forces
         * reallocation in ensureThumbnailConfigured.
         */
        private int requestedThumbnailPixelBufferId;
        private int openingThumbnailPixelBufferId;
        /**
         * Target revision last presented; -1 means none, so the first cached target of any
         * revision can be emitted.
         */
        private long emittedTargetRevision;
        /**
         * Content timestamp of the last presented frame, passed to the forward presentation
         * policy; Long.MIN_VALUE means nothing has been presented for this source generation.
         */
        private long lastPresentedSourcePtsUs;
        /**
         * Generation the cache contents belong to; a different generation in a target snapshot
         * retires the whole cache.
         */
        private long sourceGeneration;
        /**
         * At most one thumbnail readback is in flight; new claims are skipped while this is
         * non-null.
         */
        private PendingThumbnailReadback pendingThumbnailReadback;
        /**
         * Set once thumbnail allocation or readback fails, and nothing resets it, so afterwards
         * frames only cancel outstanding requests.
         */
        private boolean thumbnailReadbackUnavailable;
        /**
         * Makes release idempotent and turns releaseOutputFrame into a no-op afterwards.
         */
        private boolean released;

        Program(
                GopPreviewController controller,
                TimelineThumbnailFrameTapController thumbnailFrameTapController,
                boolean useHdr,
                boolean diagnosticsEnabled) {
            this.controller = controller;
            this.thumbnailFrameTapController = thumbnailFrameTapController;
            this.useHdr = useHdr;
            this.diagnosticsEnabled = diagnosticsEnabled;
            entries = new ArrayList<>(MAX_CACHE_ENTRIES);
            retiredEntries = new ArrayList<>();
            pendingOutputs = new IdentityHashMap<>();
            // No-op listeners and an inline executor stand in until the pipeline installs real
            // ones, so early callbacks do nothing rather than hit null fields.
            inputListener = new GlShaderProgram.InputListener() {};
            outputListener = new GlShaderProgram.OutputListener() {};
            errorListener = (e) -> {};
            errorExecutor = Runnable::run;
            // -1 never equals a real texture size, so the first ensureConfigured call always
            // records the dimensions and computes capacity.
            width = -1;
            height = -1;
            emittedTargetRevision = -1;
            lastPresentedSourcePtsUs = Long.MIN_VALUE;
            // Starts from the controller's current generation, so the first frame retires the
            // cache only if the generation changed in between.
            sourceGeneration = controller.getSourceGeneration();
        }

        @Override
        public void setInputListener(GlShaderProgram.InputListener inputListener) {
            this.inputListener = inputListener;
            // Grants room for one input frame; later readiness is signalled only when an input is
            // discarded, a passed-through texture comes back, or the stage is flushed.
            inputListener.onReadyToAcceptInputFrame();
        }

        @Override
        public void setOutputListener(GlShaderProgram.OutputListener outputListener) {
            this.outputListener = outputListener;
        }

        @Override
        public void setErrorListener(
                Executor executor, GlShaderProgram.ErrorListener errorListener) {
            // Errors from queueInputFrame, releaseOutputFrame and flush are delivered through this
            // executor; before it is set they run inline on the calling thread.
            errorExecutor = executor;
            this.errorListener = errorListener;
        }

        /**
         * Decides for each frame whether to drop it, cache it, present it directly, or present a
         * cached entry instead; each branch either returns the input through discardInput or
         * submits it downstream, where it stays until releaseOutputFrame.
         */
        @Override
        public void queueInputFrame(
                GlObjectsProvider glObjectsProvider,
                GlTextureInfo inputTexture,
                long presentationTimeUs) {
            try {
                // Polls a readback started by an earlier frame, without blocking, before this
                // frame can claim a new one.
                completePendingThumbnailReadbackIfReady(POLL_SITE_QUEUE_INPUT);
                GopPreviewController.TargetSnapshot targetSnapshot =
                        controller.getTargetSnapshot();
                // A new source generation invalidates every cached frame and pending output; the
                // emitted revision and last presented time are reset, so presentation starts over
                // for the new source.
                if (sourceGeneration != targetSnapshot.sourceGeneration) {
                    retireEntries();
                    discardPendingOutputs();
                    sourceGeneration = targetSnapshot.sourceGeneration;
                    emittedTargetRevision = -1;
                    lastPresentedSourcePtsUs = Long.MIN_VALUE;
                }
                // A missing claim, or one from another generation, does not belong to this source,
                // so the input is returned at once and any final-frame token it carried is
                // revoked.
                GopPreviewController.RendererOutput rendererOutput =
                        controller.claimRendererOutputForSubmission(presentationTimeUs);
                if (rendererOutput == null
                        || rendererOutput.sourceGeneration != targetSnapshot.sourceGeneration) {
                    if (rendererOutput != null) {
                        controller.revokeFinalOutput(rendererOutput.finalFrameToken);
                    }
                    discardInput(inputTexture);
                    return;
                }
                GopPreviewController.TargetSnapshot outputTargetSnapshot =
                        rendererOutput.targetSnapshot;
                // Creates programs on first use and rebuilds the cache when the input size
                // changes, before any frame is copied.
                ensureConfigured(
                        glObjectsProvider,
                        inputTexture.width,
                        inputTexture.height);
                // The output belongs to an older target revision: cache it,
                // but do not present it.
                if (outputTargetSnapshot.targetRevision != targetSnapshot.targetRevision) {
                    // The token is revoked so this frame is not treated as the final output, and
                    // the copy is tagged with the older snapshot it was decoded for.
                    controller.revokeFinalOutput(rendererOutput.finalFrameToken);
                    cacheFrame(
                            glObjectsProvider,
                            inputTexture,
                            rendererOutput.codedPtsUs,
                            outputTargetSnapshot);
                    discardInput(inputTexture);
                    return;
                }
                // Thumbnail capture runs for every frame of the current revision, including those
                // dropped just below while sweeping.
                captureTimelineThumbnailIfRequested(
                        glObjectsProvider,
                        inputTexture,
                        rendererOutput.codedPtsUs,
                        outputTargetSnapshot);
                // While sweeping, no frame is presented; each one has still been offered to the
                // thumbnail tap above.
                if (controller.isSweeping()) {
                    controller.revokeFinalOutput(rendererOutput.finalFrameToken);
                    discardInput(inputTexture);
                    return;
                }
                // Keeps one frame decoded for target 0 in each generation, which findOpeningEntry
                // later offers as a thumbnail companion.
                cacheOpeningFrameIfNeeded(
                        glObjectsProvider,
                        inputTexture,
                        rendererOutput.codedPtsUs,
                        outputTargetSnapshot);
                // A final-frame token is checked before direction, so the final frame is presented
                // even in reverse.
                GopPreviewController.FinalFrameToken finalFrameToken =
                        controller.currentFinalFrameToken(rendererOutput);
                if (finalFrameToken != null) {
                    passThroughFinalInput(
                            inputTexture,
                            presentationTimeUs,
                            rendererOutput,
                            finalFrameToken,
                            outputTargetSnapshot);
                    return;
                }
                // Direction 0 or above presents the decoded frame directly; only a negative
                // direction falls through to the cache.
                if (outputTargetSnapshot.direction >= 0) {
                    passThroughForwardInput(
                            inputTexture,
                            presentationTimeUs,
                            rendererOutput,
                            outputTargetSnapshot);
                    return;
                }
                // Reverse path: the cached frame nearest the target is shown, and this frame is
                // only stored, never presented itself.
                emitCachedTargetIfAvailable(outputTargetSnapshot);
                // A frame within 25,000 µs of an existing entry is not stored again; with an entry
                // at 1,000,000, a frame at 1,020,000 is skipped and one at 1,040,000 is cached.
                if (findNearestEntry(
                        rendererOutput.codedPtsUs, 25_000) == null) {
                    cacheFrame(
                            glObjectsProvider,
                            inputTexture,
                            rendererOutput.codedPtsUs,
                            outputTargetSnapshot);
                }
                discardInput(inputTexture);
            } catch (Exception e) {
                // Any exception is wrapped in VideoFrameProcessingException and reported through
                // the error executor instead of being thrown to the caller.
                errorExecutor.execute(
                        () -> errorListener.onError(VideoFrameProcessingException.from(e)));
            }
        }

        /**
         * Presents a forward frame only when GopPreviewCachePolicy.shouldPresentForward accepts
         * its timestamp against the last presented one; a rejected frame goes back upstream with
         * no output.
         */
        private void passThroughForwardInput(
                GlTextureInfo inputTexture,
                long presentationTimeUs,
                GopPreviewController.RendererOutput rendererOutput,
                GopPreviewController.TargetSnapshot targetSnapshot) {
            if (!GopPreviewCachePolicy.shouldPresentForward(
                    rendererOutput.codedPtsUs, lastPresentedSourcePtsUs)) {
                discardInput(inputTexture);
                return;
            }
            // Recorded before submission, so a later reverse frame with the same revision does not
            // also emit a cached entry.
            emittedTargetRevision = targetSnapshot.targetRevision;
            lastPresentedSourcePtsUs = rendererOutput.codedPtsUs;
            submitOutput(
                    inputTexture,
                    rendererOutput.codedPtsUs,
                    presentationTimeUs,
                    rendererOutput,
                    targetSnapshot);
        }

        /**
         * Skips the forward policy check, so the final frame is submitted even when its timestamp
         * is not after the last presented one.
         */
        private void passThroughFinalInput(
                GlTextureInfo inputTexture,
                long presentationTimeUs,
                GopPreviewController.RendererOutput rendererOutput,
                GopPreviewController.FinalFrameToken finalFrameToken,
                GopPreviewController.TargetSnapshot targetSnapshot) {
            // The final frame is presented with the token's source timestamp.
            emittedTargetRevision = targetSnapshot.targetRevision;
            lastPresentedSourcePtsUs = finalFrameToken.codedPtsUs;
            submitOutput(
                    inputTexture,
                    finalFrameToken.codedPtsUs,
                    presentationTimeUs,
                    rendererOutput,
                    targetSnapshot);
        }

        /**
         * Emits at most one cached entry per target revision: it returns when this revision was
         * already emitted, when no entry lies within TARGET_TOLERANCE_US of the target, or when
         * the nearest entry is already downstream.
         */
        private void emitCachedTargetIfAvailable(
                GopPreviewController.TargetSnapshot targetSnapshot) {
            if (targetSnapshot.targetRevision == emittedTargetRevision) {
                return;
            }
            Entry target =
                    findNearestEntry(targetSnapshot.targetUs, TARGET_TOLERANCE_US);
            if (target == null || target.inUse) {
                return;
            }
            emit(target, targetSnapshot);
        }

        /**
         * Pins the entry, so eviction and emission leave its texture alone until
         * releaseOutputFrame clears inUse.
         */
        private void emit(
                Entry entry,
                GopPreviewController.TargetSnapshot targetSnapshot) {
            if (entry == null || entry.inUse) {
                return;
            }
            entry.inUse = true;
            emittedTargetRevision = targetSnapshot.targetRevision;
            lastPresentedSourcePtsUs = entry.presentationTimeUs;
            // Negative targets are clamped, so a target of -5,000 displays at 0 while the content
            // timestamp stays the entry's own.
            long displayTimeUs = Math.max(0, targetSnapshot.targetUs);
            // Passing null as the renderer output makes submitOutput register a target-driven
            // submission instead of a renderer one.
            submitOutput(
                    entry.texture,
                    entry.presentationTimeUs,
                    displayTimeUs,
                    null,
                    targetSnapshot);
        }

        /**
         * Registers a render intent, records it against the texture, then announces the frame; the
         * record exists before onOutputFrameAvailable, so a release arriving from inside that call
         * can be matched.
         */
        private void submitOutput(
                GlTextureInfo texture,
                long contentPtsUs,
                long displayPresentationTimeUs,
                GopPreviewController.RendererOutput rendererOutput,
                GopPreviewController.TargetSnapshot targetSnapshot) {
            // The token is taken before the intent is registered and is handed to
            // markPresentedOutput below.
            GopPreviewController.FinalFrameToken finalFrameToken =
                    controller.currentFinalFrameToken(rendererOutput);
            GopPreviewController.RenderIntent renderIntent = rendererOutput == null
                    ? controller.registerTargetOutputSubmission(
                            displayPresentationTimeUs, targetSnapshot)
                    : controller.registerRendererOutputSubmission(
                            displayPresentationTimeUs, rendererOutput);
            PendingOutput previous = pendingOutputs.put(
                    texture,
                    new PendingOutput(renderIntent, contentPtsUs));
            // A texture still awaiting release must not be submitted again; the new intent is
            // consumed and the earlier record restored, so the later release still resolves the
            // original submission.
            if (previous != null) {
                controller.consumeRenderIntent(renderIntent);
                pendingOutputs.put(texture, previous);
                throw new IllegalStateException("output texture was submitted twice");
            }
            controller.markPresentedOutput(
                    contentPtsUs,
                    displayPresentationTimeUs,
                    finalFrameToken,
                    targetSnapshot);
            outputListener.onOutputFrameAvailable(texture, displayPresentationTimeUs);
        }

        /**
         * Caches the frame only for a snapshot with target 0, and only while this generation has
         * no opening entry yet, so repeated frames at target 0 do not fill the cache.
         */
        private void cacheOpeningFrameIfNeeded(
                GlObjectsProvider glObjectsProvider,
                GlTextureInfo inputTexture,
                long presentationTimeUs,
                GopPreviewController.TargetSnapshot targetSnapshot) throws Exception {
            if (targetSnapshot.targetUs != 0 || hasOpeningEntry(targetSnapshot.sourceGeneration)) {
                return;
            }
            cacheFrame(
                    glObjectsProvider,
                    inputTexture,
                    presentationTimeUs,
                    targetSnapshot);
        }

        private void captureTimelineThumbnailIfRequested(
                GlObjectsProvider glObjectsProvider,
                GlTextureInfo inputTexture,
                long presentationTimeUs,
                GopPreviewController.TargetSnapshot targetSnapshot) {
            // Once readback is unavailable, every frame cancels all outstanding requests, so none
            // stays open.
            if (thumbnailFrameTapController == null || thumbnailReadbackUnavailable) {
                if (thumbnailFrameTapController != null) {
                    thumbnailFrameTapController.cancelAll(
                            "asynchronous timeline thumbnail readback is unavailable");
                }
                return;
            }
            // Only one readback may be in flight, because both readbacks reuse the same texture
            // and pixel-buffer objects.
            if (pendingThumbnailReadback != null) {
                return;
            }
            TimelineThumbnailFrameTapController.CaptureRequest request =
                    thumbnailFrameTapController.claimFrame(
                            targetSnapshot.sourceGeneration,
                            targetSnapshot.targetRevision,
                            targetSnapshot.targetUs,
                            presentationTimeUs);
            if (request == null) {
                return;
            }
            if (diagnosticsEnabled && !controller.isSweeping()) {
                Log.d(
                        DIAGNOSTICS_TAG,
                        "timeline thumbnail claimed targetUs="
                                + targetSnapshot.targetUs
                                + " revision=" + targetSnapshot.targetRevision
                                + " ptsUs=" + presentationTimeUs
                                + " ms=" + SystemClock.elapsedRealtime());
            }
            // 0 marks that no fence exists yet, which deleteFenceQuietly ignores if a later step
            // fails.
            long fenceSyncId = 0;
            try {
                // The capture size is the request's limit capped at 192: a request allowing 512
                // gets 192, and one allowing 96 gets 96, which reallocates the target at 96.
                int dimension = Math.min(
                        request.getMaxDimension(),
                        THUMBNAIL_PREWARM_DIMENSION);
                ensureThumbnailConfigured(glObjectsProvider, dimension);
                // Looks for a cached opening frame to read back in the same pass as the requested
                // one.
                Entry openingEntry = findOpeningEntry(
                        targetSnapshot.sourceGeneration,
                        presentationTimeUs,
                        request);
                // Frame metadata is copied now, so the completed capture reports the values seen
                // at claim time even if the opening entry is reused before the fence signals.
                PendingThumbnailReadback pending = new PendingThumbnailReadback(
                        request,
                        dimension,
                        new PendingThumbnailFrame(
                                presentationTimeUs,
                                targetSnapshot.sourceGeneration,
                                targetSnapshot.targetRevision,
                                targetSnapshot.targetUs),
                        openingEntry == null ? null : new PendingThumbnailFrame(
                                openingEntry.presentationTimeUs,
                                openingEntry.sourceGeneration,
                                openingEntry.targetRevision,
                                openingEntry.targetUs));
                // Published before rendering, so that after a failure below
                // releaseThumbnailTarget, reached through disableThumbnailReadback, clears it.
                pendingThumbnailReadback = pending;
                renderAndScheduleThumbnailReadback(
                        inputTexture,
                        requestedThumbnailPixelBufferId);
                // The opening draw reuses the same target texture; GL runs commands in order, so
                // the first scheduled read sees the requested frame before this draw overwrites
                // it.
                if (openingEntry != null) {
                    renderAndScheduleThumbnailReadback(
                            openingEntry.texture,
                            openingThumbnailPixelBufferId);
                }
                // A single fence placed after both draws and reads signals only once both
                // pixel-buffer copies are complete.
                fenceSyncId = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                GlUtil.checkGlError();
                if (fenceSyncId == 0) {
                    throw new IllegalStateException("could not create timeline thumbnail GPU fence");
                }
                // Flush the queued render and readback commands without blocking.
                GLES20.glFlush();
                GlUtil.checkGlError();
                // Set last: while the fence is 0, completePendingThumbnailReadbackIfReady does not
                // poll, so polling starts only after the whole sequence has been issued.
                pending.fenceSync = fenceSyncId;
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError is wrapped in an IllegalStateException, so the request
                // receives an exception and readback is disabled as for any other failure.
                deleteFenceQuietly(fenceSyncId);
                disableThumbnailReadback(
                        request,
                        new IllegalStateException("timeline thumbnail GPU memory is unavailable", e));
            } catch (Exception e) {
                deleteFenceQuietly(fenceSyncId);
                disableThumbnailReadback(request, e);
            }
        }

        /**
         * Draws the source into the thumbnail target with the center-crop shader, then schedules
         * an asynchronous read of that target into the given PBO; the caller must fence before
         * mapping the PBO.
         */
        private void renderAndScheduleThumbnailReadback(
                GlTextureInfo inputTexture,
                int pixelBufferId) throws Exception {
            GlTextureInfo texture = thumbnailTexture;
            // releaseThumbnailTarget clears all three together, so any missing one means the
            // target cannot be used.
            if (texture == null || pixelBufferId == 0 || thumbnailProgram == null) {
                throw new IllegalStateException("timeline thumbnail target is unavailable");
            }
            // The shader samples the centered square crop of the source.
            float[] cropScale = centerCropScale(inputTexture.width, inputTexture.height);
            GlUtil.focusFramebufferUsingCurrentContext(
                    texture.fboId, texture.width, texture.height);
            GlUtil.clearFocusedBuffers();
            thumbnailProgram.use();
            thumbnailProgram.setSamplerTexIdUniform(
                    "uTexSampler",
                    inputTexture.texId,
                    0);
            thumbnailProgram.setFloatsUniform("uCropScale", cropScale);
            // Only the HDR shader uses this scale; the SDR ending never reads it.
            if (useHdr) {
                thumbnailProgram.setFloatUniform(
                        "uHdrReferenceScale",
                        4.9261084f);
            }
            thumbnailProgram.bindAttributesAndUniforms();
            // The four vertices of the normalized coordinate bounds form a triangle strip that
            // covers the whole target.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, /* count= */ 4);
            GlUtil.checkGlError();
            // Asynchronous copy of the rendered thumbnail into the pixel-buffer object.
            GlUtil.schedulePixelBufferRead(
                    texture.fboId, texture.width, texture.height, pixelBufferId);
        }

        /**
         * Completes the in-flight readback once its fence has signalled and hands the pixels to
         * the tap controller; only the release-output site, and the discard site during sweeping,
         * wait at all.
         */
        private void completePendingThumbnailReadbackIfReady(int pollSite) {
            PendingThumbnailReadback pending = pendingThumbnailReadback;
            if (pending == null || thumbnailFrameTapController == null) {
                return;
            }
            try {
                // A fence of 0 means capture setup has not finished, so there is nothing to poll
                // yet.
                if (pending.fenceSync == 0) {
                    return;
                }
                long timeoutNs = 0;
                if (pollSite == POLL_SITE_RELEASE_OUTPUT) {
                    timeoutNs = THUMBNAIL_RELEASE_FENCE_WAIT_NS;
                } else if (pollSite == POLL_SITE_DISCARD_INPUT && controller.isSweeping()) {
                    timeoutNs = THUMBNAIL_SWEEP_FENCE_WAIT_NS;
                }
                // With a zero timeout the call only polls and requests no flush; a positive wait
                // sets the flush bit, so the fence's commands are submitted while the call waits.
                int waitResult = GLES30.glClientWaitSync(
                        pending.fenceSync,
                        timeoutNs <= 0 ? 0 : GLES30.GL_SYNC_FLUSH_COMMANDS_BIT,
                        timeoutNs);
                GlUtil.checkGlError();
                if (diagnosticsEnabled && !controller.isSweeping()) {
                    Log.d(
                            DIAGNOSTICS_TAG,
                            "timeline thumbnail fence poll site="
                                    + pollSiteName(pollSite)
                                    + " result="
                                    + (waitResult == GLES30.GL_TIMEOUT_EXPIRED
                                            ? "TIMEOUT" : "SIGNALED")
                                    + " ptsUs="
                                    + pending.requestedFrame.presentationTimeUs
                                    + " ms=" + SystemClock.elapsedRealtime());
                }
                // Timed out: the readback stays pending and a later poll site tries again.
                if (waitResult == GLES30.GL_TIMEOUT_EXPIRED) {
                    return;
                }
                // Any other status, such as GL_WAIT_FAILED, is thrown and handled as a failure
                // that disables readback.
                if (waitResult != GLES30.GL_ALREADY_SIGNALED
                        && waitResult != GLES30.GL_CONDITION_SATISFIED) {
                    throw new IllegalStateException(
                            "timeline thumbnail GPU fence returned status=" + waitResult);
                }
                if (!thumbnailFrameTapController.owns(pending.request)) {
                    // The request is no longer owned: drop the signaled readback.
                    pendingThumbnailReadback = null;
                    deleteFenceQuietly(pending.fenceSync);
                    return;
                }
                readAndCompletePendingThumbnailReadback(pending);
            } catch (OutOfMemoryError e) {
                failPendingThumbnailReadback(
                        pending,
                        new IllegalStateException("timeline thumbnail GPU memory is unavailable", e));
            } catch (Exception e) {
                failPendingThumbnailReadback(pending, e);
            }
        }

        /**
         * At the end of the input stream, completes the in-flight readback without waiting on its
         * fence; if the tap controller no longer owns the request, the readback is dropped once GL
         * work has finished.
         */
        private void drainPendingThumbnailReadback() {
            PendingThumbnailReadback pending = pendingThumbnailReadback;
            if (pending == null || thumbnailFrameTapController == null) {
                return;
            }
            if (!thumbnailFrameTapController.owns(pending.request)) {
                // Finish the submitted GL work before discarding the readback so
                // the PBOs can be reused safely.
                GLES20.glFinish();
                try {
                    GlUtil.checkGlError();
                } catch (Exception e) {
                    failPendingThumbnailReadback(pending, e);
                    return;
                }
                pendingThumbnailReadback = null;
                deleteFenceQuietly(pending.fenceSync);
                return;
            }
            // A zero fence means setup never finished, so the readback is left in place.
            if (pending.fenceSync == 0) {
                return;
            }
            try {
                readAndCompletePendingThumbnailReadback(pending);
            } catch (OutOfMemoryError e) {
                failPendingThumbnailReadback(
                        pending,
                        new IllegalStateException("timeline thumbnail GPU memory is unavailable", e));
            } catch (Exception e) {
                failPendingThumbnailReadback(pending, e);
            }
        }

        /**
         * Both PBOs are copied before any state is cleared, so if a copy fails the readback is
         * still set and the caller's failure path clears it and deletes its fence.
         */
        private void readAndCompletePendingThumbnailReadback(
                PendingThumbnailReadback pending) throws Exception {
            // For the 192-pixel target each copy is 192 * 192 * 4 = 147,456 bytes.
            byte[] requestedPixels = copyPixelBuffer(
                    requestedThumbnailPixelBufferId, pending.byteCount());
            byte[] openingPixels = pending.openingFrame == null
                    ? null
                    : copyPixelBuffer(openingThumbnailPixelBufferId, pending.byteCount());
            pendingThumbnailReadback = null;
            deleteFenceQuietly(pending.fenceSync);
            TimelineThumbnailFrameTapController.CapturedFrame requestedFrame =
                    pending.requestedFrame.toCapturedFrame(
                            requestedPixels, pending.dimension);
            TimelineThumbnailFrameTapController.CapturedFrame openingFrame =
                    pending.openingFrame == null
                            ? null
                            : pending.openingFrame.toCapturedFrame(
                                    openingPixels, pending.dimension);
            // The returned flag is only logged; a rejected capture changes no state here.
            boolean completed = thumbnailFrameTapController.completeCapture(
                    pending.request,
                    new TimelineThumbnailFrameTapController.CaptureResult(
                            requestedFrame,
                            openingFrame));
            if (diagnosticsEnabled && !controller.isSweeping()) {
                Log.d(
                        DIAGNOSTICS_TAG,
                        "timeline thumbnail readback completed ptsUs="
                                + pending.requestedFrame.presentationTimeUs
                                + " accepted=" + completed
                                + " opening="
                                + (openingFrame == null
                                        ? "none" : openingFrame.getPresentationTimeUs())
                                + " ms=" + SystemClock.elapsedRealtime());
            }
        }

        /**
         * Maps a poll-site constant to its name for diagnostics; unknown values print UNKNOWN.
         */
        private static String pollSiteName(int pollSite) {
            switch (pollSite) {
                case POLL_SITE_QUEUE_INPUT:
                    return "QUEUE_INPUT";
                case POLL_SITE_DISCARD_INPUT:
                    return "DISCARD_INPUT";
                case POLL_SITE_RELEASE_OUTPUT:
                    return "RELEASE_OUTPUT";
                case POLL_SITE_FLUSH:
                    return "FLUSH";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Maps the PBO, copies exactly byteCount bytes into a new array, and unmaps in every case,
         * even when the copy throws.
         */
        private byte[] copyPixelBuffer(int pixelBufferId, int byteCount) throws Exception {
            ByteBuffer mapped = GlUtil.mapPixelBufferObject(pixelBufferId, byteCount);
            if (mapped == null) {
                throw new IllegalStateException("timeline thumbnail PBO could not be mapped");
            }
            try {
                // Calling position through Buffer binds the Buffer.position(int) signature instead
                // of a covariant ByteBuffer override that some runtimes lack.
                byte[] pixels = new byte[byteCount];
                ((Buffer) mapped).position(0);
                mapped.get(pixels);
                return pixels;
            } finally {
                GlUtil.unmapPixelBufferObject(pixelBufferId);
            }
        }

        /**
         * Clears the field only if it still holds this readback, deletes its fence, and disables
         * readback for the rest of this program's life.
         */
        private void failPendingThumbnailReadback(PendingThumbnailReadback pending, Throwable e) {
            if (diagnosticsEnabled) {
                Log.d(
                        DIAGNOSTICS_TAG,
                        "timeline thumbnail readback failed ptsUs="
                                + pending.requestedFrame.presentationTimeUs
                                + " reason=" + e.getMessage()
                                + " ms=" + SystemClock.elapsedRealtime());
            }
            if (pendingThumbnailReadback == pending) {
                pendingThumbnailReadback = null;
            }
            deleteFenceQuietly(pending.fenceSync);
            disableThumbnailReadback(pending.request, e);
        }

        /**
         * Marks readback unavailable, fails the request on the tap controller, and frees the
         * thumbnail target; a cleanup failure is attached to e as a suppressed exception.
         */
        private void disableThumbnailReadback(
                TimelineThumbnailFrameTapController.CaptureRequest request,
                Throwable e) {
            thumbnailReadbackUnavailable = true;
            if (thumbnailFrameTapController != null) {
                thumbnailFrameTapController.failCapture(request, e);
            }
            try {
                releaseThumbnailTarget();
            } catch (Exception cleanupException) {
                e.addSuppressed(cleanupException);
            }
        }

        /**
         * A zero name means no fence, so nothing is deleted; GL errors raised by the deletion are
         * swallowed.
         */
        private void deleteFenceQuietly(long fenceSyncId) {
            if (fenceSyncId == 0) {
                return;
            }
            try {
                GLES30.glDeleteSync(fenceSyncId);
                GlUtil.checkGlError();
            } catch (Exception ignored) {
                // Releasing a pending fence must not mask the capture result that
                // is already being propagated.
            }
        }

        /**
         * Builds the thumbnail program once, then reallocates the square texture and both PBOs
         * whenever the dimension differs or any of them is missing; on failure the partly created
         * texture and requested PBO are deleted and the error is rethrown unchanged.
         */
        private void ensureThumbnailConfigured(
                GlObjectsProvider glObjectsProvider,
                int dimension) throws Exception {
            if (thumbnailProgram == null) {
                thumbnailProgram =
                        new GlProgram(
                                        VERTEX_SHADER,
                                        buildThumbnailFragmentShader(useHdr));
                thumbnailProgram.setBufferAttribute(
                                        "aFramePosition",
                                        GlUtil.getNormalizedCoordinateBounds(),
                                        GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
            }
            boolean needsAllocation =
                    thumbnailTexture == null
                            || thumbnailDimension != dimension
                            || requestedThumbnailPixelBufferId == 0
                            || openingThumbnailPixelBufferId == 0;
            if (!needsAllocation) {
                return;
            }

            // Releasing first also drops any pending readback and waits on GL, so nothing still
            // reads from the old PBOs when they are deleted.
            releaseThumbnailTarget();
            int textureId = GlUtil.createTexture(dimension, dimension, /* useHighPrecisionColorComponents= */ false);
            GlTextureInfo texture = null;
            int requested = 0;
            int opening = 0;
            try {
                texture = glObjectsProvider.createBuffersForTexture(
                        textureId, dimension, dimension);
                // multiplyExact throws ArithmeticException instead of wrapping; 192 * 192 * 4
                // gives 147,456 bytes per PBO.
                int byteCount = Math.multiplyExact(
                        Math.multiplyExact(dimension, dimension), RGBA_BYTES_PER_PIXEL);
                requested = GlUtil.createPixelBufferObject(byteCount);
                opening = GlUtil.createPixelBufferObject(byteCount);
            } catch (Throwable e) {
                try {
                    if (texture != null) {
                        texture.release();
                    } else {
                        GlUtil.deleteTexture(textureId);
                    }
                } catch (Exception suppressed) {
                    e.addSuppressed(suppressed);
                }
                if (requested != 0) {
                    try {
                        GlUtil.deleteBuffer(requested);
                    } catch (Exception suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                // The opening PBO is only assigned once its allocation succeeded.
                if (e instanceof Exception) {
                    throw (Exception) e;
                }
                throw (Error) e;
            }
            // The fields are assigned only after every allocation has succeeded; after a failure
            // they stay as releaseThumbnailTarget cleared them.
            thumbnailTexture = texture;
            requestedThumbnailPixelBufferId = requested;
            openingThumbnailPixelBufferId = opening;
            thumbnailDimension = dimension;
        }

        /**
         * Clears every thumbnail field before deleting anything, so a failure partway leaves no
         * stale names; each delete is attempted, and the first error is rethrown with later ones
         * suppressed.
         */
        private void releaseThumbnailTarget() throws Exception {
            GlTextureInfo texture = thumbnailTexture;
            int requested = requestedThumbnailPixelBufferId;
            int opening = openingThumbnailPixelBufferId;
            PendingThumbnailReadback pending = pendingThumbnailReadback;
            thumbnailTexture = null;
            requestedThumbnailPixelBufferId = 0;
            openingThumbnailPixelBufferId = 0;
            pendingThumbnailReadback = null;
            thumbnailDimension = 0;
            Exception cleanupException = null;
            // glFinish lets any scheduled pixel-buffer read complete before its buffer is deleted.
            if ((requested != 0 || opening != 0)) {
                try {
                    GLES20.glFinish();
                    GlUtil.checkGlError();
                } catch (Exception e) {
                    cleanupException = e;
                }
            }
            try {
                // The pending readback is dropped here without notifying the tap controller; only
                // its fence is deleted.
                if (pending != null && pending.fenceSync != 0) {
                    GLES30.glDeleteSync(pending.fenceSync);
                    GlUtil.checkGlError();
                }
            } catch (Exception e) {
                cleanupException = appendReleaseFailure(cleanupException, e);
            }
            if (texture != null) {
                try {
                    texture.release();
                } catch (Exception e) {
                    cleanupException = appendReleaseFailure(cleanupException, e);
                }
            }
            if (requested != 0) {
                try {
                    GlUtil.deleteBuffer(requested);
                } catch (Exception e) {
                    cleanupException = appendReleaseFailure(cleanupException, e);
                }
            }
            if (opening != 0) {
                try {
                    GlUtil.deleteBuffer(opening);
                } catch (Exception e) {
                    cleanupException = appendReleaseFailure(cleanupException, e);
                }
            }
            if (cleanupException != null) {
                throw cleanupException;
            }
        }

        /**
         * An opening entry is one cached for target 0 with a non-negative timestamp; new slots
         * start at Long.MIN_VALUE with target -1, so they never match.
         */
        private boolean hasOpeningEntry(long sourceGeneration) {
            for (Entry entry : entries) {
                if (entry.sourceGeneration == sourceGeneration
                        && entry.targetUs == 0
                        && entry.presentationTimeUs >= 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Picks the earliest opening entry that is not in use, comes from this generation, lies at
         * least 100,000 µs from the requested frame and is accepted by the request; with entries
         * at 0, 40,000 and 500,000 and a request at 60,000, only 500,000 can qualify.
         */
        private Entry findOpeningEntry(
                long sourceGeneration,
                long requestedPresentationTimeUs,
                TimelineThumbnailFrameTapController.CaptureRequest request) {
            Entry selected = null;
            for (Entry entry : entries) {
                if (entry.inUse
                        || entry.sourceGeneration != sourceGeneration
                        || entry.targetUs != 0
                        || entry.presentationTimeUs < 0
                        || absoluteDistance(
                                entry.presentationTimeUs,
                                requestedPresentationTimeUs)
                                < 100_000) {
                    continue;
                }
                if (!request.acceptsOpeningCompanion(entry.presentationTimeUs)) {
                    continue;
                }
                if (selected == null || entry.presentationTimeUs < selected.presentationTimeUs) {
                    selected = entry;
                }
            }
            return selected;
        }

        /**
         * Polls the thumbnail fence, waiting up to 8 ms while sweeping, then hands the texture
         * back upstream and asks for the next frame.
         */
        private void discardInput(GlTextureInfo inputTexture) {
            completePendingThumbnailReadbackIfReady(POLL_SITE_DISCARD_INPUT);
            inputListener.onInputFrameProcessed(inputTexture);
            inputListener.onReadyToAcceptInputFrame();
        }
 
        /**
         * Copies the input into a cache slot tagged with the snapshot's generation, revision and
         * target; returns null when the budget allows no entries.
         */
        private Entry cacheFrame(
                GlObjectsProvider glObjectsProvider,
                GlTextureInfo inputTexture,
                long presentationTimeUs,
                GopPreviewController.TargetSnapshot targetSnapshot) throws Exception {
            if (cacheCapacity <= 0) {
                return null;
            }
            Entry entry;
            // Below capacity, a new texture of the current frame size is allocated, so all live
            // entries share that size.
            if (entries.size() < cacheCapacity) {
                int textureId = GlUtil.createTexture(width, height, useHdr);
                entry = new Entry(glObjectsProvider.createBuffersForTexture(
                        textureId, width, height));
                entries.add(entry);
            } else {
                // When the cache is full, the slot that farthestReusable chooses relative to the
                // target is overwritten.
                entry = chooseEvictionEntry(targetSnapshot.targetUs);
                if (entry == null) {
                    // Nothing could be evicted: the frame is not stored, and the nearest existing
                    // entry at any distance is returned instead.
                    return findNearestEntry(presentationTimeUs, Long.MAX_VALUE);
                }
            }
            copyFrame(inputTexture.texId, entry.texture);
            entry.presentationTimeUs = presentationTimeUs;
            entry.sourceGeneration = targetSnapshot.sourceGeneration;
            entry.targetRevision = targetSnapshot.targetRevision;
            entry.targetUs = targetSnapshot.targetUs;
            return entry;
        }

        /**
         * Collects every entry's timestamp plus those of pinned entries and lets
         * GopPreviewCachePolicy.farthestReusable pick one relative to targetUs; the chosen time is
         * mapped back to the first entry that holds it.
         */
        private Entry chooseEvictionEntry(long targetUs) {
            List<Long> presentationTimes = new ArrayList<>(entries.size());
            List<Long> pinnedPresentationTimes = new ArrayList<>();
            for (Entry entry : entries) {
                presentationTimes.add(entry.presentationTimeUs);
                if (entry.inUse) {
                    pinnedPresentationTimes.add(entry.presentationTimeUs);
                }
            }
            Long selected = GopPreviewCachePolicy.farthestReusable(
                    targetUs, presentationTimes, pinnedPresentationTimes);
            if (selected == null) {
                return null;
            }
            for (Entry entry : entries) {
                if (entry.presentationTimeUs == selected) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Returns the entry whose timestamp GopPreviewCachePolicy.nearestWithin chooses within
         * maxDistanceUs, or null for an empty cache; pinned entries are included, so callers check
         * inUse themselves.
         */
        private Entry findNearestEntry(long requestedPresentationTimeUs, long maxDistanceUs) {
            if (entries.isEmpty()) {
                return null;
            }
            List<Long> presentationTimes = new ArrayList<>(entries.size());
            for (Entry entry : entries) {
                presentationTimes.add(entry.presentationTimeUs);
            }
            Long selected = GopPreviewCachePolicy.nearestWithin(
                    requestedPresentationTimeUs,
                    presentationTimes,
                    maxDistanceUs);
            if (selected == null) {
                return null;
            }
            for (Entry entry : entries) {
                if (entry.presentationTimeUs == selected) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Builds the copy program once, prepares the thumbnail target, and rebuilds the cache when
         * the input size changes.
         */
        private void ensureConfigured(
                GlObjectsProvider glObjectsProvider, int textureWidth, int textureHeight)
                throws Exception {
            if (copyProgram == null) {
                copyProgram = new GlProgram(VERTEX_SHADER, FRAGMENT_SHADER);
                copyProgram.setBufferAttribute(
                                        "aFramePosition",
                                        GlUtil.getNormalizedCoordinateBounds(),
                                        GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
            }
            // The 192-pixel target is allocated on the first frame, and again after a failed
            // capture freed it, unless readback has been marked unavailable.
            if (thumbnailFrameTapController != null
                    && !thumbnailReadbackUnavailable
                    && thumbnailTexture == null) {
                try {
                    ensureThumbnailConfigured(
                            glObjectsProvider,
                            THUMBNAIL_PREWARM_DIMENSION);
                } catch (OutOfMemoryError | Exception e) {
                    // Thumbnail readback is optional; its failure must not stop
                    // preview playback.
                    thumbnailReadbackUnavailable = true;
                    thumbnailFrameTapController.cancelAll(
                            "asynchronous timeline thumbnail readback is unavailable");
                    try {
                        releaseThumbnailTarget();
                    } catch (Exception ignored) {
                        // Best-effort cleanup of the optional thumbnail target.
                    }
                }
            }
            if (width == textureWidth && height == textureHeight) {
                return;
            }
            // Entries of the old size are retired before the new size is recorded;
            // updateCacheCapacity then sizes the cache for the new frame.
            retireEntries();
            width = textureWidth;
            height = textureHeight;
            updateCacheCapacity();
        }

        /**
         * Draws the source texture over the whole destination framebuffer with the pass-through
         * shader; cache textures match the input size, so each pixel takes one texel.
         */
        private void copyFrame(int sourceTexture, GlTextureInfo destination) throws Exception {
            GlUtil.focusFramebufferUsingCurrentContext(
                    destination.fboId, destination.width, destination.height);
            GlUtil.clearFocusedBuffers();
            copyProgram.use();
            copyProgram.setSamplerTexIdUniform(
                    "uTexSampler", sourceTexture, 0);
            copyProgram.bindAttributesAndUniforms();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, /* count= */ 4);
            GlUtil.checkGlError();
        }

        /**
         * Downstream calls this for each texture it received through onOutputFrameAvailable; the
         * texture is matched first to a pending render intent, then to a live entry, then a
         * retired entry, and otherwise treated as a passed-through input.
         */
        @Override
        public void releaseOutputFrame(GlTextureInfo outputTexture) {
            if (released) {
                return;
            }
            // The longest fence wait, 40 ms, happens here.
            completePendingThumbnailReadbackIfReady(POLL_SITE_RELEASE_OUTPUT);
            PendingOutput pendingOutput = pendingOutputs.remove(outputTexture);
            // markOutputConsumed runs only when consumeRenderIntent reports true for this intent.
            if (pendingOutput != null
                    && controller.consumeRenderIntent(pendingOutput.renderIntent)) {
                controller.markOutputConsumed(
                        pendingOutput.renderIntent,
                        pendingOutput.contentPtsUs);
            }
            // A live cache entry is only unpinned; its texture stays in the cache.
            for (Entry entry : entries) {
                if (entry.texture.texId == outputTexture.texId) {
                    entry.inUse = false;
                    return;
                }
            }
            for (int i = 0; i < retiredEntries.size(); i++) {
                Entry entry = retiredEntries.get(i);
                if (entry.texture.texId == outputTexture.texId) {
                    retiredEntries.remove(i);
                    try {
                        entry.texture.release();
                        // Freeing a retired texture returns its bytes and its slot to the budget,
                        // so capacity is recomputed.
                        updateCacheCapacity();
                    } catch (Exception e) {
                        errorExecutor.execute(
                                () ->
                                        errorListener.onError(
                                                VideoFrameProcessingException.from(e)));
                    }
                    return;
                }
            }
            // Not a cache texture, so it must be an input passed through by submitOutput;
            // returning it upstream also makes room for the next input.
            inputListener.onInputFrameProcessed(outputTexture);
            inputListener.onReadyToAcceptInputFrame();
        }

        @Override
        public void signalEndOfCurrentInputStream() {
            // Finishes or drops the in-flight readback before the end of stream is forwarded.
            drainPendingThumbnailReadback();
            outputListener.onCurrentOutputStreamEnded();
        }

        @Override
        public void flush() {
            completePendingThumbnailReadbackIfReady(POLL_SITE_FLUSH);
            // Every pending intent is consumed and every entry unpinned, so cached frames become
            // reusable after the flush.
            discardPendingOutputs();
            for (Entry entry : entries) {
                entry.inUse = false;
            }
            try {
                // Retired textures are freed now; failures go to the error listener and do not
                // stop the flush.
                releaseRetiredEntries();
            } catch (Exception e) {
                errorExecutor.execute(
                        () -> errorListener.onError(VideoFrameProcessingException.from(e)));
            }
            inputListener.onFlush();
            inputListener.onReadyToAcceptInputFrame();
        }

        @Override
        public void release() throws VideoFrameProcessingException {
            if (released) {
                return;
            }
            // Set first, so a later releaseOutputFrame does nothing and a second release returns
            // at once.
            released = true;
            discardPendingOutputs();
            if (thumbnailFrameTapController != null) {
                // Outstanding thumbnail requests are cancelled before their GL objects are
                // deleted.
                thumbnailFrameTapController.cancelAll("thumbnail effect released");
            }
            // Each cleanup step runs even if an earlier one failed; the first error is rethrown
            // wrapped in VideoFrameProcessingException.
            Exception cleanupException = null;
            try {
                releaseAllEntries();
            } catch (Exception e) {
                cleanupException = e;
            }
            try {
                releaseThumbnailTarget();
            } catch (Exception e) {
                cleanupException = appendReleaseFailure(cleanupException, e);
            }
            if (thumbnailProgram != null) {
                try {
                    thumbnailProgram.delete();
                } catch (Exception e) {
                    cleanupException = appendReleaseFailure(cleanupException, e);
                } finally {
                    thumbnailProgram = null;
                }
            }
            if (copyProgram != null) {
                try {
                    copyProgram.delete();
                } catch (Exception e) {
                    cleanupException = appendReleaseFailure(cleanupException, e);
                } finally {
                    copyProgram = null;
                }
            }
            if (cleanupException != null) {
                throw VideoFrameProcessingException.from(cleanupException);
            }
        }

        private static Exception appendReleaseFailure(Exception primary, Exception cleanup) {
            // Preserve the first failure as the surfaced exception. Later cleanup
            // failures remain attached as suppressed exceptions.
            if (primary == null) {
                return cleanup;
            }
            primary.addSuppressed(cleanup);
            return primary;
        }

        /**
         * Frees every live texture, clears the list even after failures, and rethrows the first
         * failure.
         */
        private void releaseEntries() throws Exception {
            Exception cleanupException = null;
            for (Entry entry : entries) {
                try {
                    entry.texture.release();
                } catch (Exception e) {
                    cleanupException = appendReleaseFailure(cleanupException, e);
                }
            }
            entries.clear();
            if (cleanupException != null) {
                throw cleanupException;
            }
        }

        /**
         * Drops all live entries: free ones are freed at once, and pinned ones move to
         * retiredEntries until their texture comes back; capacity is recomputed because retired
         * textures use budget.
         */
        private void retireEntries() throws Exception {
            for (Entry entry : entries) {
                if (entry.inUse) {
                    retiredEntries.add(entry);
                } else {
                    entry.texture.release();
                }
            }
            entries.clear();
            updateCacheCapacity();
        }

        private void releaseAllEntries() throws Exception {
            // Always attempt to free both collections. The first exception has
            // priority; later release failures must not prevent cleanup or hide
            // the original failure.
            Exception cleanupException = null;
            try {
                releaseEntries();
            } catch (Exception e) {
                cleanupException = e;
            }
            try {
                releaseRetiredEntries();
            } catch (Exception e) {
                cleanupException = appendReleaseFailure(cleanupException, e);
            }
            if (cleanupException != null) {
                throw cleanupException;
            }
        }

        /**
         * Frees all retired textures, clears the list and recomputes capacity before rethrowing
         * the first failure.
         */
        private void releaseRetiredEntries() throws Exception {
            Exception cleanupException = null;
            for (Entry entry : retiredEntries) {
                try {
                    entry.texture.release();
                } catch (Exception e) {
                    cleanupException = appendReleaseFailure(cleanupException, e);
                }
            }
            retiredEntries.clear();
            updateCacheCapacity();
            if (cleanupException != null) {
                throw cleanupException;
            }
        }

        /**
         * Capacity shrinks by what retired textures still hold: with 3 retired entries at most 21
         * live entries remain, and their bytes come off the 64 MiB budget before
         * GopPreviewCachePolicy.capacityWithinBudget applies the frame size.
         */
        private void updateCacheCapacity() {
            long remainingBytes =
                    GopPreviewCachePolicy.remainingBudget(MAX_CACHE_BYTES, retiredCacheBytes());
            int remainingEntries = Math.max(0, MAX_CACHE_ENTRIES - retiredEntries.size());
            cacheCapacity =
                    GopPreviewCachePolicy.capacityWithinBudget(
                            width, height, useHdr, remainingBytes, remainingEntries);
        }

        /**
         * Sums retired texture sizes as textureByteCount computes them, saturating at
         * Long.MAX_VALUE instead of overflowing.
         */
        private long retiredCacheBytes() {
            long totalBytes = 0;
            for (Entry entry : retiredEntries) {
                long bytes =
                        GopPreviewCachePolicy.textureByteCount(
                                entry.texture.width, entry.texture.height, useHdr);
                // Checked before adding: if the sum would pass Long.MAX_VALUE, the maximum is
                // returned at once.
                if (bytes == Long.MAX_VALUE || totalBytes > Long.MAX_VALUE - bytes) {
                    return Long.MAX_VALUE;
                }
                totalBytes += bytes;
            }
            return totalBytes;
        }

        /**
         * Consumes each registered intent before clearing the map; a later releaseOutputFrame for
         * one of these textures no longer finds a record.
         */
        private void discardPendingOutputs() {
            for (PendingOutput pendingOutput : pendingOutputs.values()) {
                controller.consumeRenderIntent(pendingOutput.renderIntent);
            }
            pendingOutputs.clear();
        }

        /**
         * Distance between two timestamps that saturates at Long.MAX_VALUE; for Long.MAX_VALUE and
         * -1 the subtraction wraps negative, so Long.MAX_VALUE is returned.
         */
        private static long absoluteDistance(long first, long second) {
            if (first >= second) {
                long difference = first - second;
                return difference >= 0 ? difference : Long.MAX_VALUE;
            }
            long difference = second - first;
            return difference >= 0 ? difference : Long.MAX_VALUE;
        }

        /**
         * State of the one in-flight thumbnail readback: the request, square size, fence, and
         * metadata for both frames; openingFrame is null when no companion was found.
         */
        private static final class PendingThumbnailReadback {
            final TimelineThumbnailFrameTapController.CaptureRequest request;
            final int dimension;
            /**
             * Stays 0 until the draws, reads and flush have been issued; pollers treat 0 as not
             * ready.
             */
            long fenceSync;
            final PendingThumbnailFrame requestedFrame;
            final PendingThumbnailFrame openingFrame;

            PendingThumbnailReadback(
                    TimelineThumbnailFrameTapController.CaptureRequest request,
                    int dimension,
                    PendingThumbnailFrame requestedFrame,
                    PendingThumbnailFrame openingFrame) {
                this.request = request;
                this.dimension = dimension;
                fenceSync = 0;
                this.requestedFrame = requestedFrame;
                this.openingFrame = openingFrame;
            }

            /**
             * Size in bytes of each PBO copy, the side squared times 4 RGBA bytes, with overflow
             * raising ArithmeticException.
             */
            int byteCount() {
                return Math.multiplyExact(
                        Math.multiplyExact(dimension, dimension), RGBA_BYTES_PER_PIXEL);
            }
        }

        /**
         * Immutable metadata for one thumbnail frame, captured at claim time and paired with its
         * pixels on completion.
         */
        private static final class PendingThumbnailFrame {
            final long presentationTimeUs;
            final long sourceGeneration;
            final long targetRevision;
            final long targetUs;

            PendingThumbnailFrame(
                    long presentationTimeUs,
                    long sourceGeneration,
                    long targetRevision,
                    long targetUs) {
                this.presentationTimeUs = presentationTimeUs;
                this.sourceGeneration = sourceGeneration;
                this.targetRevision = targetRevision;
                this.targetUs = targetUs;
            }

            TimelineThumbnailFrameTapController.CapturedFrame toCapturedFrame(
                    byte[] rgbaPixels,
                    int dimension) {
                return new TimelineThumbnailFrameTapController.CapturedFrame(
                        rgbaPixels,
                        dimension,
                        presentationTimeUs,
                        sourceGeneration,
                        targetRevision,
                        targetUs);
            }
        }

        /**
         * Maps clip-space positions in [-1, 1] to texture coordinates in [0, 1]; the corner (-1,
         * -1) samples (0, 0) and (1, 1) samples (1, 1).
         */
        private static final String VERTEX_SHADER =
                """
                #version 100
                attribute vec4 aFramePosition;
                varying vec2 vTexSamplingCoord;
                void main() {
                  gl_Position = aFramePosition;
                  vTexSamplingCoord = aFramePosition.xy * 0.5 + 0.5;
                }
                """;

        /**
         * Shared start of the thumbnail shader: it samples the center crop given by uCropScale and
         * defines an sRGB encoding, leaving main open for one of the two endings.
         */
        private static final String THUMBNAIL_FRAGMENT_SHADER_PREFIX =
                """
                #version 100
                precision highp float;
                uniform sampler2D uTexSampler;
                uniform vec2 uCropScale;
                uniform float uHdrReferenceScale;
                varying vec2 vTexSamplingCoord;
                vec3 linearToSrgb(vec3 linearColor) {
                  vec3 bounded = clamp(linearColor, 0.0, 1.0);
                  vec3 low = 12.92 * bounded;
                  vec3 high = 1.055 * pow(bounded, vec3(1.0 / 2.4)) - 0.055;
                  return mix(low, high, step(vec3(0.0031308), bounded));
                }
                void main() {
                  vec2 sampleCoord = (vTexSamplingCoord - 0.5) * uCropScale + 0.5;
                  vec4 sampled = texture2D(uTexSampler, sampleCoord);
                """;

        /**
         * SDR ending: clamps color to [0, 1] and keeps alpha.
         */
        private static final String THUMBNAIL_FRAGMENT_SHADER_SDR_SUFFIX =
                """
                  gl_FragColor = vec4(clamp(sampled.rgb, 0.0, 1.0), sampled.a);
                }
                """;

        /**
         * HDR ending: scales the sample by uHdrReferenceScale, converts it with a fixed 3x3
         * matrix, clamps negatives, divides by one plus luminance, rescales if any channel still
         * exceeds 1, then sRGB-encodes.
         */
        private static final String THUMBNAIL_FRAGMENT_SHADER_HDR_SUFFIX =
                """
                  vec3 bt709;
                  vec3 absoluteLinear = sampled.rgb * uHdrReferenceScale;
                  bt709.r = 1.660491 * absoluteLinear.r - 0.587641 * absoluteLinear.g - 0.072850 * absoluteLinear.b;
                  bt709.g = -0.124550 * absoluteLinear.r + 1.132900 * absoluteLinear.g - 0.008349 * absoluteLinear.b;
                  bt709.b = -0.018151 * absoluteLinear.r - 0.100579 * absoluteLinear.g + 1.118730 * absoluteLinear.b;
                  bt709 = max(bt709, vec3(0.0));
                  float luminance = dot(bt709, vec3(0.2126, 0.7152, 0.0722));
                  vec3 toneMapped = luminance > 0.0 ? bt709 / (1.0 + luminance) : vec3(0.0);
                  float maximum = max(toneMapped.r, max(toneMapped.g, toneMapped.b));
                  if (maximum > 1.0) toneMapped /= maximum;
                  vec3 outputColor = linearToSrgb(toneMapped);
                  gl_FragColor = vec4(outputColor, sampled.a);
                }
                """;

        /**
         * Picks the ending from the useHdr flag given to the program, so each compiled program
         * matches one dynamic range.
         */
        private static String buildThumbnailFragmentShader(boolean useHdr) {
            return THUMBNAIL_FRAGMENT_SHADER_PREFIX
                    + (useHdr
                            ? THUMBNAIL_FRAGMENT_SHADER_HDR_SUFFIX
                            : THUMBNAIL_FRAGMENT_SHADER_SDR_SUFFIX);
        }

        /**
         * Pass-through shader that copyFrame uses to duplicate a frame into a cache texture.
         */
        private static final String FRAGMENT_SHADER =
                """
                #version 100
                precision highp float;
                uniform sampler2D uTexSampler;
                varying vec2 vTexSamplingCoord;
                void main() {
                  gl_FragColor = texture2D(uTexSampler, vTexSamplingCoord);
                }
                """;

        /**
         * One cache slot: the texture is allocated once and reused, while the metadata fields are
         * rewritten each time cacheFrame copies a frame into it.
         */
        private static final class Entry {
            final GlTextureInfo texture;
            long presentationTimeUs;
            long sourceGeneration;
            long targetRevision;
            long targetUs;
            /**
             * True while the texture is downstream; pinned entries are reported as such to
             * eviction, skipped for emission and opening companions, and retired rather than
             * freed.
             */
            boolean inUse;

            Entry(GlTextureInfo texture) {
                this.texture = texture;
                // Long.MIN_VALUE and -1 keep a new slot from counting as an opening entry until
                // cacheFrame fills it.
                this.presentationTimeUs = Long.MIN_VALUE;
                this.sourceGeneration = -1;
                this.targetRevision = -1;
                this.targetUs = -1;
            }
        }

        /**
         * Links a submitted texture to its render intent and content timestamp until
         * releaseOutputFrame or discardPendingOutputs consumes it.
         */
        private static final class PendingOutput {
            final GopPreviewController.RenderIntent renderIntent;
            final long contentPtsUs;

            PendingOutput(
                    GopPreviewController.RenderIntent renderIntent,
                    long contentPtsUs) {
                this.renderIntent = renderIntent;
                this.contentPtsUs = contentPtsUs;
            }
        }
    }
}
