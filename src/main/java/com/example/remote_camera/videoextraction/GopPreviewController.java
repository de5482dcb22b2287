/*
 * Tracks one scrub target and follows each decoded frame through the stages it passes:
 * registration, claim for the tap, claim for submission, a render intent keyed by timeline PTS,
 * marking for render, consumption, and published presented and consumed snapshots. Each new source
 * and each target change moves a shared revision counter, and every stage checks its evidence
 * against the current generation and revision pair, so work for an older target is dropped or has
 * its token revoked. Queues and release bookkeeping are touched only under the instance lock,
 * while counters and snapshots are atomics or volatiles that getters read without it. The usual
 * order is beginSource, onTargetChanged, registerRendererOutput, a claim, a submission,
 * markRenderIntent, consumeRenderIntent, then markOutputConsumed.
 */
package com.example.remote_camera.videoextraction;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Coordinates scrub target updates with decoded, submitted, presented and consumed output evidence.
 */
public final class GopPreviewController {

    /**
     * Cap for each renderer-output queue. With 128 entries queued, the next one added makes
     * trimRendererOutputs drop the oldest entry and revoke its token.
     */
    private static final int MAX_RENDERER_OUTPUTS = 128;
    /**
     * Cap on the total number of render intents across all timeline PTS buckets. It is checked
     * against renderIntentCount, not against the number of map keys.
     */
    private static final int MAX_RENDER_INTENTS = 128;

    /**
     * Immutable identity of one target: the generation and revision pair that isCurrentTarget
     * compares, plus the clamped target time and direction. Targets are replaced, not changed, so
     * a holder always reads a consistent set.
     */
    public static final class TargetSnapshot {
        public final long sourceGeneration;
        public final long targetRevision;
        public final long targetUs;
        /**
         * Holds whatever GopPreviewCachePolicy.direction returned for the old and new target
         * times. beginSource stores 0.
         */
        public final int direction;

        private TargetSnapshot(
                long sourceGeneration,
                long targetRevision,
                long targetUs,
                int direction) {
            this.sourceGeneration = sourceGeneration;
            this.targetRevision = targetRevision;
            this.targetUs = targetUs;
            this.direction = direction;
        }

        @Override
        public String toString() {
            return "TargetSnapshot{source=" + sourceGeneration
                    + ", revision=" + targetRevision
                    + ", targetUs=" + targetUs
                    + ", direction=" + direction + '}';
        }
    }

    /**
     * Proof that a decoded frame is still part of the source/target that spawned it.
     * The token is scoped to final coded frames and is revoked when it goes stale,
     * is trimmed, or the pipeline is flushed.
     */
    public static final class FinalFrameToken {
        public final long sourceGeneration;
        public final long targetRevision;
        public final long effectPtsUs;
        public final long codedPtsUs;
        /**
         * Same occurrence number as the RendererOutput created with it, which tells apart two
         * registrations of one coded PTS.
         */
        public final long occurrence;
        /**
         * Only revoke changes this flag, and nothing sets it back, so a revoked token stays
         * inactive. Being atomic lets isActive be read without the controller lock.
         */
        private final AtomicBoolean active;

        private FinalFrameToken(
                long sourceGeneration,
                long targetRevision,
                long effectPtsUs,
                long codedPtsUs,
                long occurrence) {
            this.sourceGeneration = sourceGeneration;
            this.targetRevision = targetRevision;
            this.effectPtsUs = effectPtsUs;
            this.codedPtsUs = codedPtsUs;
            this.occurrence = occurrence;
            this.active = new AtomicBoolean(true);
        }

        public boolean isActive() {
            return active.get();
        }

        private void revoke() {
            active.set(false);
        }
    }

    /**
     * Immutable record of one decoded frame, tracked from production to submission.
     * Each registration gets its own occurrence.
     */
    public static final class RendererOutput {
        /**
         * Kept whole so isCurrentRendererOutput can check it. The generation and revision fields
         * below copy it for direct comparisons.
         */
        public final TargetSnapshot targetSnapshot;
        public final long sourceGeneration;
        public final long targetRevision;
        public final long effectPtsUs;
        public final long codedPtsUs;
        public final long occurrence;
        /**
         * Null for outputs registered as non-final.
         */
        public final FinalFrameToken finalFrameToken;

        private RendererOutput(
                TargetSnapshot targetSnapshot,
                long effectPtsUs,
                long codedPtsUs,
                long occurrence,
                FinalFrameToken finalFrameToken) {
            this.targetSnapshot = targetSnapshot;
            this.sourceGeneration = targetSnapshot.sourceGeneration;
            this.targetRevision = targetSnapshot.targetRevision;
            this.effectPtsUs = effectPtsUs;
            this.codedPtsUs = codedPtsUs;
            this.occurrence = occurrence;
            this.finalFrameToken = finalFrameToken;
        }
    }

