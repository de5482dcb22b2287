package com.example.remote_camera.videoextraction.moremenu

/**
 * Resolves the capture time stored for newly exported files.
 * When [useOriginalCaptureTime] is on and the source clip exposes a positive capture time,
 * it is used for DATE_TAKEN so the gallery sorts exports where they were captured.
 */
object ExportCaptureTimePolicy {
    /**
     * Picks the epoch-millis time written to DATE_TAKEN.
     *
     * @param useOriginalCaptureTime whether the source capture time should be kept.
     * @param sourceCaptureTimeMs the recording's capture epoch millis, or null if the
     *   container has no capture-time metadata.
     * @param nowMs the wall-clock fallback used when the flag is off or
     *   no positive source capture time exists.
     */
    fun dateTakenMs(
        useOriginalCaptureTime: Boolean,
        sourceCaptureTimeMs: Long?,
        nowMs: Long,
    ): Long {
        // Zero and negative source times count as missing, same as null. For example, flag on with
        // source 0 gives nowMs, and flag on with source 5000 gives 5000.
        return if (useOriginalCaptureTime && sourceCaptureTimeMs != null && sourceCaptureTimeMs > 0L) {
            sourceCaptureTimeMs
        } else {
            nowMs
        }
    }
}
