/*
 * Coordinates one exact-frame GPU readback between a waiting caller and the GL pipeline thread.
 * The caller reserves a CaptureRequest with requestExactFrame and then blocks in
 * CaptureRequest.await. The pipeline side matches the request against a final-frame token through
 * consumeCaptureRequest, which claims it, and later reports completeCapture or failCapture. The
 * pending slot holds at most one request. It is cleared when that request reaches a completed or
 * failed state, or when it is cancelled, and only then can another request be made.
 */
package com.example.remote_camera.videoextraction;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Synchronous capture rendezvous for the final GPU frame. */
public final class FullResolutionFrameTapController {
  /**
   * One millisecond of PTS slack: an expected PTS of 33_366 matches a token at 34_000 (distance
   * 634) but not one at 35_000 (distance 1_634).
   */
  private static final long EXACT_FRAME_TOLERANCE_US = 1_000L;

  /**
   * The single reservation slot; requests enter it only through compareAndSet from null.
   */
  private final AtomicReference<CaptureRequest> pending = new AtomicReference<>();

  /**
   * Reserve at most one exact-frame capture. It is consumed only for a claimed
   * final frame whose PTS and generations match.
   */
  public CaptureRequest requestExactFrame(
      long expectedPtsUs,
      float linearReferenceNits,
      long expectedSourceGeneration,
      long expectedTargetRevision) {
    // NaN and infinite values are rejected, and the peak must lie between SDR_WHITE_NITS and
    // 10,000 nits inclusive.
    if (!Float.isFinite(linearReferenceNits)
        || linearReferenceNits < Media3VideoFormatPolicy.SDR_WHITE_NITS
        || linearReferenceNits > 10_000f) {
      throw new IllegalArgumentException("linear reference peak is invalid");
    }
    // A negative expected PTS is clamped to 0 before matching.
    CaptureRequest request = new CaptureRequest(
        Math.max(0L, expectedPtsUs),
        linearReferenceNits,
        expectedSourceGeneration,
        expectedTargetRevision);
    // Fails whenever any request still occupies the slot, whether it is pending or already
    // claimed.
    if (!pending.compareAndSet(null, request)) {
      throw new IllegalStateException("another exact-frame capture is active");
    }
    return request;
  }

  public CaptureRequest consumeCaptureRequest(GopPreviewController.FinalFrameToken token) {
    // The request is read but not removed; it stays in the slot until it reaches a terminal state
    // or is cancelled.
    CaptureRequest request = pending.get();
    if (request == null
        || token == null
        || !token.isActive()
        || token.sourceGeneration != request.expectedSourceGeneration
        || token.targetRevision != request.expectedTargetRevision
        || distance(token.codedPtsUs, request.expectedPtsUs) > EXACT_FRAME_TOLERANCE_US) {
      return null;
    }
    // claim succeeds only from the pending state, so only the first matching token obtains the
    // request; later frames get null.
    return request.claim(token) ? request : null;
  }

  public boolean completeCapture(CaptureRequest request, CapturedLinearFrame frame) {
    if (request == null) {
      return false;
    }
    // If the frame does not carry the claimed token, complete throws and the slot is left
    // untouched.
    boolean completed = request.complete(frame);
    if (request.isTerminal()) {
      // Clears the slot only if it still holds this very request, so a newer reservation made
      // after a cancel is kept.
      pending.compareAndSet(request, null);
    }
    return completed;
  }

  public void failCapture(CaptureRequest request, Throwable throwable) {
    if (request != null) {
      request.fail(throwable);
      if (request.isTerminal()) {
        pending.compareAndSet(request, null);
      }
    }
  }

  /** Fail one caller-owned request without disturbing a later capture. */
  public void cancel(CaptureRequest request, String reason) {
    // Does nothing when the request is no longer the one in the slot, for example after completion
    // cleared it.
    if (pending.compareAndSet(request, null)) {
      request.fail(new IllegalStateException(reason));
    }
  }

  /** Fail the active request, if any. */
  public void cancelAll(String reason) {
    // The slot is emptied before failing, so waiters woken by the failure can reserve again at
    // once.
    CaptureRequest request = pending.getAndSet(null);
    if (request != null) {
      request.fail(new IllegalStateException(reason));
    }
  }

  private static long distance(long left, long right) {
    return left >= right ? left - right : right - left;
  }

  public static final class CaptureRequest {
    /**
     * Lifecycle: PENDING moves to CLAIMED and then COMPLETED, and PENDING or CLAIMED can move to
     * FAILED. The latch opens once, on entry to a terminal state.
     */
    private static final int STATE_PENDING = 0;
    private static final int STATE_CLAIMED = 1;
    private static final int STATE_COMPLETED = 2;
    private static final int STATE_FAILED = 3;

    private final CountDownLatch completed = new CountDownLatch(1);
    private final long expectedPtsUs;
    private final float linearReferenceNits;
    private final long expectedSourceGeneration;
    private final long expectedTargetRevision;
    /**
     * Guarded by this object's monitor. The fields below are volatile so that await and
     * getClaimedFinalFrameToken can read them without the lock.
     */
    private int state = STATE_PENDING;
    volatile GopPreviewController.FinalFrameToken claimedFinalFrameToken;
    private volatile CapturedLinearFrame frame;
    private volatile Throwable failure;