    /**
     * Snapshot of one presented output, bound to the target that was current.
     */
    public static final class PresentedOutputSnapshot {
        /**
         * Comes from presentedOutputSerial, which grows on each accepted presentation, so a new
         * presentation of the same PTS still looks new.
         */
        public final long serial;
        public final long sourceGeneration;
        public final long targetRevision;
        public final long contentPtsUs;
        /**
         * Equal to the content PTS when the one-argument markPresentedOutput is used.
         */
        public final long timelinePtsUs;

        private PresentedOutputSnapshot(
                long serial,
                long sourceGeneration,
                long targetRevision,
                long contentPtsUs,
                long timelinePtsUs) {
            this.serial = serial;
            this.sourceGeneration = sourceGeneration;
            this.targetRevision = targetRevision;
            this.contentPtsUs = contentPtsUs;
            this.timelinePtsUs = timelinePtsUs;
        }
    }

    /**
     * Unique consumer evidence tied to the exact submitted generation and target revision.
     */
    public static final class ConsumedOutputSnapshot {
        /**
         * Comes from consumedOutputSerial, so two consumptions of identical content still give
         * distinct snapshots.
         */
        public final long serial;
        public final long sourceGeneration;
        public final long targetRevision;
        public final long contentPtsUs;
        public final long timelinePtsUs;

        private ConsumedOutputSnapshot(
                long serial,
                long sourceGeneration,
                long targetRevision,
                long contentPtsUs,
                long timelinePtsUs) {
            this.serial = serial;
            this.sourceGeneration = sourceGeneration;
            this.targetRevision = targetRevision;
            this.contentPtsUs = contentPtsUs;
            this.timelinePtsUs = timelinePtsUs;
        }
    }

    /**
     * Active final-frame evidence bound to the exact source/target that spawned it.
     */
    public static final class ConsumedFinalSnapshot {
        /**
         * Taken from a counter of its own, because final evidence is published for only some
         * consumptions.
         */
        public final long serial;
        public final FinalFrameToken finalFrameToken;
        public final long sourceGeneration;
        public final long targetRevision;
        public final long codedPtsUs;
        public final long occurrence;

        private ConsumedFinalSnapshot(long serial, FinalFrameToken finalFrameToken) {
            this.serial = serial;
            this.finalFrameToken = finalFrameToken;
            this.sourceGeneration = finalFrameToken.sourceGeneration;
            this.targetRevision = finalFrameToken.targetRevision;
            this.codedPtsUs = finalFrameToken.codedPtsUs;
            this.occurrence = finalFrameToken.occurrence;
        }
    }

    /**
     * One output submission together with the source/target identity it was made for.
     */
    public static final class RenderIntent {
        /**
         * Taken from the token when one is given, otherwise from the snapshot or output passed at
         * registration. markOutputConsumed checks this identity.
         */
        public final long sourceGeneration;
        public final long targetRevision;
        public final long timelinePtsUs;
        public final FinalFrameToken finalFrameToken;
        /**
         * Set once by markRenderIntent and never cleared. consumeRenderIntent reads it to decide
         * whether a removed intent counts as consumed.
         */
        private volatile boolean renderIntended;
        /**
         * Written only by consumeRenderIntent. markOutputConsumed ignores the intent while this is
         * false, so consumption must be recorded before it is marked.
         */
        private volatile boolean consumed;

        private RenderIntent(
                long sourceGeneration,
                long targetRevision,
                long timelinePtsUs,
                FinalFrameToken finalFrameToken) {
            this.sourceGeneration = sourceGeneration;
            this.targetRevision = targetRevision;
            this.timelinePtsUs = timelinePtsUs;
            this.finalFrameToken = finalFrameToken;
        }
    }

