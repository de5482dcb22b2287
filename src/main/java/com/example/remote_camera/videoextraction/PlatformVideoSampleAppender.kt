/*
 * Pushes exactly length bytes from a DataReader into a Media3 TrackOutput, looping because
 * sampleData may take fewer bytes per call; on success it returns length.
 */
package com.example.remote_camera.videoextraction

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.extractor.TrackOutput

import java.io.IOException

/** Appends a whole packet to the track output, failing if Media3 stops accepting bytes. */
object PlatformVideoSampleAppender {
    @Throws(IOException::class)
    fun append(output: TrackOutput, reader: DataReader, length: Int): Int {
        var bytesAppended = 0
        while (bytesAppended < length) {
            val appended = output.sampleData(reader, length - bytesAppended, false)
            // Zero or end of input stops with IOException rather than looping forever or leaving a
            // short sample.
            if (appended == C.RESULT_END_OF_INPUT || appended <= 0) {
                throw IOException("Media3 accepted only $bytesAppended of $length sample bytes")
            }
            bytesAppended += appended
        }
        return bytesAppended
    }
}
