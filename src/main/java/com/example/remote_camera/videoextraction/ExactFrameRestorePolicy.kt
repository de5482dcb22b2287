/*
 * Returns consumedPtsUs only when both generations equal the expected one and the target revision
 * and consumed serial have moved past their pre-restore values. The consumed revision must also
 * match, and the target must lie within 1 ms of the selected one. Otherwise it returns null.
 */
package com.example.remote_camera.videoextraction

internal object ExactFrameRestorePolicy {
    private const val TARGET_MATCH_TOLERANCE_US = 1_000L

    fun authoritativeConsumedPts(
        selectedTargetUs: Long,
        expectedSourceGeneration: Long,
        sourceGeneration: Long,
        revisionBeforeRestore: Long,
        targetRevision: Long,
        targetUs: Long,
        consumedSerialBeforeRestore: Long,
        consumedSerial: Long,
        consumedPtsUs: Long,
        consumedSourceGeneration: Long = sourceGeneration,
        consumedTargetRevision: Long = targetRevision,
    ): Long? {
        if (
            sourceGeneration != expectedSourceGeneration ||
            consumedSourceGeneration != expectedSourceGeneration ||
            targetRevision <= revisionBeforeRestore ||
            consumedTargetRevision != targetRevision ||
            consumedSerial <= consumedSerialBeforeRestore ||
            consumedPtsUs < 0L
        ) {
            return null
        }
        // For example, a selected target of 500 gives the range 0 to 1500.
        val targetMinUs = (selectedTargetUs - TARGET_MATCH_TOLERANCE_US)
            .coerceAtLeast(0L)
        // Near Long.MAX_VALUE the upper bound is capped, so adding the tolerance cannot overflow.
        val targetMaxUs = if (selectedTargetUs > Long.MAX_VALUE -
            TARGET_MATCH_TOLERANCE_US
        ) {
            Long.MAX_VALUE
        } else {
            selectedTargetUs + TARGET_MATCH_TOLERANCE_US
        }
        if (targetUs !in targetMinUs..targetMaxUs) return null
        return consumedPtsUs
    }
}