    CaptureRequest(long expectedPtsUs, float linearReferenceNits, long expectedSourceGeneration,
        long expectedTargetRevision) {
      this.expectedPtsUs = expectedPtsUs;
      this.linearReferenceNits = linearReferenceNits;
      this.expectedSourceGeneration = expectedSourceGeneration;
      this.expectedTargetRevision = expectedTargetRevision;
    }

    float linearReferenceNits() { return linearReferenceNits; }

    /** The final-frame token claimed for this capture, or null before a claim. */
    public GopPreviewController.FinalFrameToken getClaimedFinalFrameToken() {
      return claimedFinalFrameToken;
    }

    synchronized boolean claim(GopPreviewController.FinalFrameToken token) {
      if (state != STATE_PENDING || token == null || !token.isActive()) {
        return false;
      }
      claimedFinalFrameToken = token;
      state = STATE_CLAIMED;
      return true;
    }

    synchronized boolean complete(CapturedLinearFrame capturedFrame) {
      // The token identity check runs before the state check, so a mismatched frame throws even
      // for a request that has already failed.
      if (capturedFrame == null || capturedFrame.finalFrameToken != claimedFinalFrameToken) {
        throw new IllegalArgumentException(
            "captured frame does not carry the claimed final-frame token");
      }
      if (state != STATE_CLAIMED) {
        return false;
      }
      // A token revoked between claim and completion turns the request into a failure instead of
      // delivering stale pixels.
      if (!capturedFrame.finalFrameToken.isActive()) {
        failLocked(new IllegalStateException("captured renderer frame was revoked"));
        return false;
      }
      frame = capturedFrame;
      state = STATE_COMPLETED;
      completed.countDown();
      return true;
    }

    synchronized boolean fail(Throwable throwable) {
      // Terminal states are final, so a late fail after completion is ignored and returns false.
      if (state == STATE_COMPLETED || state == STATE_FAILED) {
        return false;
      }
      failLocked(throwable);
      return true;
    }

    synchronized boolean isTerminal() {
      return state == STATE_COMPLETED || state == STATE_FAILED;
    }

    private void failLocked(Throwable throwable) {
      // A null cause is replaced, so await always finds a non-null failure after a failed capture.
      failure = throwable == null
          ? new IllegalStateException("exact-frame capture failed")
          : throwable;
      state = STATE_FAILED;
      completed.countDown();
    }

    public CapturedLinearFrame await(long timeoutMs) throws Exception {
      // A timeout leaves the request in the controller's slot, so further reservations keep
      // failing until cancel, cancelAll or a terminal state clears it.
      if (!completed.await(timeoutMs, TimeUnit.MILLISECONDS)) {
        throw new IllegalStateException("exact-frame GPU capture timed out");
      }
      Throwable failed = failure;
      if (failed != null) {
        // Exceptions are rethrown unchanged; other throwables, such as errors, are wrapped.
        if (failed instanceof Exception exception) {
          throw exception;
        }
        throw new IllegalStateException("exact-frame GPU capture failed", failed);
      }
      CapturedLinearFrame captured = frame;
      if (captured == null) {
        throw new IllegalStateException("exact-frame GPU capture returned no frame");
      }
      return captured;
    }
  }

  /**
   * Tightly packed pixels held in a shared reusable readback buffer.
   * Consume synchronously before the next capture.
   */
  public static final class CapturedLinearFrame {
    /** Positioned at the first byte and limited to the tightly packed frame. */
    public final ByteBuffer pixels;
    public final int width;
    public final int height;
    /**
     * The tap effect sets this to width times bytes per pixel, so rows carry no padding.
     */
    public final int rowStrideBytes;
    /**
     * This and sdrElectrical are mutually exclusive, as the constructor enforces; both may be
     * false.
     */
    public final boolean hdrLinearBt2020;
    /** True when the pixels are electrical (non-linear) SDR values. */
    public final boolean sdrElectrical;
    /** Rows are in OpenGL bottom-up readback order. */
    public final boolean verticalFlip;
    public final float linearReferenceNits;
    /** Coded PTS of the claimed final frame. */
    public final long presentationTimeUs;
    public final GopPreviewController.FinalFrameToken finalFrameToken;

    CapturedLinearFrame(ByteBuffer pixels, int width, int height, int rowStrideBytes,
        boolean hdrLinearBt2020, boolean sdrElectrical, boolean verticalFlip,
        float linearReferenceNits, long presentationTimeUs,
        GopPreviewController.FinalFrameToken finalFrameToken) {
      if (hdrLinearBt2020 && sdrElectrical) {
        throw new IllegalArgumentException(
            "an HDR linear frame cannot be electrical");
      }
      this.pixels = pixels;
      this.width = width;
      this.height = height;
      this.rowStrideBytes = rowStrideBytes;
      this.hdrLinearBt2020 = hdrLinearBt2020;
      this.sdrElectrical = sdrElectrical;
      this.verticalFlip = verticalFlip;
      this.linearReferenceNits = linearReferenceNits;
      this.presentationTimeUs = presentationTimeUs;
      this.finalFrameToken = finalFrameToken;
    }
  }
}