    /**
     * Written alongside each new snapshot. The target getters read targetSnapshot instead.
     */
    private final AtomicLong targetUs = new AtomicLong(0);
    /**
     * One counter serves both target changes and new sources, so revisions stay unique across
     * generations. The first beginSource gives revision 1, two target changes give 2 and 3, and
     * the next beginSource gives 4.
     */
    private final AtomicLong targetRevision = new AtomicLong(0);
    private final AtomicLong sourceGeneration = new AtomicLong(0);
    /**
     * Never reset, so occurrence numbers stay unique across sources and flushes.
     */
    private final AtomicLong rendererOutputOccurrence = new AtomicLong(0);
    /**
     * -1 means no final output has been registered for the current target. Each target change, new
     * source and flush resets it.
     */
    private final AtomicLong lastFinalOutputPtsUs = new AtomicLong(-1);
    private final AtomicLong lastPresentedOutputPtsUs = new AtomicLong(-1);
    private final AtomicLong presentedOutputSerial = new AtomicLong(0);
    /**
     * Replaced whole on each accepted presentation. It is null after beginSource until the next
     * presentation.
     */
    private volatile PresentedOutputSnapshot presentedOutputSnapshot;
    private final AtomicLong lastPresentedFinalOutputPtsUs = new AtomicLong(-1);
    private final AtomicLong presentedFinalOutputSerial = new AtomicLong(0);
    /**
     * Identity of the token behind the last presented final frame. It stays -1 until one is
     * presented for this source.
     */
    private final AtomicLong lastPresentedFinalSourceGeneration = new AtomicLong(-1);
    private final AtomicLong lastPresentedFinalTargetRevision = new AtomicLong(-1);
    private final AtomicLong lastConsumedOutputPtsUs = new AtomicLong(-1);
    private final AtomicLong consumedOutputSerial = new AtomicLong(0);
    private volatile ConsumedOutputSnapshot consumedOutputSnapshot;
    private final AtomicLong consumedFinalOutputSerial = new AtomicLong(0);
    private volatile ConsumedFinalSnapshot consumedFinalSnapshot;
    /**
     * Registered outputs not yet claimed for the tap, in registration order.
     * claimFinalOutputForTap moves entries from here to the submission queue.
     */
    private final ArrayDeque<RendererOutput> rendererOutputsForTap = new ArrayDeque<>();
    /**
     * Outputs claimed for the tap that are waiting for a submission claim by effect PTS.
     */
    private final ArrayDeque<RendererOutput> rendererOutputsForSubmission = new ArrayDeque<>();
    /**
     * Intents grouped by timeline PTS. LinkedHashMap keeps keys in first-insertion order, which
     * lets trimRenderIntents evict the oldest bucket. Adding to an existing bucket does not move
     * its key.
     */
    private final Map<Long, ArrayDeque<RenderIntent>> renderIntents = new LinkedHashMap<>();
    /**
     * Starts at generation 0, revision 0, so the checks work before any beginSource. Each change
     * installs a new object under the lock.
     */
    private volatile TargetSnapshot targetSnapshot = new TargetSnapshot(0, 0, 0, 0);
    /**
     * Identity of the last target whose final intent was marked for render. It is read and written
     * only inside synchronized methods. Generation and revision only grow, so old values never
     * match a later target.
     */
    private long releasedFinalSourceGeneration = -1;
    private long releasedFinalTargetRevision = -1;
    /**
     * At most one final intent, from the current target, that was submitted but not yet marked,
     * consumed or trimmed.
     */
    private RenderIntent finalOutputAwaitingRelease;
    /**
     * Total number of intents across all buckets. It is kept by hand because the map counts keys,
     * not intents.
     */
    private int renderIntentCount;
    private final AtomicLong renderIntentSerial = new AtomicLong(0);
    private volatile boolean sweeping = false;
    private final AtomicBoolean scrubbing = new AtomicBoolean(false);

    public GopPreviewController() {
    }

    /**
     * Starts a new logical source generation and resets the target and output evidence.
     */
    public synchronized void beginSource() {
        // Both counters move before the snapshot is built, so the new snapshot pairs the fresh
        // generation with a fresh revision. Queued outputs and intents stay in place but fail
        // every later current-target check. Serials keep counting upward.
        targetUs.set(0);
        long revision = targetRevision.incrementAndGet();
        long generation = sourceGeneration.incrementAndGet();
        targetSnapshot = new TargetSnapshot(generation, revision, 0, 0);
        lastFinalOutputPtsUs.set(-1);
        lastPresentedOutputPtsUs.set(-1);
        lastPresentedFinalOutputPtsUs.set(-1);
        lastPresentedFinalSourceGeneration.set(-1);
        lastPresentedFinalTargetRevision.set(-1);
        lastConsumedOutputPtsUs.set(-1);
        presentedOutputSnapshot = null;
        consumedOutputSnapshot = null;
        consumedFinalSnapshot = null;
        finalOutputAwaitingRelease = null;
        scrubbing.set(false);
    }

    public void setSweeping(boolean sweeping) { this.sweeping = sweeping; }
    public boolean isSweeping() { return sweeping; }
    public void setScrubbing(boolean scrubbing) { this.scrubbing.set(scrubbing); }
    public boolean isScrubbing() { return scrubbing.get(); }
    public long getSourceGeneration() { return sourceGeneration.get(); }

