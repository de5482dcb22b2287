/*
 * Records accepted anchors in capture order, taking a candidate only if its timestamp passes
 * isDistinctRepresentative against earlier ones, so both lists stay the same length and aligned.
 */
package com.example.remote_camera.videoextraction

class TimelineThumbnailCaptureProgress {
    private val completed: MutableList<Int> = mutableListOf()
    private val captured: MutableList<Long> = mutableListOf()

    /**
     * Both getters return the backing lists, so callers see later records.
     */
    val completedAnchorIndices: List<Int> get() = completed

    val capturedPtsUs: List<Long> get() = captured

    fun tryRecord(anchorIndex: Int, candidatePtsUs: Long): Boolean {
        if (!TimelineThumbnailBootstrap.isDistinctRepresentative(candidatePtsUs, captured)) return false
        completed += anchorIndex
        captured += candidatePtsUs
        return true
    }
}
