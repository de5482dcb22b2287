/*
 * Holds the frame times, in microseconds, that were submitted to the encoder, and checks the times
 * read back from the encoded output against them. The constructor requires a non-empty,
 * non-negative, strictly increasing list.
 */
package com.example.remote_camera.videoextraction

import kotlin.math.abs

internal class EncodedVideoTimeline(submittedTimesUs: List<Long>) {
    /**
     * The list is copied so that later changes to the caller's list cannot undo the checks in
     * init.
     */
    val submittedTimesUs: List<Long> = submittedTimesUs.toList()

    init {
        require(this.submittedTimesUs.isNotEmpty()) { "No encoded video frames" }
        require(this.submittedTimesUs.first() >= 0L)
        this.submittedTimesUs.zipWithNext().forEach { (first, second) ->
            require(second > first) { "Encoded frame times must increase" }
        }
    }

    val firstTimeUs: Long = submittedTimesUs.first()

    fun restore(intermediateTimesUs: List<Long>, quantizationUs: Long): List<Long> {
        require(quantizationUs >= 0L)
        check(intermediateTimesUs.size == submittedTimesUs.size) { "Encoded frame count changed" }
        intermediateTimesUs.zipWithNext().forEach { (first, second) ->
            check(second > first) { "Reordered encoded frames" }
        }
        val outputFirstTimeUs = intermediateTimesUs.first()
        check(outputFirstTimeUs >= 0L)
        // For example, submitted times [5000, 38333] and output [0, 33300] with a quantization of
        // 100 give an expected offset of 33333 and an actual offset of 33300; the difference of 33
        // passes.
        intermediateTimesUs.forEachIndexed { index, actualUs ->
            val expectedUs = submittedTimesUs[index] - firstTimeUs
            val actualOffsetUs = actualUs - outputFirstTimeUs
            check(actualOffsetUs >= 0L && abs(actualOffsetUs - expectedUs) <= quantizationUs) {
                "Encoded frame timing changed at $index: expected=$expectedUs actual=$actualOffsetUs"
            }
        }
        // The submitted times are returned instead of the output times, so the original values
        // replace the quantized ones.
        return submittedTimesUs.toList()
    }
}