    /**
     * Clamps the requested target to non-negative and starts a new target revision.
     */
    public synchronized void onTargetChanged(long requestedUs) {
        // Negative requests become 0, so -5000 becomes 0. Direction is computed from the previous
        // snapshot's target before that snapshot is replaced.
        long clampedUs = Math.max(0, requestedUs);
        int direction = GopPreviewCachePolicy.direction(targetSnapshot.targetUs, clampedUs);
        targetUs.set(clampedUs);
        long revision = targetRevision.incrementAndGet();
        targetSnapshot = new TargetSnapshot(
                sourceGeneration.get(),
                revision,
                clampedUs,
                direction);
        // Final evidence belongs to one revision, so the last final PTS and the awaiting-release
        // intent are cleared. Presented and consumed snapshots stay, still tagged with their old
        // revision.
        lastFinalOutputPtsUs.set(-1);
        finalOutputAwaitingRelease = null;
    }

    public long getTargetUs() { return targetSnapshot.targetUs; }
    public long getTargetRevision() { return targetSnapshot.targetRevision; }
    public TargetSnapshot getTargetSnapshot() { return targetSnapshot; }
    public int getTargetDirection() { return targetSnapshot.direction; }

    /** Registers a final output for the current target. */
    public synchronized FinalFrameToken markFinalOutput(long ptsUs) {
        // The one-argument form sets the effect and coded PTS to the same value.
        return markFinalOutput(ptsUs, ptsUs);
    }

    /** Registers a final coded frame whose effect PTS may differ from its coded PTS. */
    public synchronized FinalFrameToken markFinalOutput(long effectPtsUs, long codedPtsUs) {
        // Registers against the target current at call time and returns only the token. The output
        // itself joins the tap queue like any other.
        return registerRendererOutput(
                effectPtsUs,
                codedPtsUs,
                true,
                targetSnapshot).finalFrameToken;
    }

    /**
     * Registers a decoded frame for the given source/revision snapshot. Optional final
     * evidence is scoped to the same revision and codec frame.
     */
    public synchronized RendererOutput registerRendererOutput(
            long effectPtsUs,
            long codedPtsUs,
            boolean finalOutput,
            TargetSnapshot snapshot) {
        // Validation comes before the occurrence counter moves, so rejected calls use no
        // occurrence number.
        if (effectPtsUs < 0 || codedPtsUs < 0) {
            throw new IllegalArgumentException("renderer output PTS must be non-negative");
        }
        if (snapshot == null) {
            throw new IllegalArgumentException("renderer output target is required");
        }
        long occurrence = rendererOutputOccurrence.incrementAndGet();
        // The token copies the output's generation, revision and occurrence, so checks on either
        // one agree.
        FinalFrameToken token = finalOutput
                ? new FinalFrameToken(
                        snapshot.sourceGeneration,
                        snapshot.targetRevision,
                        effectPtsUs,
                        codedPtsUs,
                        occurrence)
                : null;
        RendererOutput output = new RendererOutput(
                snapshot,
                effectPtsUs,
                codedPtsUs,
                occurrence,
                token);
        // An output registered with a stale snapshot is still queued. Its stale identity is
        // rejected later, when a token is requested through currentFinalFrameToken.
        rendererOutputsForTap.addLast(output);
        // The last final output belongs to the current target, so a stale snapshot leaves it alone.
        if (token != null && isCurrentTarget(snapshot)) {
            lastFinalOutputPtsUs.set(codedPtsUs);
        }
        // Trimming runs after the add, so the 129th registration evicts the oldest queued output,
        // not the new one.
        trimRendererOutputs(rendererOutputsForTap);
        return output;
    }

    /** Removes an output from both queues and revokes its token. */
    public synchronized void revokeRendererOutput(RendererOutput output) {
        // Null is ignored. RendererOutput does not override equals, so removal is by identity and
        // spares other outputs with the same PTS.
        if (output == null) return;
        rendererOutputsForTap.remove(output);
        rendererOutputsForSubmission.remove(output);
        revokeToken(output.finalFrameToken);
    }

    /** Revokes a single token. */
    public synchronized void revokeFinalOutput(FinalFrameToken token) {
        if (token == null) return;
        revokeToken(token);
    }

    /** Moves the first output with this effect PTS to the submission queue and returns its current token. */
    public synchronized FinalFrameToken claimFinalOutputForTap(long effectPtsUs) {
        // Matching takes the first hit in registration order. With two outputs at effect PTS 1000,
        // the first claim takes the older one.
        RendererOutput output = removeFirstMatching(rendererOutputsForTap, effectPtsUs);
        if (output == null) {
            return null;
        }
        // The output moves even when its token is stale, because only the returned token is
        // filtered. Trimming here can evict an older output from the submission queue.
        rendererOutputsForSubmission.addLast(output);
        trimRendererOutputs(rendererOutputsForSubmission);
        // Returns null for non-final or stale outputs, and revokes the token of a stale one.
        return currentFinalFrameToken(output);
    }

