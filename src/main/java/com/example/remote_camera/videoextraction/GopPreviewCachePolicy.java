/*
 * Stateless calculations for the GOP preview cache: timeline direction, per-texture byte cost, how
 * many frames fit a byte budget, and the budget left after reservations. It also picks which
 * cached timestamp to reuse (the nearest within a tolerance) and which to evict (the farthest
 * unprotected one).
 */
package com.example.remote_camera.videoextraction;

import java.util.Collection;

/** Pure sizing and selection helpers for the GOP preview cache. */
public final class GopPreviewCachePolicy {
  private GopPreviewCachePolicy() { }

  public static int direction(long anchorTimelineUs, long targetTimelineUs) {
    // Returns 1 when the target is after the anchor, -1 when it is before, and 0 when they are
    // equal.
    return Long.compare(targetTimelineUs, anchorTimelineUs);
  }

  public static long textureByteCount(int width, int height, boolean hdr) {
    if (width <= 0 || height <= 0) {
      return 0;
    }
    try {
      return Math.multiplyExact(
          Math.multiplyExact((long) width, height),
          hdr ? 8L : 4L);
    } catch (ArithmeticException overflow) {
      // Saturates on overflow, so capacityWithinBudget then sees a cost above any budget and
      // returns 0.
      return Long.MAX_VALUE;
    }
  }

  /** Convert a GPU byte budget into a frame-slot limit. */
  public static int capacityWithinBudget(
      int width, int height, boolean hdr, long maximumBytes, int requestedFrames) {
    if (maximumBytes <= 0 || requestedFrames <= 0) {
      return 0;
    }
    long bytes = textureByteCount(width, height, hdr);
    if (bytes <= 0 || bytes > maximumBytes) {
      return 0;
    }
    // A 1920x1080 SDR frame costs 8,294,400 bytes, so a 100,000,000-byte budget gives 12 slots,
    // capped at requestedFrames.
    return (int) Math.min(requestedFrames, maximumBytes / bytes);
  }

  public static long remainingBudget(long maximumBytes, long reservedBytes) {
    if (maximumBytes <= 0 || reservedBytes >= maximumBytes) {
      return 0;
    }
    // A negative reservation counts as zero, so the whole budget remains.
    return maximumBytes - Math.max(0, reservedBytes);
  }

  public static Long nearestWithin(
      long targetTimelineUs, Iterable<Long> timestampsUs, long toleranceUs) {
    Long best = null;
    long bestDistance = Long.MAX_VALUE;
    for (Long timestamp : timestampsUs) {
      long distance = Math.abs(timestamp - targetTimelineUs);
      // The strict comparison keeps the earliest timestamp on ties; null is returned when none
      // lies within the tolerance.
      if (distance <= toleranceUs && distance < bestDistance) {
        best = timestamp;
        bestDistance = distance;
      }
    }
    return best;
  }

  /** Select the unprotected timestamp farthest from the target as an eviction candidate. */
  public static Long farthestReusable(
      long targetTimelineUs,
      Iterable<Long> timestampsUs,
      Collection<Long> protectedTimestampsUs) {
    Long farthest = null;
    long farthestDistance = Long.MIN_VALUE;
    for (Long timestamp : timestampsUs) {
      if (protectedTimestampsUs.contains(timestamp)) {
        continue;
      }
      long distance = Math.abs(timestamp - targetTimelineUs);
      // The earliest timestamp wins ties; null is returned when the list is empty or every
      // timestamp is protected.
      if (distance > farthestDistance) {
        farthest = timestamp;
        farthestDistance = distance;
      }
    }
    return farthest;
  }

  public static boolean shouldPresentForward(
      long candidateSampleTimeUs, long lastFrameSampleTimeUs) {
    // Equal sample times do not count as forward.
    return candidateSampleTimeUs > lastFrameSampleTimeUs;
  }
}
