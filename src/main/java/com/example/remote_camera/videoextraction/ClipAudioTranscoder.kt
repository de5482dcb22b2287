/*
 * Decodes the first audio track of a source from the seek point before startUs up to endUs, and
 * re-encodes the decoded PCM as AAC-LC into an MP4 muxer. One loop per pass feeds one compressed
 * sample to the decoder, takes at most one decoder output, and then drains everything the encoder
 * has ready. The decoder's format announcement creates the encoder and muxer, and the encoder's
 * format announcement adds the track and starts the muxer, so no sample is written before both
 * have happened. Output timestamps are rebuilt from a running count of AAC frames rather than
 * copied from the source. The finally block releases every codec and deletes the output when no
 * audio was written.
 */
package com.example.remote_camera.videoextraction

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Re-encodes the first audio track of a source range into an MP4 file with an AAC track.
 */
object ClipAudioTranscoder {

    /**
     * Wait limit for each dequeue call: 10 ms, after which the loops re-run checkActive.
     */
    private const val TIMEOUT_US = 10_000L
    /**
     * Scaled by the channel count in createAacEncoder; stereo gets 192_000 bit/s.
     */
    private const val BITRATE_PER_CHANNEL = 96_000
    private const val MAX_ENCODER_INPUT_BYTES = 65_536
    /**
     * Samples per channel in one AAC-LC frame; at 48_000 Hz one frame spans 1024 * 1_000_000 /
     * 48_000 = 21_333 µs.
     */
    private const val AAC_FRAME_SAMPLES = 1024L