    /** Removes the output for an exact effect PTS from the submission queue and returns its current token. */
    public synchronized FinalFrameToken claimFinalOutputForSubmission(long effectPtsUs) {
        // The removed output is dropped even when its token is no longer current.
        return currentFinalFrameToken(removeFirstMatching(rendererOutputsForSubmission, effectPtsUs));
    }

    /**
     * Returns the output itself, which registerRendererOutputSubmission can take to bind an intent
     * to the output's own identity.
     */
    public synchronized RendererOutput claimRendererOutputForSubmission(long effectPtsUs) {
        return removeFirstMatching(rendererOutputsForSubmission, effectPtsUs);
    }

    /** Returns the active token or revokes a stale one from an older source/revision. */
    public synchronized FinalFrameToken currentFinalFrameToken(RendererOutput output) {
        // A token is returned only if it is active and the output's generation and revision equal
        // the current target. For example, an output from revision 3, checked after the target
        // moved to revision 4, has its token revoked here and null returned.
        if (output == null) return null;
        FinalFrameToken token = output.finalFrameToken;
        TargetSnapshot snapshot = targetSnapshot;
        if (token != null
                && token.isActive()
                && output.sourceGeneration == snapshot.sourceGeneration
                && output.targetRevision == snapshot.targetRevision) {
            return token;
        }
        revokeToken(token);
        return null;
    }

    /**
     * Unsynchronized. It reads the volatile snapshot once inside isCurrentTarget.
     */
    public boolean isCurrentRendererOutput(RendererOutput output) {
        return output != null && isCurrentTarget(output.targetSnapshot);
    }

    /** Coded PTS of the last registered final output, or {@code -1}. */
    public long getLastFinalOutputPtsUs() {
        return lastFinalOutputPtsUs.get();
    }

    /**
     * Binds to the snapshot current when the synchronized overload runs.
     */
    public void markPresentedOutput(long contentPtsUs) {
        markPresentedOutput(contentPtsUs, contentPtsUs, null);
    }

    public void markPresentedOutput(long contentPtsUs, long timelinePtsUs) {
        markPresentedOutput(contentPtsUs, timelinePtsUs, null);
    }

    /**
     * Records a presented output for the current target; the final-output fields are
     * updated only for an active final token.
     */
    public synchronized void markPresentedOutput(
            long contentPtsUs,
            long timelinePtsUs,
            FinalFrameToken token) {
        markPresentedOutput(contentPtsUs, timelinePtsUs, token, targetSnapshot);
    }

    public synchronized void markPresentedOutput(
            long contentPtsUs,
            long timelinePtsUs,
            FinalFrameToken token,
            TargetSnapshot snapshot) {
        // A stale snapshot drops the whole call, so no serial or PTS moves. Negative content PTS
        // is dropped next.
        if (!isCurrentTarget(snapshot)) return;
        if (contentPtsUs < 0) return;
        lastPresentedOutputPtsUs.set(contentPtsUs);
        long serial = presentedOutputSerial.incrementAndGet();
        presentedOutputSnapshot = new PresentedOutputSnapshot(
                serial,
                snapshot.sourceGeneration,
                snapshot.targetRevision,
                contentPtsUs,
                timelinePtsUs);
        // Only the token's activity is checked here. The final fields take their generation and
        // revision from the token, not from the snapshot.
        if (token != null && token.isActive()) {
            lastPresentedFinalOutputPtsUs.set(contentPtsUs);
            lastPresentedFinalSourceGeneration.set(token.sourceGeneration);
            lastPresentedFinalTargetRevision.set(token.targetRevision);
            presentedFinalOutputSerial.incrementAndGet();
        }
    }

    /** Last actually presented frame. */
    public long getLastPresentedOutputPtsUs() {
        return lastPresentedOutputPtsUs.get();
    }

    public long getPresentedOutputSerial() {
        return presentedOutputSerial.get();
    }

    public PresentedOutputSnapshot getPresentedOutputSnapshot() {
        return presentedOutputSnapshot;
    }

    /** Last actually presented final (non-stale) frame. */
    public long getLastPresentedFinalOutputPtsUs() {
        return lastPresentedFinalOutputPtsUs.get();
    }

    public long getPresentedFinalOutputSerial() {
        return presentedFinalOutputSerial.get();
    }

    public long getLastPresentedFinalSourceGeneration() {
        return lastPresentedFinalSourceGeneration.get();
    }

