/*
 * Implements Media3's ProgressiveMediaExtractor and routes each source, on its first init, to
 * Android's MediaExtractor or to Media3's bundled extractors; every later call follows that fixed
 * mode. init sniffs the container header and asks PlatformVideoExtractorRoutingPolicy whether the
 * framework path applies; only then does it publish one video track, a seek map and endTracks.
 * Otherwise the unread DataReader goes to BundledExtractorsAdapter, wrapped per container. In
 * framework mode, read copies one framework sample per call into a reused direct buffer and
 * commits metadata per access unit, or per picture through Mpeg2PictureSplitter. seek clears that
 * state, and release is final.
 */
package com.example.remote_camera.videoextraction

import android.content.ContentResolver
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.BundledExtractorsAdapter
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.TrackOutput
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

private const val TAG = "Media3ExtractionPlayer"

class PlatformVideoProgressiveMediaExtractor private constructor(
    context: Context,
    extractorsFactory: ExtractorsFactory,
) : ProgressiveMediaExtractor {
    class Factory(
        context: Context,
        private val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory(),
    ) : ProgressiveMediaExtractor.Factory {
        private val appContext = context.applicationContext

        override fun createProgressiveMediaExtractor(playerId: PlayerId): ProgressiveMediaExtractor =
            PlatformVideoProgressiveMediaExtractor(appContext, extractorsFactory)
    }

    /**
     * UNDECIDED lasts until the first init; BUNDLED or FRAMEWORK is then fixed for the extractor's
     * life, and RELEASED makes any later init fail.
     */
    private enum class Mode { UNDECIDED, BUNDLED, FRAMEWORK, RELEASED }

    private val appContext = context.applicationContext
    private val bundledExtractor = BundledExtractorsAdapter(extractorsFactory)
    /**
     * Reused for every sample to expose the current direct buffer to TrackOutput.sampleData; it
     * must be reset to the buffer before each append.
     */
    private val sampleReader = ByteBufferDataReader()
    private var mode = Mode.UNDECIDED

    private var mediaExtractor: MediaExtractor? = null
    private var trackOutput: TrackOutput? = null
    private var sampleBuffer: ByteBuffer? = null
    /**
     * Heap copy of the sample for the MPEG-2 splitter, reallocated only when a sample is larger
     * than the current array.
     */
    private var chunkScratch: ByteArray = ByteArray(0)
    private var mpeg2Splitter: Mpeg2PictureSplitter? = null
    /**
     * Kept so repeated init calls with the same output reuse one guard, and so read can force
     * endTracks at end of input.
     */
    private var bundledOutputGuard: EndTracksGuardOutput? = null
    /**
     * Makes repeated end-of-input reads flush the splitter only once; seek clears it so a new end
     * can flush again.
     */
    private var endOfStreamFlushed = false
    /**
     * Presentation time of the first framework sample. It is subtracted from every sample time so
     * the exposed timeline starts at zero, and added back when seeking.
     */
    private var timelineOriginUs = 0L
    private var frameworkSeekNeedsProbe = false
    private var frameworkSeekPrerollUs = 0L
    /**
     * Position reported in framework mode: it starts at the init position, grows by each sample's
     * bytes and restarts at zero on seek.
     */
    private var encodedBytesRead = 0L
    /**
     * Size, start time and key-frame flag of an access unit whose parts are already appended but
     * whose metadata is not yet committed; clearPartialAccessUnit restores the empty values.
     */
    private var partialAccessUnitBytes = 0
    private var partialAccessUnitTimeUs = C.TIME_UNSET
    private var partialAccessUnitFlags = 0
    /**
     * Set from the header sniff in init and read again when choosing the bundled reader and output
     * wrappers.
     */
    private var sourceContainer = PlatformVideoContainer.UNKNOWN

    override fun init(
        dataReader: DataReader,
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
        position: Long,
        length: Long,
        output: ExtractorOutput,
    ) {
        // A released extractor never reopens; init fails instead.
        check(mode != Mode.RELEASED) { "extractor is released" }
        // Repeated init calls go straight back to the mode chosen the first time, without sniffing
        // again.
        if (mode == Mode.BUNDLED) {
            bundledExtractor.init(
                bundledDataReader(dataReader),
                uri,
                responseHeaders,
                position,
                length,
                bundledOutput(output),
            )
            return
        }
        // The framework MediaExtractor opened the URI itself, so the new reader, position and
        // output are ignored.
        if (mode == Mode.FRAMEWORK) return

        // Sniffing comes first because both the routing check and the bundled wrappers depend on
        // the container.
        sourceContainer = sniffContainer(uri)
        Log.d(
            TAG,
            "source container=$sourceContainer scheme=${uri.scheme} name=${sourceDisplayName(uri)}",
        )

        // On any false result the DataReader has not been read, so bundled extractors can start
        // from the same position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && tryInitFramework(uri, output)) {
            mode = Mode.FRAMEWORK
            // A negative position, such as an unset one, is reported as 0.
            encodedBytesRead = position.coerceAtLeast(0)
            return
        }

        mode = Mode.BUNDLED
        bundledExtractor.init(
            bundledDataReader(dataReader),
            uri,
            responseHeaders,
            position,
            length,
            bundledOutput(output),
        )
    }

    /**
     * Only containers for which suppressesBundledAudio is true, which is just the Program Stream,
     * are wrapped in AudioSuppressingDataReader; other containers pass the reader through
     * unchanged.
     */
    private fun bundledDataReader(dataReader: DataReader): DataReader =
        if (PlatformVideoExtractorRoutingPolicy.suppressesBundledAudio(sourceContainer)) {
            AudioSuppressingDataReader(dataReader)
        } else {
            dataReader
        }

    /**
     * The guard is used only for Program Streams. The identity check returns the cached guard when
     * init passes the same output again, and replaces the guard when the output differs.
     */
    private fun bundledOutput(output: ExtractorOutput): ExtractorOutput {
        if (!PlatformVideoExtractorRoutingPolicy.endsTracksAtEndOfInput(sourceContainer)) {
            return output
        }
        val existing = bundledOutputGuard
        if (existing?.delegate === output) return existing
        return EndTracksGuardOutput(output).also { bundledOutputGuard = it }
    }

    /**
     * Tries the framework extractor for the source's video track. Any unsupported shape leaves
     * both [output] usage and the source stream untouched; the caller can then hand the very same
     * [DataReader] to bundled extractors.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun tryInitFramework(uri: Uri, output: ExtractorOutput): Boolean {
        val container = sourceContainer
        // Rejects a non-local scheme or an unrecognised header before any MediaExtractor is
        // created.
        if (!PlatformVideoExtractorRoutingPolicy.isVerifiedContainer(uri.scheme, container)) {
            return false
        }

        val candidateExtractor = MediaExtractor()
        return try {
            setFrameworkDataSource(candidateExtractor, uri)
            // Every track's format is read so the selection policy can compare them and the chosen
            // format can be looked up by its index.
            val mediaFormats = (0 until candidateExtractor.trackCount).map {
                candidateExtractor.getTrackFormat(it)
            }
            val selectionCandidates = mediaFormats.mapIndexed { index, format ->
                PlatformVideoTrackCandidate(
                    index = index,
                    mimeType = format.stringOrNull(MediaFormat.KEY_MIME),
                    width = format.intOrDefault(MediaFormat.KEY_WIDTH, -1),
                    height = format.intOrDefault(MediaFormat.KEY_HEIGHT, -1),
                )
            }
            // Picks the largest-area video track; with no video track at all the framework path is
            // abandoned.
            val selected = PlatformVideoTrackSelectionPolicy.select(selectionCandidates)
                ?: run {
                    candidateExtractor.release()
                    return false
                }
            val format = mediaFormats[selected.index]
            // Routing is judged on the chosen track's MIME type, so an MP4 whose largest video
            // track is not MPEG-4 Part 2 is released here and goes to bundled extractors.
            if (!PlatformVideoExtractorRoutingPolicy.useFrameworkExtractor(
                    apiLevel = Build.VERSION.SDK_INT,
                    sourceScheme = uri.scheme,
                    container = container,
                    mimeType = selected.mimeType,
                )
            ) {
                candidateExtractor.release()
                return false
            }
            // The track must be selected first: sampleSize and sampleTime describe the next sample
            // of the selected tracks only.
            candidateExtractor.selectTrack(selected.index)

            val maxInputSize = format.intOrDefault(MediaFormat.KEY_MAX_INPUT_SIZE, -1)
            val firstSampleSize = candidateExtractor.sampleSize
            val firstSampleTimeUs = candidateExtractor.sampleTime
            // Fall back to bundled extractors when the first sample is empty, larger than 64 MiB
            // or has no timestamp.
            if (firstSampleSize <= 0 ||
                firstSampleSize > PlatformVideoSampleBufferPolicy.MAX_CAPACITY_BYTES ||
                firstSampleTimeUs < 0
            ) {
                candidateExtractor.release()
                return false
            }
            // A negative advertised duration is treated as unknown.
            val rawDurationUs = format.longOrDefault(MediaFormat.KEY_DURATION, C.TIME_UNSET).takeIf {
                it >= 0
            } ?: C.TIME_UNSET
            // Example: if the first sample is at 1_000_000 µs, a sample at 1_040_000 µs is emitted
            // at 40_000 µs.
            timelineOriginUs = firstSampleTimeUs
            val durationUs = FrameworkVideoTimelinePolicy.normalizedDurationUs(
                advertisedDurationUs = rawDurationUs,
                timelineOriginUs = timelineOriginUs,
            )
            // Probing is on for both accepted pairs; only MPEG-2 in Program Stream also gets a
            // non-zero preroll.
            frameworkSeekNeedsProbe = PlatformVideoExtractorRoutingPolicy.requiresSeekProbe(
                container = container,
                mimeType = selected.mimeType,
            )
            frameworkSeekPrerollUs = PlatformVideoExtractorRoutingPolicy.seekProbePrerollUs(
                container = container,
                mimeType = selected.mimeType,
            )

            // Track id 0 is the only track this output receives in framework mode, so other tracks
            // such as audio are not exposed.
            val trackOutput = output.track(0, C.TRACK_TYPE_VIDEO)
            // Converts the framework format, and adds a default ColorInfo sized from the width and
            // height when the policy says this MIME needs one and none came with the format.
            val mediaFormat = MediaFormatUtil.createFormatFromMediaFormat(format).let { media3Format ->
                if (PlatformVideoColorInfoPolicy.needsDefaultColorInfo(selected.mimeType, media3Format.colorInfo != null)) {
                    media3Format.buildUpon()
                        .setColorInfo(
                            PlatformVideoColorInfoPolicy.defaultColorInfo(
                                width = media3Format.width,
                                height = media3Format.height,
                            ),
                        )
                        .build()
                } else {
                    media3Format
                }
            }
            trackOutput.format(mediaFormat)
            trackOutput.durationUs(durationUs)
            // For MPEG-2, metadata is committed per picture through the splitter's sink rather
            // than per framework sample.
            val splitter = if (PlatformVideoExtractorRoutingPolicy.rebuildsAccessUnits(selected.mimeType)) {
                val advertisedFrameRate = format.intOrDefault(MediaFormat.KEY_FRAME_RATE, -1)
                Mpeg2PictureSplitter(
                    sink = object : Mpeg2PictureSplitter.Sink {
                        override fun onPicture(
                            timeUs: Long,
                            isKeyframe: Boolean,
                            sizeBytes: Int,
                            bytesAfterEnd: Int,
                        ) {
                            trackOutput.sampleMetadata(
                                timeUs,
                                if (isKeyframe) C.BUFFER_FLAG_KEY_FRAME else 0,
                                sizeBytes,
                                bytesAfterEnd,
                                null,
                            )
                        }

                        // Republishes the track format with the frame rate the splitter reports.
                        override fun onFrameRate(frameRate: Float) {
                            trackOutput.format(
                                mediaFormat.buildUpon().setFrameRate(frameRate).build(),
                            )
                        }
                    },
                    // Frame duration from the advertised rate, 40 ms (25 fps) when unknown.
                    fallbackFrameDurationUs = if (advertisedFrameRate > 0) {
                        // Example: an advertised 30 fps gives 1_000_000 / 30 = 33_333 µs per
                        // frame.
                        1_000_000L / advertisedFrameRate
                    } else {
                        Mpeg2PictureSplitter.DEFAULT_FRAME_DURATION_US
                    },
                )
            } else {
                null
            }
            mpeg2Splitter = splitter
            endOfStreamFlushed = false
            // The seek map and endTracks are published only after every rejecting check above, so
            // a false return from those checks has not touched the output.
            output.seekMap(
                FrameworkSeekMap(
                    durationUs = durationUs,
                ),
            )
            output.endTracks()

            // The extractor, track output and sample buffer are stored only once the output has
            // been set up.
            mediaExtractor = candidateExtractor
            this.trackOutput = trackOutput
            // Example: an advertised 1_000_000 bytes is capped at 65_536, and a first sample of
            // 200_000 bytes raises the start size to 200_000.
            sampleBuffer = ByteBuffer.allocateDirect(
                PlatformVideoSampleBufferPolicy.initialCapacity(
                    advertisedMaxInputSize = maxInputSize,
                    firstSampleSize = firstSampleSize,
                ),
            )
            true
        } catch (e: IOException) {
            Log.w(TAG, "framework extractor unavailable, using bundled extractors: ${e.javaClass.simpleName}")
            candidateExtractor.release()
            false
        } catch (e: RuntimeException) {
            Log.w(TAG, "framework extractor unavailable, using bundled extractors: ${e.javaClass.simpleName}")
            candidateExtractor.release()
            false
        }
    }

    /**
     * Used only for the log line. Non-content URIs give their last path segment; content URIs give
     * the display name, or null when the query fails or returns no row.
     */
    private fun sourceDisplayName(uri: Uri): String? {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            return uri.lastPathSegment
        }
        return runCatching {
            appContext.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        }.getOrNull()
    }

    /**
     * Content URIs are opened as an asset file descriptor, which is closed once setDataSource
     * returns.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun setFrameworkDataSource(candidateExtractor: MediaExtractor, uri: Uri) {
        val descriptor = runCatching {
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                appContext.contentResolver.openAssetFileDescriptor(uri, "r")
            } else {
                null
            }
        }.getOrNull()
        // Without a descriptor the framework opens the URI itself.
        if (descriptor == null) {
            candidateExtractor.setDataSource(appContext, uri, emptyMap())
            return
        }
        // A negative declared length means the length is unknown, so the offset and length
        // overload is used only when a length is given.
        descriptor.use { assetFileDescriptor ->
            if (assetFileDescriptor.declaredLength < 0) {
                candidateExtractor.setDataSource(assetFileDescriptor.fileDescriptor)
            } else {
                candidateExtractor.setDataSource(
                    assetFileDescriptor.fileDescriptor,
                    assetFileDescriptor.startOffset,
                    assetFileDescriptor.declaredLength,
                )
            }
        }
    }

    /**
     * Reads the first 12 bytes of a content or file source to detect its container. Any failure
     * yields [PlatformVideoContainer.UNKNOWN].
     */
    private fun sniffContainer(uri: Uri): PlatformVideoContainer {
        return runCatching {
            val input = when {
                uri.scheme == ContentResolver.SCHEME_CONTENT -> appContext.contentResolver.openInputStream(uri)
                // A URI with no scheme is treated as a plain file path.
                uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == null ->
                    uri.path?.let { FileInputStream(it) }
                else -> null
            } ?: return@runCatching PlatformVideoContainer.UNKNOWN
            val header = ByteArray(PlatformVideoContainerSniff.PROBE_BYTES)
            var filled = 0
            input.use { stream ->
                while (filled < header.size) {
                    // A stream read may return fewer bytes than asked, so the loop fills the
                    // header until it is full or the stream ends; a shorter file passes the
                    // smaller count to detect.
                    val read = stream.read(header, filled, header.size - filled)
                    if (read <= 0) break
                    filled += read
                }
            }
            PlatformVideoContainerSniff.detect(header, filled)
        }.getOrDefault(PlatformVideoContainer.UNKNOWN)
    }

    override fun read(positionHolder: PositionHolder): Int {
        // In bundled mode, end of input also forces endTracks through the guard when the bundled
        // extractor created tracks but never ended them.
        if (mode == Mode.BUNDLED) {
            val result = bundledExtractor.read(positionHolder)
            if (result == Extractor.RESULT_END_OF_INPUT) {
                bundledOutputGuard?.endTracksIfPending()
            }
            return result
        }
        // Reading before a successful init, or after release, fails here.
        check(mode == Mode.FRAMEWORK)

        val codecExtractor = checkNotNull(mediaExtractor)
        val output = checkNotNull(trackOutput)
        val sampleSize = codecExtractor.sampleSize
        // A negative sampleSize is the framework's end of stream. Ending inside a partial access
        // unit is an error because its bytes were appended without metadata.
        if (sampleSize < 0) {
            if (partialAccessUnitBytes != 0) {
                throw IOException("framework extractor ended inside a partial access unit")
            }
            // Later end-of-input reads return the same result without flushing the splitter again.
            if (!endOfStreamFlushed) {
                endOfStreamFlushed = true
                mpeg2Splitter?.flush()
            }
            return Extractor.RESULT_END_OF_INPUT
        }

        var buffer = checkNotNull(sampleBuffer)
        // UNSUPPORTED_CAPACITY means the sample exceeds the 64 MiB limit; any other differing value
        // replaces the buffer rather than resizing it.
        val requiredCapacity = PlatformVideoSampleBufferPolicy.requiredCapacity(buffer.capacity(), sampleSize)
        if (requiredCapacity == PlatformVideoSampleBufferPolicy.UNSUPPORTED_CAPACITY) {
            throw IOException("encoded video sample exceeds the 64 MiB safety limit: $sampleSize")
        }
        // Example: a 4_096-byte buffer and a 10_000-byte sample give 8_192 and then 16_384, so a
        // new 16 KiB buffer replaces the old one.
        if (requiredCapacity != buffer.capacity()) {
            buffer = ByteBuffer.allocateDirect(requiredCapacity)
            sampleBuffer = buffer
        }
        // clear resets position and limit so readSampleData writes from the start of the buffer.
        buffer.clear()
        val readSize = codecExtractor.readSampleData(buffer, 0)
        // An empty read, or one larger than the reported sample size, is rejected as invalid
        // input.
        if (readSize <= 0 || readSize.toLong() > sampleSize) {
            throw IOException("framework extractor returned invalid sample bytes: $readSize/$sampleSize")
        }
        val sampleFlags = codecExtractor.sampleFlags
        // Encrypted samples are rejected with IOException.
        if ((sampleFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
            throw IOException("encrypted framework samples are not supported")
        }

        // For MPEG-2, bytes go to the output right away and a heap copy goes to the splitter,
        // which commits metadata through its sink; the partial access unit fields are not used on
        // this path.
        mpeg2Splitter?.let { splitter ->
            val timeUs = (codecExtractor.sampleTime - timelineOriginUs).coerceAtLeast(0L)
            val isSync = (sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0
            // The buffer is rewound twice: first for the appender to drain it, then again to copy
            // the same bytes into chunkScratch.
            buffer.position(0)
            buffer.limit(readSize)
            sampleReader.reset(buffer)
            PlatformVideoSampleAppender.append(output, sampleReader, readSize)
            encodedBytesRead += readSize.toLong()
            if (chunkScratch.size < readSize) chunkScratch = ByteArray(readSize)
            buffer.position(0)
            buffer.get(chunkScratch, 0, readSize)
            splitter.consume(
                data = chunkScratch,
                offset = 0,
                length = readSize,
                chunkTimeUs = timeUs,
                isSyncChunk = isSync,
            )
            codecExtractor.advance()
            return Extractor.RESULT_CONTINUE
        }

        // An access unit may arrive split over several framework samples; its metadata is
        // committed only once the last part has been appended.
        val nextPartialSize = safeAccessUnitSize(partialAccessUnitBytes, readSize)
        val timeUs = (codecExtractor.sampleTime - timelineOriginUs).coerceAtLeast(0)
        buffer.position(0)
        buffer.limit(readSize)
        sampleReader.reset(buffer)
        PlatformVideoSampleAppender.append(output, sampleReader, readSize)
        encodedBytesRead += readSize.toLong()
        partialAccessUnitBytes = nextPartialSize
        // The first part's time stands for the whole unit.
        if (partialAccessUnitTimeUs == C.TIME_UNSET) {
            partialAccessUnitTimeUs = timeUs
        }
        // A sync flag on any part marks the whole unit as a key frame.
        if ((sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
            partialAccessUnitFlags = partialAccessUnitFlags or C.BUFFER_FLAG_KEY_FRAME
        }
        // PARTIAL_FRAME means more parts of this access unit follow; it is not an end-of-stream
        // marker. Only negative size means the source ended.
        val isPartialFrame = (sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0
        // Example: parts of 3_000 and 1_200 bytes, the first flagged partial, give one sample of
        // 4_200 bytes at the first part's time, with offset 0 because its bytes end at the current
        // write position.
        codecExtractor.advance()
        if (!isPartialFrame) {
            output.sampleMetadata(
                partialAccessUnitTimeUs,
                partialAccessUnitFlags,
                partialAccessUnitBytes,
                0,
                null,
            )
            clearPartialAccessUnit()
        }
        return Extractor.RESULT_CONTINUE
    }

    /**
     * Adds in Long so two large Ints cannot overflow before the 64 MiB check.
     */
    private fun safeAccessUnitSize(currentSize: Int, appendedSize: Int): Int {
        val next = currentSize.toLong() + appendedSize.toLong()
        // 64 MiB
        if (next > PlatformVideoSampleBufferPolicy.MAX_CAPACITY_BYTES) {
            throw IOException("partial access unit exceeds the 64 MiB safety limit")
        }
        return next.toInt()
    }

    override fun seek(position: Long, seekTimeUs: Long) {
        if (mode == Mode.BUNDLED) {
            bundledExtractor.seek(position, seekTimeUs)
            return
        }
        if (mode == Mode.FRAMEWORK) {
            // A half-built access unit and the splitter state belong to the old position and are
            // discarded before seeking.
            clearPartialAccessUnit()
            mpeg2Splitter?.reset()
            endOfStreamFlushed = false
            // The framework path keeps no byte offset for the new position, so the reported
            // position restarts at 0.
            encodedBytesRead = 0L
            val codecExtractor = checkNotNull(mediaExtractor)
            // Converts the zero-based player time back to the source timeline. A negative target
            // clamps to the origin, and the sum saturates rather than overflowing.
            val absoluteTargetUs = saturatingAdd(timelineOriginUs, seekTimeUs.coerceAtLeast(0L))
            // Without probing, SEEK_TO_PREVIOUS_SYNC is used once and trusted.
            if (!frameworkSeekNeedsProbe) {
                codecExtractor.seekTo(absoluteTargetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                return
            }

            // The first probe comes from FrameworkVideoSeekPolicy with the preroll, which is
            // non-zero only for MPEG-2 in Program Stream.
            var seekProbeUs = FrameworkVideoSeekPolicy.initialProbeUs(
                desiredTimeUs = absoluteTargetUs,
                timelineOriginUs = timelineOriginUs,
                prerollUs = frameworkSeekPrerollUs,
            )
            // Each attempt seeks, reads where the framework actually landed, and asks retryProbeUs
            // for a new probe; null means the landing is accepted and seek returns there.
            for (attempt in 0 until FrameworkVideoSeekPolicy.MAX_PROBE_ATTEMPTS) {
                codecExtractor.seekTo(seekProbeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                val actualUs = codecExtractor.sampleTime
                seekProbeUs = FrameworkVideoSeekPolicy.retryProbeUs(
                    desiredTimeUs = absoluteTargetUs,
                    currentProbeUs = seekProbeUs,
                    observedSampleTimeUs = actualUs,
                    timelineOriginUs = timelineOriginUs,
                ) ?: return
                // When the last allowed attempt still asks for another probe, the extractor seeks
                // to the timeline origin instead.
                if (attempt == FrameworkVideoSeekPolicy.MAX_PROBE_ATTEMPTS - 1) {
                    codecExtractor.seekTo(timelineOriginUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    return
                }
            }
        }
    }

    /**
     * Example: a = Long.MAX_VALUE - 5 and b = 10 give Long.MAX_VALUE; both arguments from seek are
     * non-negative here.
     */
    private fun saturatingAdd(a: Long, b: Long): Long =
        if (b > Long.MAX_VALUE - a) Long.MAX_VALUE else a + b

    /**
     * Before init and after release the position is unset.
     */
    override fun getCurrentInputPosition(): Long = when (mode) {
        Mode.BUNDLED -> bundledExtractor.currentInputPosition
        Mode.FRAMEWORK -> encodedBytesRead
        else -> C.POSITION_UNSET.toLong()
    }

    /**
     * Only bundled mode passes this on; framework and undecided modes ignore it.
     */
    override fun disableSeekingOnMp3Streams() {
        if (mode == Mode.BUNDLED) bundledExtractor.disableSeekingOnMp3Streams()
    }

    /**
     * A second call does nothing. The bundled adapter is released even in framework mode, and the
     * RELEASED mode makes later init fail.
     */
    override fun release() {
        if (mode == Mode.RELEASED) return
        mediaExtractor?.release()
        mediaExtractor = null
        mpeg2Splitter = null
        bundledExtractor.release()
        sampleBuffer = null
        trackOutput = null
        clearPartialAccessUnit()
        mode = Mode.RELEASED
    }

    override fun getUnderlyingImplementationName(): String? = when (mode) {
        Mode.BUNDLED -> bundledExtractor.underlyingImplementationName
        Mode.FRAMEWORK -> "android.media.MediaExtractor"
        else -> null
    }

    /**
     * Restores the empty access unit: no bytes, unset time and no flags.
     */
    private fun clearPartialAccessUnit() {
        partialAccessUnitBytes = 0
        partialAccessUnitTimeUs = C.TIME_UNSET
        partialAccessUnitFlags = 0
    }

    /** Exposes the bytes of a [ByteBuffer] through the [DataReader] interface. */
    private class ByteBufferDataReader : DataReader {
        private var source: ByteBuffer? = null

        fun reset(buffer: ByteBuffer) {
            source = buffer
        }

        /**
         * Copies at most length bytes from the buffer's position up to its limit and advances the
         * position; an exhausted buffer reports end of input.
         */
        override fun read(target: ByteArray, offset: Int, length: Int): Int {
            val buffer = checkNotNull(source)
            if (!buffer.hasRemaining()) return C.RESULT_END_OF_INPUT
            val count = minOf(length, buffer.remaining())
            buffer.get(target, offset, count)
            return count
        }
    }

    /**
     * Ensures the delegate receives `endTracks()` even when a bundled extractor reaches the end
     * of input without having ended its tracks.
     */
    private class EndTracksGuardOutput(
        val delegate: ExtractorOutput,
    ) : ExtractorOutput {
        var endTracksCalled = false
            private set
        /**
         * Counted so endTracks is forced only when at least one track was created.
         */
        private var tracksCreated = 0

        override fun track(id: Int, type: Int): TrackOutput {
            tracksCreated += 1
            return delegate.track(id, type)
        }

        override fun endTracks() {
            endTracksCalled = true
            delegate.endTracks()
        }

        override fun seekMap(seekMap: SeekMap) {
            delegate.seekMap(seekMap)
        }

        fun endTracksIfPending() {
            // Does nothing when endTracks already reached the delegate or no track exists.
            if (!endTracksCalled && tracksCreated != 0) {
                Log.w(TAG, "bundled extractor reached end of input before ending its tracks")
                endTracks()
            }
        }
    }

    /**
     * Seekable only with a known duration. Each requested time, clamped at 0, maps to byte
     * position 0, because seek on this extractor works by time.
     */
    private class FrameworkSeekMap(
        private val durationUs: Long,
    ) : SeekMap {
        override fun isSeekable(): Boolean = durationUs != C.TIME_UNSET

        override fun getDurationUs(): Long = durationUs

        override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints =
            SeekMap.SeekPoints(SeekPoint(timeUs.coerceAtLeast(0), 0))
    }
}

/**
 * These helpers read a MediaFormat key only when it is present, otherwise returning null or the
 * caller's fallback.
 */
internal fun MediaFormat.stringOrNull(key: String): String? =
    if (containsKey(key)) getString(key) else null

internal fun MediaFormat.intOrDefault(key: String, fallback: Int): Int =
    if (containsKey(key)) getInteger(key) else fallback

internal fun MediaFormat.longOrDefault(key: String, fallback: Long): Long =
    if (containsKey(key)) getLong(key) else fallback
