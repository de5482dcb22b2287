package com.example.remote_camera.videoextraction

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Pure sizing rules for video content surfaces: a pinned size is kept while it has the same
 * shape as the size that covers the container, and is replaced only when that shape changes.
 */
internal object VideoSurfaceSizePolicy {

    /** A size for positive measured bounds, otherwise null. */
    fun fromMeasuredBounds(width: Int, height: Int): VideoSurfaceSize? =
        if (width > 0 && height > 0) VideoSurfaceSize(width, height) else null

    /**
     * Zero-size or inverted bounds give null, like non-positive measured sizes.
     */
    fun fromLayoutBounds(left: Int, top: Int, right: Int, bottom: Int): VideoSurfaceSize? =
        fromMeasuredBounds(right - left, bottom - top)

    /**
     * Returns [pinnedSize] when no covering size can be computed or when it has the same shape
     * as the covering size; otherwise the covering size.
     */
    fun stabilizedSize(
        pinnedSize: VideoSurfaceSize?,
        measuredSize: VideoSurfaceSize?,
        containerSize: VideoSurfaceSize?,
        contentAspectRatio: Float,
    ): VideoSurfaceSize? {
        // With no measured size, the pinned size is returned as is, even when it is null.
        val targetSize = coveringSize(measuredSize, containerSize, contentAspectRatio) ?: return pinnedSize
        // Pinned 1000x500 against target 1008x504 have the same shape, so the pinned size stays
        // and small measurement changes do not resize the surface.
        return pinnedSize?.takeIf { sameShape(it, targetSize) } ?: targetSize
    }

    private fun coveringSize(
        measuredSize: VideoSurfaceSize?,
        containerSize: VideoSurfaceSize?,
        contentAspectRatio: Float,
    ): VideoSurfaceSize? {
        measuredSize ?: return null
        val container = containerSize ?: return measuredSize
        // With no usable content ratio, the measured size is scaled uniformly until both sides
        // reach the container. Measured 100x50 in a 300x300 container gives scale 6, so 600x300.
        if (!contentAspectRatio.isFinite() || contentAspectRatio <= 0f) {
            val scale = maxOf(
                container.width.toDouble() / measuredSize.width,
                container.height.toDouble() / measuredSize.height,
            )
            if (scale <= 1.0) {
                // The measured size already covers the container.
                return measuredSize
            }
            return VideoSurfaceSize(
                width = ceil(measuredSize.width * scale).toInt(),
                height = ceil(measuredSize.height * scale).toInt(),
            )
        }

        // Content wider than the container keeps the container height and overflows in width. A
        // 1080x1920 container at 16:9 gives 3413x1920, because toInt truncates.
        return if (contentAspectRatio > container.width.toFloat() / container.height) {
            VideoSurfaceSize(
                width = (container.height * contentAspectRatio).toInt(),
                height = container.height,
            )
        } else {
            VideoSurfaceSize(
                width = container.width,
                height = (container.width / contentAspectRatio).toInt(),
            )
        }
    }

    // Aspect ratios equal within 1%.
    private fun sameShape(first: VideoSurfaceSize, second: VideoSurfaceSize): Boolean {
        val firstAspect = first.width.toDouble() / first.height
        val secondAspect = second.width.toDouble() / second.height
        // The tolerance is relative to the larger aspect, so the check gives the same result
        // whichever argument comes first.
        return abs(firstAspect - secondAspect) <= maxOf(firstAspect, secondAspect) * ASPECT_TOLERANCE
    }

    /** The settled size if there is one, otherwise the measured size. */
    fun immediateResumeSize(
        settledSize: VideoSurfaceSize?,
        measuredSize: VideoSurfaceSize?,
    ): VideoSurfaceSize? = settledSize ?: measuredSize

    private const val ASPECT_TOLERANCE = 0.01
}