    public long getLastPresentedFinalTargetRevision() {
        return lastPresentedFinalTargetRevision.get();
    }

    /** Captures the current target identity together with one output submission. */
    public synchronized RenderIntent registerOutputSubmission(long timelinePtsUs) {
        return registerOutputSubmission(timelinePtsUs, null);
    }

    public synchronized RenderIntent registerOutputSubmission(
            long timelinePtsUs,
            FinalFrameToken token) {
        // The token's identity wins over the current target. A submission carrying a revision-3
        // token while the target is at revision 4 is stored as revision 3, and markOutputConsumed
        // later rejects it.
        TargetSnapshot snapshot = targetSnapshot;
        long sourceGeneration = token == null
                ? snapshot.sourceGeneration
                : token.sourceGeneration;
        long targetRevision = token == null
                ? snapshot.targetRevision
                : token.targetRevision;
        RenderIntent intent = new RenderIntent(
                sourceGeneration,
                targetRevision,
                timelinePtsUs,
                token);
        // The bucket is created on first use, and intents at one PTS queue in submission order.
        renderIntents.computeIfAbsent(timelinePtsUs, ignored -> new ArrayDeque<>())
                .addLast(intent);
        renderIntentCount++;
        // May record this intent as awaiting release before trimming runs, so trimming clears that
        // pointer if it evicts this intent.
        noteFinalOutputSubmission(intent);
        trimRenderIntents();
        return intent;
    }

    public synchronized RenderIntent registerTargetOutputSubmission(
            long timelinePtsUs,
            TargetSnapshot snapshot) {
        // No token is attached, so this intent never counts as final and never becomes the one
        // awaiting release.
        if (snapshot == null) {
            throw new IllegalArgumentException("output target is required");
        }
        RenderIntent intent = new RenderIntent(
                snapshot.sourceGeneration,
                snapshot.targetRevision,
                timelinePtsUs,
                null);
        renderIntents.computeIfAbsent(timelinePtsUs, ignored -> new ArrayDeque<>())
                .addLast(intent);
        renderIntentCount++;
        trimRenderIntents();
        return intent;
    }

    public synchronized RenderIntent registerRendererOutputSubmission(
            long timelinePtsUs,
            RendererOutput output) {
        // A null output falls back to the current target, with no token.
        if (output == null) {
            return registerOutputSubmission(timelinePtsUs, null);
        }
        // The token passes through currentFinalFrameToken, so a stale output's token is revoked
        // and the intent carries null. It still keeps the output's own generation and revision.
        FinalFrameToken token = currentFinalFrameToken(output);
        RenderIntent intent = new RenderIntent(
                output.sourceGeneration,
                output.targetRevision,
                timelinePtsUs,
                token);
        renderIntents.computeIfAbsent(timelinePtsUs, ignored -> new ArrayDeque<>())
                .addLast(intent);
        renderIntentCount++;
        noteFinalOutputSubmission(intent);
        trimRenderIntents();
        return intent;
    }

    /**
     * Marks the oldest unmarked intent with this exact PTS as intended for rendering.
     */
    public synchronized void markRenderIntent(long timelinePtsUs) {
        // Negative PTS is ignored. Only the first unmarked intent in the bucket is marked. With
        // two intents at 1000, the first call marks the older one, the second marks the newer one,
        // and a third changes nothing.
        if (timelinePtsUs < 0) return;
        ArrayDeque<RenderIntent> intents = renderIntents.get(timelinePtsUs);
        if (intents == null) return;
        for (RenderIntent intent : intents) {
            if (!intent.renderIntended) {
                intent.renderIntended = true;
                renderIntentSerial.incrementAndGet();
                // A final intent records its identity as released even if that target is no longer
                // current. hasReleasedFinalFor and noteFinalOutputSubmission compare against this
                // identity.
                if (intent.finalFrameToken != null) {
                    releasedFinalSourceGeneration = intent.sourceGeneration;
                    releasedFinalTargetRevision = intent.targetRevision;
                }
                if (intent == finalOutputAwaitingRelease) {
                    finalOutputAwaitingRelease = null;
                }
                return;
            }
        }
    }

    /**
     * Removes an intent by identity. It counts as consumed only if it was still queued
     * and had been marked for rendering.
     */
    public synchronized boolean consumeRenderIntent(RenderIntent intent) {
        // The awaiting pointer is cleared even when the intent has already left the map.
        if (intent == null) return false;
        if (intent == finalOutputAwaitingRelease) {
            finalOutputAwaitingRelease = null;
        }
        ArrayDeque<RenderIntent> intents = renderIntents.get(intent.timelinePtsUs);
        // Deque removal uses identity here, so only this exact intent is taken out.
        if (intents != null && intents.remove(intent)) {
            renderIntentCount--;
            if (intents.isEmpty()) {
                renderIntents.remove(intent.timelinePtsUs);
            }
            // An intent removed before markRenderIntent counts as not consumed. An intent already
            // removed or trimmed falls to the else branch, so a second consume call resets
            // consumed to false and markOutputConsumed then ignores the intent.
            intent.consumed = intent.renderIntended;
        } else {
            intent.consumed = false;
        }
        return intent.consumed;
    }