    /**
     * @param checkActive called on every loop iteration; should throw to abort.
     * The output file is deleted unless some audio was written to it.
     * @return false when no audio was written, e.g. the source has no audio track.
     */
    @Throws(IOException::class)
    fun transcodeToAac(
        context: Context,
        source: Uri,
        startUs: Long,
        durationUs: Long,
        output: File,
        checkActive: () -> Unit = {},
    ): Boolean {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        var completed = false
        var wroteAudio = false

        try {
            extractor.setDataSource(context, source, null)
            val inputTrack = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: return false

            val inputFormat = extractor.getTrackFormat(inputTrack)
            extractor.selectTrack(inputTrack)
            // Landing on a sync sample at or before startUs lets the decoder start cleanly; audio
            // decoded from before startUs is dropped later by the inRange test.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            decoder = MediaCodec.createDecoderByType(
                checkNotNull(inputFormat.getString(MediaFormat.KEY_MIME))
            )
            decoder.configure(inputFormat, null, null, 0)
            decoder.start()

            // End is exclusive: with startUs 2_000_000 and durationUs 3_000_000, a sample at
            // 5_000_000 ends the input.
            val endUs = startUs + durationUs
            val bufferInfo = MediaCodec.BufferInfo()
            var inputEnded = false
            var decoderEnded = false
            var outputTrack = -1
            var sampleRate = 0
            // Source time of the first extracted sample at or after startUs;
            // origin of the output timeline.
            var sourceStartUs = -1L
            var lastOutputUs = Long.MIN_VALUE
            var encodedFrames = 0L

            while (!completed) {
                checkActive()

                if (!inputEnded) {
                    val inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val buffer = checkNotNull(decoder.getInputBuffer(inputIndex))
                        val size = extractor.readSampleData(buffer, 0)
                        val sampleTime = extractor.sampleTime
                        // A negative size or time means the extractor is exhausted; either case,
                        // or passing endUs, sends one empty end-of-stream buffer and stops
                        // feeding.
                        if (size < 0 || sampleTime < 0 || sampleTime >= endUs) {
                            decoder.queueInputBuffer(
                                inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputEnded = true
                        } else {
                            // Samples between the sync point and startUs are decoded but do not
                            // set the origin.
                            if (sourceStartUs < 0 && sampleTime >= startUs) {
                                sourceStartUs = sampleTime
                            }
                            decoder.queueInputBuffer(inputIndex, 0, size, sampleTime, 0)
                            // The extractor advances only after a buffer is queued, so when no
                            // input buffer is free the same sample is read again next pass.
                            extractor.advance()
                        }
                    }
                }

                if (!decoderEnded) {
                    val decoderOutputIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val decodedFormat = decoder.outputFormat
                        // A repeated format change replaces the encoder and muxer, so the previous
                        // ones are released first.
                        encoder?.let { runCatching { it.stop() }; runCatching { it.release() } }
                        muxer?.let { if (muxerStarted) runCatching { it.stop() }; runCatching { it.release() } }
                        muxerStarted = false
                        // The encoder takes the decoded sample rate and channel count; sampleRate
                        // also feeds the timestamp formula below.
                        sampleRate = decodedFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        encoder = createAacEncoder(
                            sampleRate = sampleRate,
                            channelCount = decodedFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                        )
                        muxer = MediaMuxer(
                            output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
                        )
                    } else if (decoderOutputIndex >= 0) {
                        // Throws IllegalStateException if decoded audio arrives before any format
                        // change has created an encoder.
                        val currentEncoder = checkNotNull(encoder) {
                            "decoder produced audio before announcing its format"
                        }
                        val decoded = checkNotNull(decoder.getOutputBuffer(decoderOutputIndex))
                        // Decoded audio before the requested start is dropped; an
                        // empty buffer still passes so its end-of-stream flag
                        // reaches the encoder.
                        val inRange = bufferInfo.presentationTimeUs >= startUs ||
                            bufferInfo.size == 0
                        if (inRange) {
                            feedEncoder(currentEncoder, decoded, bufferInfo, checkActive)
                        }
                        decoder.releaseOutputBuffer(decoderOutputIndex, false)
                        // An end-of-stream flag on a dropped buffer never reached feedEncoder, so
                        // the encoder's end of stream is queued separately here.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            if (!inRange) {
                                feedEncoderEnd(currentEncoder, checkActive)
                            }
                            decoderEnded = true
                        }
                    }
                }

                val currentEncoder = encoder
                // Drains every output the encoder has ready: one decoded buffer can encode to several
                // frames, and output left in the encoder stops it taking the input feedEncoder waits for.
                while (currentEncoder != null && !completed) {
                    val encoderOutputIndex = currentEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    if (encoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The encoder's output format carries what the muxer needs for the track;
                        // addTrack must precede start, and writes are skipped until muxerStarted
                        // is set.
                        outputTrack = checkNotNull(muxer).addTrack(currentEncoder.outputFormat)
                        muxer.start()
                        muxerStarted = true
                    } else if (encoderOutputIndex >= 0) {
                        val encoded = checkNotNull(currentEncoder.getOutputBuffer(encoderOutputIndex))
                        // Codec-config buffers are not written as samples; empty buffers and those
                        // arriving before the muxer starts are released without counting a frame.
                        if (
                            bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 &&
                            bufferInfo.size > 0 && muxerStarted && sampleRate > 0
                        ) {
                            // Output timestamps count whole AAC frames from the
                            // source-clock origin.
                            val origin = maxOf(sourceStartUs, startUs)
                            // Example: origin 2_010_000, sampleRate 44_100, frame 3 gives
                            // 2_010_000 + 3_072_000_000 / 44_100 = 2_079_659.
                            val presentationUs = origin +
                                (AAC_FRAME_SAMPLES * encodedFrames * 1_000_000L) / sampleRate
                            // Throws IllegalStateException unless each written timestamp is
                            // strictly greater than the previous one.
                            check(presentationUs > lastOutputUs) {
                                "Non-increasing transcoded audio"
                            }
                            bufferInfo.presentationTimeUs = presentationUs
                            checkNotNull(muxer).writeSampleData(outputTrack, encoded, bufferInfo)
                            encodedFrames++
                            lastOutputUs = presentationUs
                            wroteAudio = true
                        }
                        currentEncoder.releaseOutputBuffer(encoderOutputIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            // Encoder end of stream is the normal exit of both loops.
                            completed = true
                        }
                    } else {
                        // Any other negative index, such as no output ready yet, returns control
                        // to the outer loop so the decoder can be fed again.
                        break
                    }
                }
                // Without an encoder the drain loop never sets completed, so this break ends the
                // outer loop when the decoder finished without announcing a format.
                if (inputEnded && decoderEnded && encoder == null) break
            }
            return wroteAudio
        } finally {
            // Each step is wrapped in runCatching so one failing stop or release does not skip the
            // rest; stop is called only on a started muxer.
            muxer?.let {
                if (muxerStarted) runCatching { it.stop() }
                runCatching { it.release() }
            }
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { extractor.release() }
            // Runs on exceptions and aborts too, so no partial file without audio is left.
            if (!wroteAudio) output.delete()
        }
    }

    /**
     * Returns a configured, started AAC-LC encoder; the caller owns stopping and releasing it.
     */
    private fun createAacEncoder(
        sampleRate: Int,
        channelCount: Int,
    ): MediaCodec {
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount,
        ).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, BITRATE_PER_CHANNEL * channelCount)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_ENCODER_INPUT_BYTES)
        }
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }

    /**
     * Copies one decoded buffer into as many encoder input buffers as needed, then forwards its
     * end-of-stream flag; every chunk carries the same presentation time, since output times are
     * rebuilt from the frame count.
     */
    private fun feedEncoder(
        encoder: MediaCodec,
        decoded: ByteBuffer,
        info: MediaCodec.BufferInfo,
        checkActive: () -> Unit,
    ) {
        // Restricting the view to offset..offset+size makes hasRemaining track the bytes still to
        // copy.
        decoded.position(info.offset)
        decoded.limit(info.offset + info.size)
        while (decoded.hasRemaining()) {
            checkActive()
            val inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
            // Keeps retrying until the encoder frees an input buffer; checkActive is the only way
            // out while waiting.
            if (inputIndex < 0) continue
            val input = checkNotNull(encoder.getInputBuffer(inputIndex))
            input.clear()
            val chunkSize = minOf(input.remaining(), decoded.remaining())
            // The slice caps what put copies at chunkSize, e.g. 8_192 decoded bytes into
            // 4_096-byte inputs take two passes.
            decoded.slice().apply { limit(chunkSize) }.let { input.put(it) }
            // The slice does not move decoded's position, so it is advanced here by the bytes just
            // copied.
            decoded.position(decoded.position() + chunkSize)
            encoder.queueInputBuffer(inputIndex, 0, chunkSize, info.presentationTimeUs, 0)
        }

        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            feedEncoderEnd(encoder, checkActive)
        }
    }

    /**
     * Queues one empty buffer flagged end-of-stream, retrying until an input buffer is available.
     */
    private fun feedEncoderEnd(encoder: MediaCodec, checkActive: () -> Unit) {
        while (true) {
            checkActive()
            val inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (inputIndex >= 0) {
                encoder.queueInputBuffer(
                    inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                )
                return
            }
        }
    }
}
