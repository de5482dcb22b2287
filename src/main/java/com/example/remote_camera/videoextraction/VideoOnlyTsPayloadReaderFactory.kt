/*
 * Wraps another TS payload reader factory so that only elementary streams of the four listed video
 * stream types get readers. Initial readers come unchanged from the delegate.
 */
package com.example.remote_camera.videoextraction

import android.util.SparseArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ts.TsPayloadReader

@OptIn(UnstableApi::class)
class VideoOnlyTsPayloadReaderFactory(
    private val delegate: TsPayloadReader.Factory,
) : TsPayloadReader.Factory {
    override fun createInitialPayloadReaders(): SparseArray<TsPayloadReader> {
        return delegate.createInitialPayloadReaders()
    }

    override fun createPayloadReader(streamType: Int, esInfo: TsPayloadReader.EsInfo): TsPayloadReader? {
        return if (streamType in VIDEO_STREAM_TYPES) {
            delegate.createPayloadReader(streamType, esInfo)
        } else {
            // A null reader means this stream is not read at all, so every stream type outside the
            // set is dropped.
            null
        }
    }

    private companion object {
        val VIDEO_STREAM_TYPES = setOf(
            0x02, // MPEG-2 video
            0x10, // MPEG-4 video
            0x1b, // H.264/AVC
            0x24, // H.265/HEVC
        )
    }
}