    /** Publishes a unique observation only for a valid consumed render intent. */
    public synchronized void markOutputConsumed(RenderIntent intent, long contentPtsUs) {
        // Ordinary evidence needs a consumed intent, a non-negative PTS, and the intent's identity
        // matching the current target. Otherwise neither snapshot nor any serial changes.
        TargetSnapshot snapshot = targetSnapshot;
        if (intent == null
                || !intent.consumed
                || contentPtsUs < 0
                || intent.sourceGeneration != snapshot.sourceGeneration
                || intent.targetRevision != snapshot.targetRevision) {
            return;
        }
        lastConsumedOutputPtsUs.set(contentPtsUs);
        long serial = consumedOutputSerial.incrementAndGet();
        consumedOutputSnapshot = new ConsumedOutputSnapshot(
                serial,
                intent.sourceGeneration,
                intent.targetRevision,
                contentPtsUs,
                intent.timelinePtsUs);
        // Final evidence also needs an active token whose coded PTS equals the consumed content
        // and whose identity equals the intent's. A token coded at 2000 whose intent was consumed
        // with content 2033 yields only the ordinary snapshot.
        FinalFrameToken token = intent.finalFrameToken;
        if (token != null
                && token.isActive()
                && token.codedPtsUs == contentPtsUs
                && token.sourceGeneration == intent.sourceGeneration
                && token.targetRevision == intent.targetRevision) {
            long finalSerial = consumedFinalOutputSerial.incrementAndGet();
            consumedFinalSnapshot = new ConsumedFinalSnapshot(finalSerial, token);
        }
    }

    public long getLastConsumedOutputPtsUs() {
        return lastConsumedOutputPtsUs.get();
    }

    public long getConsumedOutputSerial() {
        return consumedOutputSerial.get();
    }

    public ConsumedOutputSnapshot getConsumedOutputSnapshot() {
        return consumedOutputSnapshot;
    }

    /** Consumed final-frame snapshot, or {@code null}. */
    public ConsumedFinalSnapshot getConsumedFinalSnapshot() {
        return consumedFinalSnapshot;
    }

    /** Last consumed final coded frame, or {@code -1}. */
    public long getLastConsumedFinalOutputPtsUs() {
        // The volatile is read once into a local, so the null check and the field read see the
        // same snapshot.
        ConsumedFinalSnapshot snap = consumedFinalSnapshot;
        return (snap == null) ? -1 : snap.codedPtsUs;
    }

    public long getConsumedFinalOutputSerial() { return consumedFinalOutputSerial.get(); }

    public long getLastConsumedFinalSourceGeneration() {
        ConsumedFinalSnapshot snap = consumedFinalSnapshot;
        return (snap == null) ? -1 : snap.sourceGeneration;
    }

    public long getLastConsumedFinalTargetRevision() {
        ConsumedFinalSnapshot snap = consumedFinalSnapshot;
        return (snap == null) ? -1 : snap.targetRevision;
    }

    public synchronized boolean isFinalOutputAwaitingRelease() {
        // Returns true only while the waiting intent still matches the current target's generation
        // and revision.
        RenderIntent intent = finalOutputAwaitingRelease;
        if (intent == null) return false;
        TargetSnapshot snapshot = targetSnapshot;
        return intent.sourceGeneration == snapshot.sourceGeneration
                && intent.targetRevision == snapshot.targetRevision;
    }

