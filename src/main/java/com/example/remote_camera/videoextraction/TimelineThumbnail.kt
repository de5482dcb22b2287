/*
 * Flips a square RGBA image stored bottom row first into top-down packed ARGB ints, checking first
 * that the buffer holds exactly four bytes per pixel.
 */
package com.example.remote_camera.videoextraction

/**
 * Converts bottom-up RGBA bytes of a square image into top-down ARGB pixels.
 */
fun rgbaBottomUpToArgb(rgbaBottomUp: ByteArray, dimension: Int): IntArray {
    require(dimension > 0)
    // The pixel count is computed as a Long so that a large dimension is rejected by the next
    // check instead of overflowing the IntArray size.
    val pixelCount = dimension.toLong() * dimension.toLong()
    require(pixelCount <= Int.MAX_VALUE.toLong())
    require(rgbaBottomUp.size.toLong() == pixelCount * 4L)
    val out = IntArray(pixelCount.toInt())
    for (y in 0 until dimension) {
        // Output row y reads source row dimension-1-y; with dimension 4, output row 0 comes from
        // source row 3.
        val srcRow = dimension - 1 - y
        for (x in 0 until dimension) {
            val source = (srcRow * dimension + x) * 4
            val red = rgbaBottomUp[source].toInt() and 0xff
            val green = rgbaBottomUp[source + 1].toInt() and 0xff
            val blue = rgbaBottomUp[source + 2].toInt() and 0xff
            val alpha = rgbaBottomUp[source + 3].toInt() and 0xff
            out[y * dimension + x] = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
        }
    }
    return out
}
