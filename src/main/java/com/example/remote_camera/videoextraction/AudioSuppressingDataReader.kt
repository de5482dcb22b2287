/*
 * Passes reads through to an upstream DataReader and lets ProgramStreamAudioSuppressor rewrite the
 * newly read bytes in place before the caller sees them.
 */
package com.example.remote_camera.videoextraction

import androidx.media3.common.DataReader
import androidx.media3.common.util.UnstableApi

@UnstableApi
internal class AudioSuppressingDataReader(
    private val upstream: DataReader,
    private val suppressor: ProgramStreamAudioSuppressor = ProgramStreamAudioSuppressor(),
) : DataReader {
    override fun read(
        target: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        val bytesRead = upstream.read(target, offset, length)
        // Zero or negative results, such as end of input, skip rewriting, and only the bytes from
        // offset to offset plus bytesRead are touched.
        if (bytesRead > 0) {
            suppressor.rewrite(target, offset, bytesRead)
        }
        return bytesRead
    }
}