    public synchronized boolean hasOutputAwaitingPausedRelease() {
        TargetSnapshot snapshot = targetSnapshot;
        // Once a final has been released for the current target, nothing counts as awaiting
        // release.
        if (releasedFinalSourceGeneration == snapshot.sourceGeneration
                && releasedFinalTargetRevision == snapshot.targetRevision) {
            return false;
        }
        // Scans every bucket and returns true at the first unmarked intent of the current target,
        // final or not. The scan covers at most the 128 queued intents.
        for (ArrayDeque<RenderIntent> intents : renderIntents.values()) {
            for (RenderIntent intent : intents) {
                if (intent.renderIntended) continue;
                if (intent.sourceGeneration != snapshot.sourceGeneration) continue;
                if (intent.targetRevision != snapshot.targetRevision) continue;
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasReleasedFinalFor(TargetSnapshot snapshot) {
        // The snapshot must be current and must also match the released identity.
        return isCurrentTarget(snapshot)
                && releasedFinalSourceGeneration == snapshot.sourceGeneration
                && releasedFinalTargetRevision == snapshot.targetRevision;
    }

    public long getRenderIntentSerial() { return renderIntentSerial.get(); }

    /**
     * Exits early if there is no active token, the identity is stale, an intent is already
     * waiting, or this target's final was already released. Otherwise this intent becomes the one
     * awaiting release.
     */
    private void noteFinalOutputSubmission(RenderIntent intent) {
        FinalFrameToken token = intent.finalFrameToken;
        if (token == null || !token.isActive()) return;
        TargetSnapshot snapshot = targetSnapshot;
        if (intent.sourceGeneration != snapshot.sourceGeneration) return;
        if (intent.targetRevision != snapshot.targetRevision) return;
        if (finalOutputAwaitingRelease != null) return;
        if (releasedFinalSourceGeneration == intent.sourceGeneration
                && releasedFinalTargetRevision == intent.targetRevision) {
            return;
        }
        finalOutputAwaitingRelease = intent;
    }

    /** Revokes every queued token and clears the queues. */
    public synchronized void onPipelineFlushed() {
        // Tokens are revoked before the queues are cleared, so anyone still holding a token sees
        // isActive return false.
        for (RendererOutput output : rendererOutputsForTap) {
            revokeToken(output.finalFrameToken);
        }
        for (RendererOutput output : rendererOutputsForSubmission) {
            revokeToken(output.finalFrameToken);
        }
        for (ArrayDeque<RenderIntent> intents : renderIntents.values()) {
            for (RenderIntent intent : intents) {
                revokeToken(intent.finalFrameToken);
            }
        }
        rendererOutputsForTap.clear();
        rendererOutputsForSubmission.clear();
        renderIntents.clear();
        // Reset together with the map so the trim count matches the now-empty buckets. Presented,
        // consumed and released state is kept.
        renderIntentCount = 0;
        finalOutputAwaitingRelease = null;
        lastFinalOutputPtsUs.set(-1);
    }

    /**
     * Linear scan in queue order. Removal goes through the iterator so the deque stays consistent
     * mid-scan.
     */
    private static RendererOutput removeFirstMatching(
            ArrayDeque<RendererOutput> outputs,
            long effectPtsUs) {
        for (Iterator<RendererOutput> iterator = outputs.iterator(); iterator.hasNext(); ) {
            RendererOutput output = iterator.next();
            if (output.effectPtsUs == effectPtsUs) {
                iterator.remove();
                return output;
            }
        }
        return null;
    }

    /**
     * Static with no locking of its own. Every caller is synchronized.
     */
    private static void trimRendererOutputs(ArrayDeque<RendererOutput> outputs) {
        while (outputs.size() > MAX_RENDERER_OUTPUTS) {
            RendererOutput removed = outputs.removeFirst();
            revokeToken(removed.finalFrameToken);
        }
    }

    private static void revokeToken(FinalFrameToken token) {
        if (token != null) {
            token.revoke();
        }
    }

    /**
     * A null snapshot is never current. Only generation and revision are compared, not target time
     * or direction.
     */
    private boolean isCurrentTarget(TargetSnapshot snapshot) {
        TargetSnapshot current = targetSnapshot;
        return snapshot != null
                && snapshot.sourceGeneration == current.sourceGeneration
                && snapshot.targetRevision == current.targetRevision;
    }

    /**
     * Each pass evicts the oldest intent of the first-inserted bucket. With 129 intents, and key
     * 500 first holding two, the older of the two is revoked, the count drops to 128, and key 500
     * stays.
     */
    private void trimRenderIntents() {
        while (renderIntentCount > MAX_RENDER_INTENTS) {
            // If the map is empty while the count is still over the cap, the loop breaks instead
            // of spinning.
            Map.Entry<Long, ArrayDeque<RenderIntent>> eldest = renderIntents.entrySet().iterator().hasNext()
                    ? renderIntents.entrySet().iterator().next()
                    : null;
            if (eldest == null) {
                break;
            }
            RenderIntent eldestIntent = eldest.getValue().pollFirst();
            if (eldestIntent != null) {
                revokeToken(eldestIntent.finalFrameToken);
                renderIntentCount--;
                if (eldestIntent == finalOutputAwaitingRelease) {
                    finalOutputAwaitingRelease = null;
                }
            }
            // Removing an emptied bucket lets the next-oldest key become first on the next pass.
            if (eldest.getValue().isEmpty()) {
                renderIntents.remove(eldest.getKey());
            }
        }
    }
}
