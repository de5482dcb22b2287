/*
 * Coordinates one timeline-thumbnail capture at a time between a thread that asks for a frame and
 * a decoder thread that supplies one. A request sits in a single atomic slot. The decoder side
 * must call bindTargetEpoch, then claimFrame for a decoded frame whose generation, revision and
 * target match, then completeCapture or failCapture. The requester blocks in CaptureRequest.await
 * until the request reaches a terminal state. Sweep requests repeat the claim/complete cycle,
 * returning to pending after each non-final frame and collecting per-slot captures for
 * drainSweepCaptures.
 */
package com.example.remote_camera.videoextraction

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class TimelineThumbnailFrameTapController {
    /**
     * Holds the one active request, or null when idle. Every clear is a compareAndSet against the
     * same instance, so releasing a finished request never clears a newer one that replaced it.
     */
    private val pending = AtomicReference<CaptureRequest?>(null)

    fun requestFrame(
        expectedSourceGeneration: Long,
        targetRevisionBeforeSeek: Long,
        requestedTargetUs: Long,
        maxDimension: Int,
        excludedPtsUs: LongArray,
    ): CaptureRequest {
        require(expectedSourceGeneration >= 0L)
        require(targetRevisionBeforeSeek >= 0L)
        require(requestedTargetUs >= 0L)
        require(maxDimension in 1..MAX_DIMENSION)
        // Negative inputs are rejected up front because -1 is the "unset" sentinel in
        // CaptureRequest, and a negative excluded PTS could never be compared meaningfully.
        excludedPtsUs.forEach { require(it >= 0L) }
        val capture = CaptureRequest(
            expectedSourceGeneration = expectedSourceGeneration,
            targetRevisionBeforeSeek = targetRevisionBeforeSeek,
            requestedTargetUs = requestedTargetUs,
            maxDimension = maxDimension,
            excludedPtsUs = excludedPtsUs.copyOf(),
        )
        // If a capture is already registered, nothing is stored and the caller gets an exception;
        // the new request object is simply discarded.
        if (!pending.compareAndSet(null, capture)) {
            throw IllegalStateException("another timeline thumbnail capture is active")
        }
        return capture
    }

    // 一次 seek 后顺序解码收割一组时刻的请求：每帧收走 PTS<=它的未分配时刻，直到到达请求时刻；
    // claim/完成都走本控制器（token/PTS 校验同单时刻）
    fun requestSweep(
        expectedSourceGeneration: Long,
        targetRevisionBeforeSeek: Long,
        requestedTargetUs: Long,
        slotTimesUs: LongArray,
        slotIndices: IntArray,
        maxDimension: Int,
    ): CaptureRequest {
        require(expectedSourceGeneration >= 0L)
        require(targetRevisionBeforeSeek >= 0L)
        require(requestedTargetUs >= 0L)
        require(maxDimension in 1..MAX_DIMENSION)
        // The two slot arrays are parallel: timesUs[i] is the moment and indices[i] is the
        // caller's slot id reported back for it.
        require(slotTimesUs.size == slotIndices.size && slotTimesUs.isNotEmpty())
        slotTimesUs.forEach { require(it in 0L..requestedTargetUs) }
        // Times must be non-decreasing, e.g. [0, 500000, 1000000] with requestedTargetUs 1000000
        // passes, while [500000, 0] fails here.
        slotTimesUs.asList().zipWithNext().forEach { (a, b) -> require(a <= b) }
        val sweep = SweepSlots(timesUs = slotTimesUs.copyOf(), indices = slotIndices.copyOf())
        val capture = CaptureRequest(
            expectedSourceGeneration = expectedSourceGeneration,
            targetRevisionBeforeSeek = targetRevisionBeforeSeek,
            requestedTargetUs = requestedTargetUs,
            maxDimension = maxDimension,
            excludedPtsUs = LongArray(0),
            sweep = sweep,
        )
        if (!pending.compareAndSet(null, capture)) {
            throw IllegalStateException("another timeline thumbnail capture is active")
        }
        return capture
    }

    fun bindTargetEpoch(
        sourceGeneration: Long,
        targetRevision: Long,
        targetUs: Long,
    ): Boolean = pending.get()?.bindTargetEpoch(sourceGeneration, targetRevision, targetUs) == true

    fun claimFrame(
        sourceGeneration: Long,
        targetRevision: Long,
        targetUs: Long,
        contentPtsUs: Long,
    ): CaptureRequest? {
        val capture = pending.get() ?: return null
        // A successful claim moves the request to CLAIMED, so any further claim is refused until
        // completeCapture or failCapture settles this frame.
        return capture.takeIf { it.claimIfMatches(sourceGeneration, targetRevision, targetUs, contentPtsUs) }
    }

    fun completeCapture(capture: CaptureRequest?, result: CaptureResult): Boolean {
        capture ?: return false
        return try {
            capture.complete(result)
        } finally {
            // The finally clears the slot even if complete throws. A non-final sweep frame leaves
            // the request pending, so it stays registered for the next frame, while a validation
            // failure makes it terminal and frees the slot.
            if (capture.isTerminal()) pending.compareAndSet(capture, null)
        }
    }

    fun failCapture(capture: CaptureRequest?, failure: Throwable) {
        capture ?: return
        capture.fail(failure)
        // Failing an already terminal request is a no-op, but the terminal check still releases it
        // from the slot if it is still there.
        if (capture.isTerminal()) pending.compareAndSet(capture, null)
    }

    fun cancel(capture: CaptureRequest?, message: String) {
        capture ?: return
        // The request is failed only while it is still the registered one, so cancelling a stale
        // request leaves the current one untouched.
        if (pending.get() === capture) {
            capture.fail(IllegalStateException(message))
            pending.compareAndSet(capture, null)
        }
    }

    fun cancelAll(message: String) {
        val capture = pending.get() ?: return
        capture.fail(IllegalStateException(message))
        pending.compareAndSet(capture, null)
    }

    fun owns(request: CaptureRequest): Boolean = pending.get() === request

    fun hasPending(): Boolean = pending.get() != null

    internal data class CapturedFrame(
        val rgbaBottomUp: ByteArray,
        val dimension: Int,
        val presentationTimeUs: Long,
        val sourceGeneration: Long,
        val targetRevision: Long,
        val targetUs: Long,
    ) {
        init {
            require(dimension in 1..MAX_DIMENSION)
            // The buffer must be exactly square RGBA, computed in Long, e.g. dimension 256 needs
            // 256 * 256 * 4 = 262144 bytes.
            require(rgbaBottomUp.size.toLong() == dimension.toLong() * dimension * RGBA_BYTES)
            require(presentationTimeUs >= 0L)
            require(sourceGeneration >= 0L)
            require(targetRevision >= 0L)
            require(targetUs >= 0L)
        }
    }

    internal data class CaptureResult(
        val requestedFrame: CapturedFrame,
        val openingFrame: CapturedFrame? = null,
    )

    // sweep 请求收下的一帧及它覆盖的时刻下标（仅 sweep 请求产出）
    internal class SweepCapture(val frame: CapturedFrame, val slotIndices: IntArray)

    // sweep 的时刻分配表：分配显式记账，不靠 PTS 距离去重。
    // 首帧收最后一个时刻<=PTS 的未分配槽；之后收 (上次收割 PTS, 本帧 PTS] 区间内的全部未分配时刻。
    internal class SweepSlots(
        val timesUs: LongArray,
        val indices: IntArray,
    ) {
        /**
         * Parallel to timesUs; a slot once marked is never offered again.
         */
        val assigned = BooleanArray(timesUs.size)
        // 上次收割到的帧 PTS（UNSET_PTS_US=从未收割）；之后的收割区间以它为下界
        private var lastHarvestedPtsUs: Long = UNSET_PTS_US

        /** 候选帧（PTS）能收走的槽下标。开头取最后一个时刻<=PTS 的槽，之后取 lastHarvested<时刻<=PTS 的全部。 */
        fun reachableSlots(ptsUs: Long): IntArray {
            val lower = lastHarvestedPtsUs
            // Before the first harvest, only one slot is taken. For times [0, 500000, 1000000] and
            // PTS 600000 this returns indices[1]. The slot at time 0 is then below every later
            // lower bound and is never harvested.
            if (lower == UNSET_PTS_US) {
                // 开头：取最后一个未分配且时刻<=PTS 的槽
                var lastIdx = -1
                for (i in timesUs.indices) if (!assigned[i] && timesUs[i] <= ptsUs) lastIdx = i
                return if (lastIdx < 0) intArrayOf() else intArrayOf(indices[lastIdx])
            }
            // After a harvest, every unassigned slot in (lastHarvestedPtsUs, ptsUs] is taken. With
            // lower 600000 and PTS 1200000 that is the slot at 1000000.
            val result = mutableListOf<Int>()
            for (i in timesUs.indices) {
                if (!assigned[i] && timesUs[i] > lower && timesUs[i] <= ptsUs) result += indices[i]
            }
            return result.toIntArray()
        }

        /** 登记本次收下的整组时刻并推进收割基准 */
        fun markAssigned(slotIndices: IntArray, ptsUs: Long) {
            // Matching is by slot id value, not by position. Every position carrying one of the
            // given ids is marked.
            for (i in indices.indices) if (indices[i] in slotIndices) assigned[i] = true
            lastHarvestedPtsUs = ptsUs
        }

        private companion object {
            const val UNSET_PTS_US = -1L
        }
    }

    class CaptureRequest internal constructor(
        val expectedSourceGeneration: Long,
        val targetRevisionBeforeSeek: Long,
        val requestedTargetUs: Long,
        val maxDimension: Int,
        private val excludedPtsUs: LongArray,
        private val sweep: SweepSlots? = null,
    ) {
        /**
         * Counted down exactly once, by either successful final completion or failure, which is
         * what await waits on.
         */
        private val completed = CountDownLatch(1)
        private val sweepCaptures = mutableListOf<SweepCapture>()
        private var claimedSlotIndices = intArrayOf()
        /**
         * Defaults to true so a single-time request completes on its first valid claim; only
         * sweeps set it per frame.
         */
        private var claimedFinal = true
        private var boundTargetRevision = UNBOUND_TARGET_REVISION
        private var boundTargetUs = UNBOUND_TARGET_US
        private var claimedTargetRevision = UNBOUND_TARGET_REVISION
        private var claimedTargetUs = UNBOUND_TARGET_US
        private var claimedPresentationTimeUs = UNSET_PRESENTATION_TIME_US
        /**
         * All of the mutable fields above are read and written only inside synchronized(this).
         */
        private var state = STATE_PENDING

        /**
         * failure and result are volatile because await and failure() read them without taking the
         * lock.
         */
        @Volatile
        private var failure: Throwable? = null

        @Volatile
        private var result: CaptureResult? = null

        fun isSweep(): Boolean = sweep != null

        internal fun bindTargetEpoch(sourceGeneration: Long, targetRevision: Long, targetUs: Long): Boolean =
            synchronized(this) {
                // Binding needs a revision newer than the one before the seek and newer than any
                // earlier binding. With targetRevisionBeforeSeek 5, binding 6 succeeds, binding 6
                // again fails, and binding 7 replaces it.
                if (
                    state != STATE_PENDING ||
                    sourceGeneration != expectedSourceGeneration ||
                    targetUs < 0L ||
                    targetRevision <= targetRevisionBeforeSeek ||
                    targetRevision <= boundTargetRevision
                ) {
                    return false
                }
                boundTargetRevision = targetRevision
                boundTargetUs = targetUs
                true
            }

        internal fun claimIfMatches(
            sourceGeneration: Long,
            targetRevision: Long,
            targetUs: Long,
            contentPtsUs: Long,
        ): Boolean = synchronized(this) {
            // A frame is refused if no epoch is bound, if it belongs to another epoch, or if its
            // PTS lies under 100000 µs from an excluded PTS. For example, excluded 2000000 rejects
            // a frame at 2050000.
            if (
                state != STATE_PENDING ||
                boundTargetRevision == UNBOUND_TARGET_REVISION ||
                sourceGeneration != expectedSourceGeneration ||
                targetRevision != boundTargetRevision ||
                targetUs != boundTargetUs ||
                contentPtsUs < 0L ||
                excludedPtsUs.any { distance(contentPtsUs, it) < DISTINCT_FRAME_DELTA_US }
            ) {
                return false
            }
            val currentSweep = sweep
            if (currentSweep != null) {
                // 这一帧能收走的分配时刻；空集且尚未到请求时刻则不认领
                val slots = currentSweep.reachableSlots(contentPtsUs)
                // A frame at or past requestedTargetUs ends the sweep even when it reaches no
                // slot; earlier frames that reach no slot are left unclaimed.
                val isFinal = contentPtsUs >= requestedTargetUs
                if (!isFinal && slots.isEmpty()) return false
                claimedSlotIndices = slots
                claimedFinal = isFinal
            }
            // The claimed epoch and PTS are stored so validate can require the delivered frame to
            // echo them exactly.
            claimedTargetRevision = targetRevision
            claimedTargetUs = targetUs
            claimedPresentationTimeUs = contentPtsUs
            state = STATE_CLAIMED
            true
        }

        internal fun complete(captureResult: CaptureResult): Boolean = synchronized(this) {
            // complete is accepted only right after a claim; a second completion or one without a
            // claim returns false.
            if (state != STATE_CLAIMED) return false
            val invalidReason = validate(captureResult)
            if (invalidReason != null) {
                // An invalid result fails the whole request, including any sweep, not just this
                // frame.
                failLocked(invalidReason)
                return false
            }
            val currentSweep = sweep
            if (currentSweep != null) {
                // 记下这一帧收走的整组时刻并推进收割基准；非末帧回到待认领状态，继续等下一帧
                if (claimedSlotIndices.isNotEmpty()) {
                    sweepCaptures += SweepCapture(captureResult.requestedFrame, claimedSlotIndices)
                    currentSweep.markAssigned(claimedSlotIndices, captureResult.requestedFrame.presentationTimeUs)
                }
                claimedSlotIndices = intArrayOf()
                // For a non-final sweep frame, the bound epoch is kept, so the next decoded frame
                // with the same revision and target can claim again.
                if (!claimedFinal) {
                    state = STATE_PENDING
                    return true
                }
            }
            // For a sweep, result is the final frame's CaptureResult; the per-slot frames are only
            // available via drainSweepCaptures.
            result = captureResult
            state = STATE_COMPLETED
            completed.countDown()
            return true
        }

        fun drainSweepCaptures(): List<SweepCapture> =
            synchronized(this) {
                // Returns a snapshot and clears the list, so each SweepCapture is handed out once.
                if (sweepCaptures.isEmpty()) emptyList() else sweepCaptures.toList().also { sweepCaptures.clear() }
            }

        fun isDone(): Boolean = isTerminal()

        fun failure(): Throwable? = failure

        internal fun fail(cause: Throwable): Boolean = synchronized(this) {
            // Failure is accepted from PENDING or CLAIMED, so cancelling also works mid-frame.
            if (state == STATE_COMPLETED || state == STATE_FAILED) return false
            failLocked(cause)
            return true
        }

        internal fun isTerminal(): Boolean = synchronized(this) {
            state == STATE_COMPLETED || state == STATE_FAILED
        }

        fun await(timeoutMs: Long): CaptureResult {
            check(timeoutMs > 0L)
            // A timeout throws here but leaves the request registered and pending; the controller
            // slot is freed only through cancel, failure or completion.
            if (!completed.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw IllegalStateException("timeline thumbnail GPU capture timed out")
            }
            failure?.let {
                // Exceptions are rethrown unchanged, while other Throwables are wrapped in an
                // IllegalStateException.
                if (it is Exception) throw it
                throw IllegalStateException("timeline thumbnail GPU capture failed", it)
            }
            return result ?: throw IllegalStateException("timeline thumbnail GPU capture returned no frame")
        }

        fun acceptsOpeningCompanion(ptsUs: Long): Boolean {
            if (sweep != null) return false  // 开头伴生帧仅单时刻 capture 用
            // Only the excluded list is checked here; distance from the requested frame is
            // enforced later in validate.
            return ptsUs >= 0L && excludedPtsUs.all { distance(ptsUs, it) >= DISTINCT_FRAME_DELTA_US }
        }

        fun isClaimed(): Boolean = synchronized(this) { state == STATE_CLAIMED }

        fun diagnosticState(): String = synchronized(this) {
            "source=$expectedSourceGeneration beforeRevision=$targetRevisionBeforeSeek " +
                "boundRevision=$boundTargetRevision claimedRevision=$claimedTargetRevision " +
                "requestedTargetUs=$requestedTargetUs boundTargetUs=$boundTargetUs " +
                "claimedTargetUs=$claimedTargetUs state=$state sweep=${sweep != null}"
        }

        private fun validate(captureResult: CaptureResult): IllegalArgumentException? {
            val requestedFrame = captureResult.requestedFrame
            if (
                requestedFrame.sourceGeneration != expectedSourceGeneration ||
                requestedFrame.targetRevision != claimedTargetRevision ||
                requestedFrame.targetUs != claimedTargetUs ||
                requestedFrame.presentationTimeUs != claimedPresentationTimeUs
            ) {
                return IllegalArgumentException("requested thumbnail frame does not match its claimed source/target epoch")
            }
            // Frames smaller than maxDimension are accepted; only larger ones are refused.
            if (requestedFrame.dimension > maxDimension) {
                return IllegalArgumentException("requested thumbnail frame exceeds the requested maximum dimension")
            }
            if (!isDistinctFromExcluded(requestedFrame.presentationTimeUs)) {
                return IllegalArgumentException("requested thumbnail frame must be distinct from excluded frames")
            }
            val openingFrame = captureResult.openingFrame
            if (openingFrame != null) {
                // The opening frame must share the generation and dimension, but its revision and
                // target are not compared with the claim.
                if (
                    openingFrame.sourceGeneration != expectedSourceGeneration ||
                    openingFrame.dimension != requestedFrame.dimension
                ) {
                    return IllegalArgumentException("opening thumbnail frame does not match the requested source/dimension")
                }
                if (
                    distance(openingFrame.presentationTimeUs, requestedFrame.presentationTimeUs) < DISTINCT_FRAME_DELTA_US ||
                    !isDistinctFromExcluded(openingFrame.presentationTimeUs)
                ) {
                    return IllegalArgumentException("opening thumbnail frame must be distinct from requested and excluded frames")
                }
            }
            return null
        }

        private fun isDistinctFromExcluded(candidatePtsUs: Long): Boolean =
            excludedPtsUs.none { distance(candidatePtsUs, it) < DISTINCT_FRAME_DELTA_US }

        /**
         * Callers must already hold the monitor; the countDown wakes await, which then sees
         * failure set.
         */
        private fun failLocked(cause: Throwable) {
            failure = cause
            state = STATE_FAILED
            completed.countDown()
        }

        private companion object {
            const val UNBOUND_TARGET_REVISION = -1L
            const val UNBOUND_TARGET_US = -1L
            const val UNSET_PRESENTATION_TIME_US = -1L
            const val STATE_PENDING = 0
            const val STATE_CLAIMED = 1
            const val STATE_COMPLETED = 2
            const val STATE_FAILED = 3
        }
    }

    // distance：差值溢出时返回 Long.MAX_VALUE，视为不相近
    private companion object {
        const val MAX_DIMENSION = 1024
        const val RGBA_BYTES = 4L
        // 两帧 PTS 相距小于它即视为同一帧
        const val DISTINCT_FRAME_DELTA_US = 100_000L

        /**
         * Each branch keeps the difference only if it did not wrap. For first = Long.MAX_VALUE and
         * second = -1, the subtraction goes negative, so the else branch returns Long.MAX_VALUE.
         */
        fun distance(first: Long, second: Long): Long = when {
            first >= second && (first - second) >= 0L -> first - second
            first < second && (second - first) >= 0L -> second - first
            else -> Long.MAX_VALUE
        }
    }
}
