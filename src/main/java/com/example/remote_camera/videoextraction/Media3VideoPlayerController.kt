/*
 * Wraps one ExoPlayer at a time and mirrors it into three state flows: player state, timeline
 * thumbnails and the live photo preview. A load reads the source's metadata off the main thread.
 * Then openSource resets every per-source field, bumps generation and prepares the media, while
 * listener callbacks and a polling ticker feed publishState. Frame steps, thumbnail sweeps,
 * previews and exports move the playhead with internal seeks that the discontinuity listener
 * ignores. Exports hold an exact-frame transaction and the shared mutex while they capture or
 * encode. Waits poll through pollUntil, which gives up once the generation changes or the
 * controller closes.
 */
package com.example.remote_camera.videoextraction

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Log
import android.view.Display
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.example.remote_camera.util.FrameExportResult
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementLevel
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementPanelGeometry
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementPolicy
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementRequest
import com.example.remote_camera.videoextraction.livephoto.MotionPhotoClipPolicy
import com.example.remote_camera.videoextraction.livephoto.MotionPhotoClipRemuxer
import com.example.remote_camera.videoextraction.moremenu.ExportCaptureTimePolicy
import com.example.remote_camera.videoextraction.moremenu.StillEncodePolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkRenderPolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkAppearancePolicy
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the extraction ExoPlayer of the video screen: opens a source (M2TS through
 * [M2tsDataSource], MPEG-PS / MPEG-4 Part 2 through [PlatformVideoProgressiveMediaExtractor]), plays,
 * seeks, steps frame by frame on decoded evidence, fills the timeline thumbnails and previews a live
 * photo window, and exports the frame on screen as a still or a motion photo, or a window as a
 * clip. Every call is made on the main thread; [release] ends it.
 */
@OptIn(UnstableApi::class)
class Media3VideoPlayerController(
    context: Context,
    internal val diagnosticsEnabled: Boolean = false,
) : CurrentFrameStillExporter, CurrentVideoClipExporter {
    /** A source's name, type and transport-stream packet layout, read before it opens. */
    internal data class SourceMetadata(
        val displayName: String?,
        val mimeType: String?,
        val packetLayout: TransportStreamPacketLayout,
    )

    /**
     * A still's watermark as the native encoder draws it: the logo's RGBA [pixels], its [layout] on
     * the rotated output (logo width and height, then left, top, width and height, then opacity and
     * rotation in thousandths) and the [whiteLevel] its white lands at.
     */
    internal class WatermarkStamp(val pixels: ByteBuffer, val layout: IntArray, val whiteLevel: Float)

    /**
     * The application context, not the caller's, is what the player, resolver and cache files use.
     */
    val appContext: Context = context.applicationContext
    /**
     * Main.immediate runs launched jobs on the main thread without a redispatch when already
     * there. SupervisorJob keeps one failing job from cancelling the others. release cancels the
     * whole scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val gopPreviewController = GopPreviewController()
    internal val decodedFrameTimeline = DecodedFrameTimeline()
    internal val thumbnailFrameTapController = TimelineThumbnailFrameTapController()
    internal val frameTapController = FullResolutionFrameTapController()
    internal val exactFrameTransactionGate = ExactFrameTransactionGate()
    private val transportStreamSeekMargin = TransportStreamSeekMargin()

    /**
     * Volatile because it is read through exportActive by the lambda handed to the renderers
     * factory, as well as by main-thread code.
     */
    @Volatile
    internal var activeExactFrameTransaction: ExactFrameTransactionGate.Token? = null

    /** The encoder spliced into the player while a clip exports. */
    @Volatile
    internal var activeVideoEncoder: RawTextureVideoEncoderSession? = null

    /** The tap effect claims final frames before the cache effect presents them. */
    val videoEffects: List<Effect> = listOf(
        FullResolutionFrameTapEffect(frameTapController, gopPreviewController),
        GopPreviewCacheEffect(gopPreviewController, thumbnailFrameTapController, diagnosticsEnabled),
    )

    /**
     * Null when there is no DisplayManager or default display. In that case the device counts as
     * unable to view HDR photos and the headroom is computed from a luminance of 0.
     */
    private val display: Display? =
        appContext.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
    val deviceCanViewHdrPhotos: Boolean =
        HdrStillPolicy.deviceCanViewHdrPhotos(Build.VERSION.SDK_INT, display?.isHdr == true)
    @Suppress("DEPRECATION")
    val deviceDisplayHeadroom: Float = LightEnhancementPolicy.devicePotentialHeadroom(
        display?.hdrCapabilities?.desiredMaxLuminance ?: 0f,
    )

    /**
     * Only publishState, the thumbnail methods and the preview methods write these flows; the
     * public views are read-only.
     */
    private val _state = MutableStateFlow(Media3VideoPlayerState())
    val state: StateFlow<Media3VideoPlayerState> = _state.asStateFlow()
    private val _timelineThumbnails = MutableStateFlow<List<VideoThumbnail>>(emptyList())
    val timelineThumbnails: StateFlow<List<VideoThumbnail>> = _timelineThumbnails.asStateFlow()
    private val _livePhotoPreview = MutableStateFlow<LivePhotoPreviewState?>(null)
    val livePhotoPreview: StateFlow<LivePhotoPreviewState?> = _livePhotoPreview.asStateFlow()

    /** Load session; a new source or a rebuilt player starts the next one. */
    var generation: Long = 0L
        private set
    var terminalErrorMessage: String? = null
        private set
    var closed: Boolean = false
        private set
    var sourceIsHdr: Boolean = false
        private set
    /**
     * Null from openSource until the first track inspection of the source; checkTrackAvailability
     * also reads it to tell whether the format was seen.
     */
    internal var formatFacts: Media3VideoFormatFacts? = null
        private set
    /**
     * Only the first STATE_READY sets this, and openSource clears it. Stepping, previews and
     * thumbnail refills refuse to run until it is true.
     */
    internal var loaded = false
        private set
    internal var stepSelectionActive = false
        private set
    /**
     * Writable from outside this class, and cleared for each new source; refillIdleState reports
     * it as readback availability.
     */
    internal var thumbnailReadbackUnavailable = false

    private var sourceUri: Uri? = null
    private var sourceMetadata: SourceMetadata? = null
    /**
     * load resets this counter, but openSource does not, so the rebuild cap covers every
     * recoverable error for one loaded uri.
     */
    private var rebuildAttempts = 0
    private var trackAvailabilityMarked = false
    private var videoAspectRatio = DEFAULT_ASPECT_RATIO
    /**
     * Each of these jobs lives in scope. A new load cancels loadJob, and cancelThumbnailWork
     * cancels the thumbnail and dense-fill jobs.
     */
    private var loadJob: Job? = null
    private var tickerJob: Job? = null
    private var stepJob: Job? = null
    internal var thumbnailJob: Job? = null
    internal var denseFillJob: Job? = null
    internal var thumbnailFill: TimelineThumbnailFill? = null
    private var refillTerminalReason: TimelineThumbnailRefillPolicy.StopReason? = null
    /**
     * True only while seekInternally's seekTo runs. It therefore covers only discontinuity
     * callbacks delivered during that call.
     */
    private var internalSeeking = false

    /** Where the user left the playhead; thumbnail sweeps return here. */
    private var userPositionMs = 0L

    /** Shown instead of the player's position: a stepped frame, or the user's place during a sweep. */
    private var displayPositionOverrideMs: Long? = null
    /**
     * Coded PTS of the last stepped frame. play and user seeks clear it. It is the step anchor
     * when no consumed evidence matches, and it keeps the display override across sweeps.
     */
    private var lastStepCodedPtsUs: Long? = null
    /**
     * stepFrame stores the anchor and direction here for onSeekConsumed, which runs later, once a
     * seek has consumed a frame.
     */
    private var stepAnchorUs = 0L
    private var stepForward = true
    private var stepFollowUp: FrameStepTargetPolicy.Decision? = null
    /**
     * Content time of the latest frame consumed during a step. When the step ends on a boundary,
     * that frame is shown in place of nothing.
     */
    private var stepShownContentUs: Long? = null

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            publishState()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // loaded never goes back to false here; only openSource resets it.
            if (playbackState == Player.STATE_READY) loaded = true
            checkTrackAvailability(playbackState)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // Playing drops the stepped-frame override so the live position is shown again.
                displayPositionOverrideMs = null
                lastStepCodedPtsUs = null
                startTicker()
            } else if (!gopPreviewController.isSweeping) {
                userPositionMs = player.currentPosition
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            inspectVideoFormat(tracks)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only seeks that neither seekInternally nor the exact-frame gate issued count as the
            // user's; every other discontinuity reason is ignored.
            if (reason != Player.DISCONTINUITY_REASON_SEEK || internalSeeking ||
                exactFrameTransactionGate.isInternalSeek()
            ) return
            // A seek by the user: it owns the playhead now, and a capture in flight is stale.
            userPositionMs = newPosition.positionMs
            displayPositionOverrideMs = null
            lastStepCodedPtsUs = null
            thumbnailFrameTapController.cancelAll("user seek")
        }

        override fun onPlayerError(error: PlaybackException) {
            handlePlayerError(error)
        }
    }

    // Each released output frame marks its render intent, which the cache effect turns into
    // consumed evidence.
    private val frameMetadataListener = VideoFrameMetadataListener { presentationTimeUs, _, _, _ ->
        gopPreviewController.markRenderIntent(presentationTimeUs)
    }

    /**
     * handlePlayerError can replace this player, so code that runs across suspensions keeps its
     * own reference and compares identity, as the clip encode does.
     */
    var player: ExoPlayer = buildPlayer()
        private set

    /** Frames the export keeps while an exact-frame transaction holds the player. */
    private val exportActive: Boolean get() = activeExactFrameTransaction != null

    private fun buildPlayer(): ExoPlayer {
        // The trailing lambda is evaluated by the factory's components, so they see whether an
        // exact-frame transaction is active at that moment and not at build time.
        val renderersFactory = ExtractionRenderersFactory(
            appContext,
            gopPreviewController,
            decodedFrameTimeline,
            thumbnailFrameTapController,
            diagnosticsEnabled,
        ) { exportActive }.setMediaCodecSelector(SystemCompatibleMediaCodecSelector)
        return ExoPlayer.Builder(appContext, renderersFactory).build().also {
            it.addListener(listener)
            it.setVideoFrameMetadataListener(frameMetadataListener)
            // EXACT makes seeks land on the requested time rather than a nearby sync frame; the
            // clip encode switches this player to PREVIOUS_SYNC.
            it.setSeekParameters(SeekParameters.EXACT)
        }
    }

    /** Opens [uri] paused at its start. */
    fun load(uri: Uri) {
        check(!closed) { "player is released" }
        // Cancelling the older load keeps its metadata read from opening a stale source after this
        // one.
        loadJob?.cancel()
        sourceUri = uri
        rebuildAttempts = 0
        loadJob = scope.launch {
            val metadata = loadSourceMetadata(uri)
            sourceMetadata = metadata
            openSource(uri, metadata, 0L)
        }
    }

    /**
     * The display name comes from the provider for content uris and from the last path segment
     * otherwise. A failed query or type lookup yields null rather than an error.
     */
    internal suspend fun sourceMetadata(uri: Uri): SourceMetadata = withContext(Dispatchers.IO) {
        val resolver = appContext.contentResolver
        val displayName = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            }.getOrNull()
        } else {
            uri.lastPathSegment
        }
        val mimeType = runCatching { resolver.getType(uri) }.getOrNull()
        // Only sources the routing policy picks are opened and probed; every other source gets
        // UNKNOWN without any read.
        val layout = if (M2tsSourceRoutingPolicy.shouldProbe(displayName, mimeType)) {
            runCatching {
                val bytes = ByteArray(TransportStreamPacketLayoutProbe.PROBE_BYTES)
                var filled = 0
                resolver.openInputStream(uri)?.use { input ->
                    while (filled < bytes.size) {
                        // read may return fewer bytes than asked, so the loop fills the buffer
                        // until it is full or the stream ends. detect gets the count actually
                        // filled, so a short file is probed on what it has.
                        val read = input.read(bytes, filled, bytes.size - filled)
                        if (read <= 0) break
                        filled += read
                    }
                }
                TransportStreamPacketLayoutProbe.detect(bytes, filled)
            }.getOrDefault(TransportStreamPacketLayout.UNKNOWN)
        } else {
            TransportStreamPacketLayout.UNKNOWN
        }
        SourceMetadata(displayName, mimeType, layout)
    }

    private fun openSource(uri: Uri, metadata: SourceMetadata, startPositionMs: Long) {
        // Bumping the generation makes every pollUntil and every thumbnail job started for the
        // previous source give up.
        generation += 1
        cancelThumbnailWork()
        stepJob?.cancel()
        frameTapController.cancelAll("source changed")
        gopPreviewController.beginSource()
        decodedFrameTimeline.clear()
        terminalErrorMessage = null
        loaded = false
        trackAvailabilityMarked = false
        formatFacts = null
        sourceIsHdr = false
        videoAspectRatio = DEFAULT_ASPECT_RATIO
        // A rebuild passes the old playhead here, so the user's place survives it; a fresh load
        // passes 0.
        userPositionMs = startPositionMs
        displayPositionOverrideMs = null
        lastStepCodedPtsUs = null
        thumbnailReadbackUnavailable = false
        refillTerminalReason = null
        _timelineThumbnails.value = emptyList()
        _livePhotoPreview.value = null
        val upstream = DefaultDataSource.Factory(appContext)
        // M2TS whose packets carry a prefix is read through M2tsDataSource; everything else goes
        // straight to the default data source.
        val dataSourceFactory: DataSource.Factory =
            if (M2tsSourceRoutingPolicy.requiresPacketPrefixRemoval(metadata.displayName, metadata.packetLayout)) {
                M2tsDataSource.Factory(upstream, diagnosticsEnabled)
            } else {
                upstream
            }
        val mediaSource = ProgressiveMediaSource.Factory(
            dataSourceFactory,
            PlatformVideoProgressiveMediaExtractor.Factory(
                appContext,
                ExtractionTransportStreamExtractorsFactory(transportStreamSeekMargin),
            ),
        ).createMediaSource(MediaItem.fromUri(uri))
        // The start position is given with the source, so the player prepares at it rather than
        // seeking after preparation.
        player.setMediaSource(mediaSource, startPositionMs)
        player.setVideoEffects(videoEffects)
        player.prepare()
        publishState()
    }

    private fun handlePlayerError(error: PlaybackException) {
        val uri = sourceUri
        val metadata = sourceMetadata
        // A rebuild needs a known uri and metadata, an error the recovery policy accepts and a
        // remaining attempt; otherwise the error becomes terminal.
        if (uri != null && metadata != null && PlayerRecoveryPolicy.isRecoverable(error) &&
            PlayerRecoveryPolicy.mayRebuild(rebuildAttempts)
        ) {
            rebuildAttempts += 1
            Log.w(TAG, "rebuilding player after a recoverable effect failure", error)
            // The position is read before release, so the rebuilt player reopens the source where
            // playback stood.
            val positionMs = player.currentPosition
            // The listener comes off before release, so the old player's final callbacks do not
            // touch this controller's state.
            player.removeListener(listener)
            player.release()
            player = buildPlayer()
            openSource(uri, metadata, positionMs)
            return
        }
        // Format support is passed on only for renderer errors; for any other type the message is
        // built with null.
        val rendererSupport = (error as? ExoPlaybackException)
            ?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }
            ?.rendererFormatSupport
        Log.w(TAG, "playback failed code=${error.errorCodeName}", error)
        fail(PlayerErrorPresentationPolicy.userMessage(error.errorCode, rendererSupport))
    }

    private fun fail(message: String) {
        // The message stays until the next openSource clears it. The clip encode loop also stops
        // on it.
        terminalErrorMessage = message
        cancelThumbnailWork()
        frameTapController.cancelAll(message)
        publishState()
    }

    /**
     * Prefers the selected track of the first video group that has one. Otherwise it takes the
     * first track of the first video group. It returns null when there is no video group.
     */
    private fun videoFormat(tracks: Tracks): Format? {
        val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        return groups.firstNotNullOfOrNull { group ->
            (0 until group.length).firstOrNull(group::isTrackSelected)?.let(group::getTrackFormat)
        } ?: groups.firstOrNull()?.getTrackFormat(0)
    }

    private fun inspectVideoFormat(tracks: Tracks) {
        val format = videoFormat(tracks) ?: return
        val facts = Media3VideoFormatPolicy.inspect(format, DEFAULT_FRAME_RATE)
        formatFacts = facts
        sourceIsHdr = facts.isHdr
        aspectRatio(format)?.let { videoAspectRatio = it }
    }

    private fun aspectRatio(format: Format): Float? {
        if (format.width <= 0 || format.height <= 0) return null
        // The width is scaled by the pixel aspect ratio, then inverted for quarter turns. For
        // example, 1920×1080 with ratio 1 and 90° rotation gives 1.778, then 0.5625.
        val ratio = format.width * format.pixelWidthHeightRatio / format.height
        return if (format.rotationDegrees % 180 == 0) ratio else 1f / ratio
    }

    private fun checkTrackAvailability(playbackState: Int) {
        val groups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        // Support is collected for every track of every video group; the policy needs only one
        // track that is not undecodable.
        val support = groups.flatMap { group -> (0 until group.length).map(group::getTrackSupport) }
        val decision = SourceTrackAvailabilityPolicy.evaluate(
            playbackState = playbackState,
            hasVideoGroup = groups.isNotEmpty(),
            sourceFormatLogged = formatFacts != null,
            alreadyMarked = trackAvailabilityMarked,
            anyVideoTrackSupported = support.any { !SourceTrackAvailabilityPolicy.isUndecodable(it) },
        )
        // An unset duration, which is negative, is clamped to 0 for the log lines.
        val durationMs = player.duration.coerceAtLeast(0L)
        when (decision) {
            SourceTrackAvailabilityPolicy.Decision.IGNORE -> return
            SourceTrackAvailabilityPolicy.Decision.MARK_NO_VIDEO_TRACK -> {
                Log.w(TAG, SourceTrackAvailabilityPolicy.markerLine(playbackState, durationMs, generation))
                trackAvailabilityMarked = true
                fail(SourceTrackAvailabilityPolicy.NO_VIDEO_TRACK_MESSAGE)
            }
            SourceTrackAvailabilityPolicy.Decision.MARK_UNSUPPORTED_VIDEO_TRACK -> {
                val mime = groups.first().getTrackFormat(0).sampleMimeType
                Log.w(
                    TAG,
                    SourceTrackAvailabilityPolicy.unsupportedMarkerLine(playbackState, mime, durationMs, generation),
                )
                trackAvailabilityMarked = true
                fail(
                    PlayerErrorPresentationPolicy.userMessage(
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                        support.first(),
                    ),
                )
            }
        }
    }

    /**
     * After release nothing is published, so the last state stays as it was.
     */
    internal fun publishState() {
        if (closed) return
        _state.value = Media3VideoPlayerState(
            generation = generation,
            loaded = loaded,
            isPlaying = player.isPlaying,
            isScrubbing = gopPreviewController.isScrubbing,
            durationMs = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L,
            currentPositionMs = displayPositionOverrideMs ?: player.currentPosition,
            frameRate = formatFacts?.frameRate ?: DEFAULT_FRAME_RATE,
            sourceIsHdr = sourceIsHdr,
            videoAspectRatio = videoAspectRatio,
            errorMessage = terminalErrorMessage,
        )
    }

    private fun startTicker() {
        // Only one ticker runs. It loops while the player plays, then publishes once more so the
        // final paused position is shown.
        if (tickerJob?.isActive == true) return
        tickerJob = scope.launch {
            while (player.isPlaying) {
                publishState()
                _livePhotoPreview.value?.let { preview ->
                    val position = player.currentPosition
                    // Reaching the window's end stops the preview, which pauses and seeks back to
                    // the return position.
                    if (position >= preview.endMs) {
                        stopLivePhotoPreview()
                    } else {
                        // The span is at least 1 ms, so an empty window cannot divide by zero.
                        // With start 1000, end 4000 and position 2500, progress is 0.5.
                        val span = (preview.endMs - preview.startMs).coerceAtLeast(1L)
                        _livePhotoPreview.value = preview.copy(
                            progress = ((position - preview.startMs).toFloat() / span).coerceIn(0f, 1f),
                        )
                    }
                }
                delay(POSITION_POLL_MS)
            }
            publishState()
        }
    }

    fun setPlaying(playing: Boolean) {
        if (!playing) {
            player.pause()
            return
        }
        // Play from the ended state restarts at 0 rather than doing nothing.
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
        player.play()
    }

    /** A seek by the user, kept strictly inside the source. */
    fun seekTo(positionMs: Long) {
        // A duration that is unset or 0 is passed as null, leaving the clamping to the policy's
        // handling of an unknown length.
        val durationMs = player.duration.takeIf { it != C.TIME_UNSET && it > 0L }
        player.seekTo(
            ExactFrameSelectionPolicy.seekPositionMs(
                positionMs,
                durationMs,
                player.playbackState == Player.STATE_ENDED,
                decodedFrameTimeline.last(),
                gopPreviewController.lastConsumedOutputPtsUs.takeIf { it >= 0L },
            ),
        )
    }

    fun setScrubbing(scrubbing: Boolean) {
        gopPreviewController.setScrubbing(scrubbing)
        publishState()
        // Starting a scrub only updates the flag; the refill logic runs when the scrub ends.
        if (scrubbing) return
        // A filmstrip left empty by the scrub is tried again, unless the refill stopped for good.
        val thumbnails = _timelineThumbnails.value
        // Nothing is re-armed for an empty filmstrip or while a refill job is still active.
        if (thumbnails.isEmpty() || thumbnailJob?.isActive == true) return
        if (TimelineThumbnailRefillPolicy.shouldReArmAfterScrub(
                refillTerminalReason,
                thumbnails.none { it.bitmap != null },
            )
        ) {
            launchThumbnailRefill(thumbnails.map { it.timeMs }, lastThumbnailDimension)
        } else {
            refillTerminalReason?.let { report(TimelineThumbnailRefillPolicy.reArmSkippedReport(it)) }
        }
    }

    internal fun seekInternally(positionMs: Long) {
        internalSeeking = true
        try {
            // The finally clears the flag even when seekTo throws, so later user seeks are not
            // mistaken for internal ones.
            player.seekTo(positionMs)
        } finally {
            internalSeeking = false
        }
    }

    /** The coded PTS of the frame on screen, when its consumed evidence belongs to the current target. */
    private fun presentedFramePtsUs(): Long? {
        // Null when no final frame has been consumed yet or the policy finds the evidence from an
        // older source or target.
        val snapshot = gopPreviewController.consumedFinalSnapshot ?: return null
        val target = gopPreviewController.targetSnapshot
        return FrameStepPresentationPolicy.authoritativeAnchor(
            expectedSourceGeneration = target.sourceGeneration,
            currentSourceGeneration = gopPreviewController.sourceGeneration,
            expectedTargetRevision = target.targetRevision,
            currentTargetRevision = gopPreviewController.targetRevision,
            expectedConsumedFinalSerial = snapshot.serial,
            consumedFinal = snapshot.toConsumedFinal(),
        )
    }

    private fun GopPreviewController.ConsumedFinalSnapshot.toConsumedFinal() =
        FrameStepPresentationPolicy.ConsumedFinal(sourceGeneration, targetRevision, serial, codedPtsUs)

    /** Steps one decoded frame forward or back, pausing playback. */
    fun stepFrame(forward: Boolean) {
        // A step already in flight makes this call a no-op; steps are not queued.
        if (closed || !loaded || stepJob?.isActive == true) return
        stopLivePhotoPreview()
        player.pause()
        // The duration in microseconds, or -1 when it is unknown.
        val durationUs = player.duration.takeIf { it != C.TIME_UNSET }?.times(1_000L) ?: -1L
        // The anchor falls back from presented evidence to the last stepped PTS to the playhead.
        // For example, 2000 ms becomes 2,000,000 µs.
        val anchorUs = presentedFramePtsUs() ?: lastStepCodedPtsUs ?: (player.currentPosition * 1_000L)
        stepAnchorUs = anchorUs
        stepForward = forward
        val decision = FrameStepTargetPolicy.initialDecision(
            anchorUs,
            if (forward) decodedFrameTimeline.next(anchorUs) else decodedFrameTimeline.previous(anchorUs),
            durationUs,
            forward,
        )
        stepJob = scope.launch { runFrameStep(decision, durationUs, requestPlaying = false) }
    }

    private suspend fun runFrameStep(
        initial: FrameStepTargetPolicy.Decision,
        durationUs: Long,
        requestPlaying: Boolean,
    ) {
        // While this flag is set, thumbnail refills and dense fill count the player as busy. The
        // finally clears it on every exit.
        stepSelectionActive = true
        stepShownContentUs = null
        var decision = initial
        try {
            while (true) {
                when (val current = decision) {
                    is FrameStepTargetPolicy.Decision.Complete -> {
                        showSteppedFrame(current.codedPtsUs, requestPlaying)
                        return
                    }
                    is FrameStepTargetPolicy.Decision.Seek -> {
                        // The fence is taken before the seek, so only a consumed frame newer than
                        // it counts as this seek's result.
                        val fence = FrameStepPresentationPolicy.SeekFence(
                            gopPreviewController.sourceGeneration,
                            gopPreviewController.targetRevision,
                            gopPreviewController.consumedFinalOutputSerial,
                        )
                        seekInternally(current.positionMs)
                        // A timeout, a new source or release ends the step here without changing
                        // what is shown.
                        val consumed = awaitConsumedFinal(fence) ?: return
                        SeekConsumedAction(
                            current,
                            current.positionMs * 1_000L,
                            requestPlaying,
                            fence,
                            durationUs,
                            this,
                        ).invoke(consumed.codedPtsUs, consumed)
                        // onSeekConsumed, reached through the action, stores the next decision in
                        // stepFollowUp. The loop continues with it.
                        decision = stepFollowUp ?: return
                    }
                    else -> {
                        // A boundary or an unaddressable step leaves the frame that was consumed.
                        stepShownContentUs?.let { showSteppedFrame(it, requestPlaying) }
                        return
                    }
                }
            }
        } finally {
            stepSelectionActive = false
            publishState()
        }
    }

    /** Called by [SeekConsumedAction] once a frame-step seek has consumed a final frame. */
    internal fun onSeekConsumed(
        seek: FrameStepTargetPolicy.Decision.Seek,
        targetUs: Long,
        requestPlaying: Boolean,
        fence: FrameStepPresentationPolicy.SeekFence,
        durationUs: Long,
        finalContentUs: Long,
        consumedFinal: FrameStepPresentationPolicy.ConsumedFinal,
    ) {
        // The generation and revision are read now, so the policy can reject a result that an
        // intervening seek or source change made stale.
        val anchor = stepAnchorUs
        val generationNow = gopPreviewController.sourceGeneration
        val revisionNow = gopPreviewController.targetRevision
        stepShownContentUs = finalContentUs
        stepFollowUp = when (seek.phase) {
            FrameStepTargetPolicy.Phase.DIRECT -> FrameStepPresentationPolicy.completedDirect(
                anchor, seek.candidatePtsUs ?: -1L, stepForward, fence, generationNow, revisionNow, consumedFinal,
            )?.let { FrameStepTargetPolicy.Decision.Complete(it) }
            FrameStepTargetPolicy.Phase.FORWARD_DISCOVERY -> FrameStepPresentationPolicy.completedForwardDiscovery(
                anchor, decodedFrameTimeline.next(anchor), fence, generationNow, revisionNow, consumedFinal,
            )?.let { FrameStepTargetPolicy.Decision.Complete(it) }
            // The probe decoded the frames before the anchor, so the previous one is now known.
            FrameStepTargetPolicy.Phase.REVERSE_PROBE -> FrameStepPresentationPolicy.completedReverseProbe(
                anchor, fence, generationNow, revisionNow, consumedFinal,
            )?.let { FrameStepTargetPolicy.reverseAfterProbe(anchor, decodedFrameTimeline.previous(anchor), it) }
        } ?: FrameStepTargetPolicy.Decision.NoOpBoundary
        if (diagnosticsEnabled) {
            Log.d(TAG, "frame step consumed targetUs=$targetUs durationUs=$durationUs next=$stepFollowUp")
        }
    }

    private fun showSteppedFrame(codedPtsUs: Long, requestPlaying: Boolean) {
        lastStepCodedPtsUs = codedPtsUs
        // The override makes the published position match the stepped frame rather than the
        // player's reported position.
        displayPositionOverrideMs = FrameStepTargetPolicy.displayPositionMs(codedPtsUs)
        // The playhead after a step becomes the user's place, so thumbnail sweeps return to the
        // stepped frame.
        userPositionMs = player.currentPosition
        player.playWhenReady = requestPlaying
        publishState()
    }

    private suspend fun awaitConsumedFinal(
        fence: FrameStepPresentationPolicy.SeekFence,
    ): FrameStepPresentationPolicy.ConsumedFinal? =
        pollUntil(STEP_TIMEOUT_MS) {
            // The snapshot must be newer than the fence's serial and belong to the same source;
            // older or foreign evidence keeps the poll going.
            gopPreviewController.consumedFinalSnapshot
                ?.takeIf {
                    it.serial > fence.consumedFinalSerialBeforeSeek &&
                        it.sourceGeneration == fence.sourceGeneration
                }
                ?.toConsumedFinal()
        }

    /**
     * It polls every POLL_MS for timeoutMs / POLL_MS rounds, then probes once more. For example,
     * 3000 ms gives 187 rounds. It returns null early once the controller closes or the generation
     * moves on.
     */
    internal suspend fun <T : Any> pollUntil(timeoutMs: Long, probe: () -> T?): T? {
        val startGeneration = generation
        repeat((timeoutMs / POLL_MS).toInt()) {
            if (closed || generation != startGeneration) return null
            probe()?.let { return it }
            delay(POLL_MS)
        }
        return probe()
    }

    /**
     * Captures the frame on screen again, at full resolution, through the tap effect: primes one
     * millisecond away and seeks back, so the paused player renders that frame once more.
     */
    internal suspend fun requestExactFrame(
        transaction: ExactFrameTransactionGate.Token,
    ): FullResolutionFrameTapController.CapturedLinearFrame {
        // Each checkpoint fails with the gate's invalidation reason when another transaction or a
        // release has taken over.
        fun ensureCurrent() = check(exactFrameTransactionGate.isCurrent(transaction)) {
            exactFrameTransactionGate.invalidationReason(transaction) ?: "exact-frame request is no longer current"
        }
        ensureCurrent()
        val sourceGeneration = gopPreviewController.sourceGeneration
        // Waits up to EXACT_FRAME_TIMEOUT_MS until the frame on screen has consumed evidence for
        // the current target.
        val shownPtsUs = pollUntil(EXACT_FRAME_TIMEOUT_MS) { presentedFramePtsUs() }
            ?: throw IllegalStateException("exact frame was not presented")
        val targetMs = player.currentPosition
        val durationMs = player.duration.coerceAtLeast(0L)
        val primingMs = ExactSeekRefreshPolicy.primingPositionMs(targetMs, player.currentPosition, durationMs)
            ?: throw IllegalStateException("exact frame cannot be refreshed")
        val revisionBeforePrime = gopPreviewController.targetRevision
        // The gate marks the priming seek as internal, so the listener neither treats it as the
        // user's nor cancels captures. The check fails when the gate refuses the seek.
        check(exactFrameTransactionGate.withInternalSeek(transaction) { player.seekTo(primingMs) })
        // Blocks until the policy sees the priming seek applied, so the seek back below is a fresh
        // target.
        pollUntil(EXACT_FRAME_TIMEOUT_MS) {
            ExactSeekRefreshPolicy.completedPrimingReset(
                primingMs,
                sourceGeneration,
                gopPreviewController.sourceGeneration,
                revisionBeforePrime,
                gopPreviewController.targetRevision,
                gopPreviewController.targetUs,
            ).takeIf { it }
        } ?: throw IllegalStateException("exact-frame priming seek was not applied")
        ensureCurrent()
        // The request expects the next target revision, which is the one the seek back to targetMs
        // creates.
        val request = frameTapController.requestExactFrame(
            shownPtsUs,
            formatFacts?.linearReferenceNits ?: Media3VideoFormatPolicy.SDR_WHITE_NITS,
            sourceGeneration,
            gopPreviewController.targetRevision + 1,
        )
        try {
            check(exactFrameTransactionGate.withInternalSeek(transaction) { player.seekTo(targetMs) })
            // The wait for the captured pixels runs on the IO dispatcher rather than the main
            // thread.
            return withContext(Dispatchers.IO) { awaitExactFrame(request) }
        } finally {
            // The tap request is cancelled whether the capture succeeded, failed or was cancelled.
            frameTapController.cancel(request, "exact-frame request ended")
        }
    }

    /**
     * Remembered so a refill re-armed after a scrub uses the same size as the last request.
     */
    internal var lastThumbnailDimension = DEFAULT_THUMBNAIL_DIMENSION
        private set

    /** Fills [count] thumbnails spread over the source, each at most [maxDimension] pixels. */
    fun requestTimelineThumbnails(count: Int, maxDimension: Int = DEFAULT_THUMBNAIL_DIMENSION) {
        val times = TimelineThumbnailSampling.timePoints(state.value.durationMs, count)
        val existing = _timelineThumbnails.value
        // The bootstrap policy skips requests that would repeat the current time points or
        // interrupt work already filling them.
        if (!TimelineThumbnailBootstrap.shouldScheduleCapture(
                times,
                existing.map { it.timeMs },
                thumbnailJob?.isActive == true || denseFillJob?.isActive == true,
                existing.any { it.bitmap != null },
            )
        ) return
        cancelThumbnailWork()
        // Placeholders with null bitmaps appear at once. A fresh request also forgets any earlier
        // terminal stop.
        _timelineThumbnails.value = times.map { VideoThumbnail(it, null) }
        refillTerminalReason = null
        launchThumbnailRefill(times, maxDimension)
    }

    private fun launchThumbnailRefill(times: List<Long>, maxDimension: Int) {
        lastThumbnailDimension = maxDimension
        // The generation is captured so the refill abandons its work once another source opens.
        val thumbnailGeneration = generation
        thumbnailJob = scope.launch {
            if (awaitTimelineThumbnailReady(this, thumbnailGeneration)) {
                refillTimelineThumbnails(times, maxDimension, thumbnailGeneration)
            }
        }
    }

    internal fun cancelThumbnailWork() {
        thumbnailJob?.cancel()
        denseFillJob?.cancel()
        thumbnailFrameTapController.cancelAll("timeline thumbnails cancelled")
        // Cancelling during a sweep also ends it, which returns the playhead to the user's place.
        if (gopPreviewController.isSweeping) endThumbnailSweep()
    }

    internal fun noteRefillStopped(reason: TimelineThumbnailRefillPolicy.StopReason) {
        // Only terminal reasons are kept. A non-terminal stop clears it to null, so the next scrub
        // may try again.
        refillTerminalReason = reason.takeIf(TimelineThumbnailRefillPolicy::isTerminal)
    }

    internal fun refillIdleState(thumbnailGeneration: Long) = TimelineThumbnailRefillPolicy.PlayerIdleState(
        loaded = loaded,
        playing = player.isPlaying,
        sameGeneration = generation == thumbnailGeneration,
        readbackAvailable = !thumbnailReadbackUnavailable,
        stepSelectionActive = stepSelectionActive,
    )

    /**
     * Dense fill also waits for no preview and no active thumbnail job, beyond what the policy
     * checks.
     */
    internal fun isDenseFillIdle(): Boolean = TimelineDenseFillPolicy.isIdle(
        prepared = loaded,
        playing = player.isPlaying,
        scrubbing = gopPreviewController.isScrubbing,
        stepSelectionActive = stepSelectionActive,
        exportActive = exportActive,
        failed = terminalErrorMessage != null,
    ) && _livePhotoPreview.value == null && thumbnailJob?.isActive != true

    /** Thumbnail seeks feed the taps but present nothing; the user's place stays on screen. */
    internal fun beginThumbnailSweep() {
        if (!gopPreviewController.isSweeping) {
            // An existing override, such as a stepped frame, is kept; otherwise the user's place
            // stays on screen during the sweep.
            displayPositionOverrideMs = displayPositionOverrideMs ?: userPositionMs
            gopPreviewController.setSweeping(true)
        }
    }

    internal fun endThumbnailSweep() {
        gopPreviewController.setSweeping(false)
        // A stepped frame keeps its override after the sweep; otherwise the live position shows
        // again.
        if (lastStepCodedPtsUs == null) displayPositionOverrideMs = null
        // The seek back is internal, so the listener does not treat it as a user seek.
        if (!closed && player.currentPosition != userPositionMs) seekInternally(userPositionMs)
    }

    /** Puts a captured frame at [index] of the filmstrip for [times]; false once it changed. */
    internal fun publishThumbnail(
        times: List<Long>,
        index: Int,
        frame: TimelineThumbnailFrameTapController.CapturedFrame,
    ): Boolean {
        val current = _timelineThumbnails.value
        // A captured frame for an older set of time points, or for an index outside it, is
        // dropped.
        if (current.map { it.timeMs } != times || index !in current.indices) return false
        // The frame is square, dimension by dimension, and its bottom-up RGBA is converted to ARGB
        // rows before the bitmap is made.
        val bitmap = Bitmap.createBitmap(
            rgbaBottomUpToArgb(frame.rgbaBottomUp, frame.dimension),
            frame.dimension,
            frame.dimension,
            Bitmap.Config.ARGB_8888,
        )
        _timelineThumbnails.value = current.toMutableList().also { it[index] = VideoThumbnail(times[index], bitmap) }
        return true
    }

    internal fun report(line: String) {
        if (diagnosticsEnabled) Log.d(TAG, line)
    }

    /** Plays [startMs]..[endMs] once, then returns to where the playhead was. */
    fun startLivePhotoPreview(startMs: Long, endMs: Long) {
        if (!loaded || endMs <= startMs) return
        // Restarting a running preview keeps its first return position rather than the preview's
        // own playhead.
        val returnPositionMs = _livePhotoPreview.value?.returnPositionMs ?: player.currentPosition
        cancelThumbnailWork()
        _livePhotoPreview.value = LivePhotoPreviewState(startMs, endMs, returnPositionMs)
        seekInternally(startMs)
        player.play()
    }

    fun stopLivePhotoPreview() {
        val preview = _livePhotoPreview.value ?: return
        // restoring is published before the pause and seek, so observers can tell the restore
        // apart from a live preview.
        _livePhotoPreview.value = preview.copy(restoring = true)
        player.pause()
        seekInternally(preview.returnPositionMs)
        userPositionMs = preview.returnPositionMs
        _livePhotoPreview.value = null
    }

    /** The native encoder's refusal of a light enhancement that finds nothing to lift. */
    internal fun hasNothingToAuthor(error: IllegalStateException): Boolean =
        error.message?.contains(NOTHING_TO_AUTHOR, ignoreCase = true) == true

    /** DATE_TAKEN and the EXIF time of an export: the source's capture time when the options carry one. */
    internal fun exportDateTakenMs(options: ExportStillOptions): Long = ExportCaptureTimePolicy.dateTakenMs(
        useOriginalCaptureTime = options.captureTimeMs != null,
        sourceCaptureTimeMs = options.captureTimeMs,
        nowMs = System.currentTimeMillis(),
    )

    /** Light enhancement authors HDR output only from an SDR source, for a display that shows it. */
    private fun enhancementAuthored(enhancement: LightEnhancementRequest): Boolean =
        enhancement.enabled && LightEnhancementPolicy.isControlVisible(deviceCanViewHdrPhotos, sourceIsHdr)

    override suspend fun exportCurrentFrame(
        hdrEnabled: Boolean,
        enhancement: LightEnhancementRequest,
        options: ExportStillOptions,
    ): FrameExportResult {
        // The scratch file is deleted in the finally on success, failure and cancellation alike.
        var scratch: File? = null
        try {
            return exportResult {
                // DirectHdr is chosen from the source, the display and the user's HDR switch
                // together.
                val directHdr = HdrStillPolicy.selectExport(sourceIsHdr, deviceCanViewHdrPhotos, hdrEnabled) ==
                    HdrStillExportSelection.DirectHdr
                val selection = StillEncodePolicy.select(options.staticImageFormat, hdrEnabled, directHdr)
                // HDR output is only ever JPEG.
                val authored = enhancementAuthored(enhancement) && !selection.isPng
                val isHdr = selection.hdr || authored
                val watermark = FrozenVideoWatermark.capture(options.watermark)
                val file = File.createTempFile("export-still-", ".${selection.extension}", appContext.cacheDir)
                scratch = file
                // The encode runs on IO while the exact frame is held; the frame's pixels are not
                // used after this block.
                withExactFrame { frame ->
                    val stamp = watermarkStamp(watermark, frame, options.rotationDegrees, isHdr)
                    encodeExportStill(file, enhancement, options, selection, stamp, frame, isHdr, authored, this, selection.hdr)
                }
                // Publishing happens after the exact-frame transaction has ended, using the
                // capture-time rule of the options.
                EncodedImagePublisher.publish(appContext, file, selection.mimeType, selection.extension, exportDateTakenMs(options))
            }
        } finally {
            deleteScratchFileResult(scratch)
        }
    }

    override suspend fun exportMotionPhoto(
        hdrEnabled: Boolean,
        clipStartMs: Long,
        clipEndMs: Long,
        enhancement: LightEnhancementRequest,
        options: ExportStillOptions,
    ): FrameExportResult {
        // References hold the temp files created inside the lambda, so the finally can delete
        // whatever was made.
        val cover = AtomicReference<File?>()
        val clip = AtomicReference<File?>()
        try {
            return exportResult {
                val source = checkNotNull(sourceUri) { "没有可导出的视频" }
                val selection = HdrStillPolicy.selectExport(sourceIsHdr, deviceCanViewHdrPhotos, hdrEnabled)
                val authored = enhancementAuthored(enhancement)
                val isHdr = selection == HdrStillExportSelection.DirectHdr || authored
                val watermark = FrozenVideoWatermark.capture(options.watermark)
                val coverFile = File.createTempFile("motion-cover-", ".jpg", appContext.cacheDir)
                cover.set(coverFile)
                // The cover frame's presentation time, converted from µs to ms, anchors the clip
                // window below.
                val coverMs = withExactFrame { frame ->
                    val stamp = watermarkStamp(watermark, frame, options.rotationDegrees, isHdr)
                    encodeExportCover(coverFile, options, stamp, isHdr, authored, enhancement, frame, this, selection)
                    frame.presentationTimeUs / 1_000L
                }
                // The clip always holds the cover frame.
                val window = checkNotNull(
                    MotionPhotoClipPolicy.window(clipStartMs, clipEndMs, coverMs, state.value.durationMs),
                ) { "实况照片片段过短" }
                val clipFile = File.createTempFile("motion-clip-", ".mp4", appContext.cacheDir)
                clip.set(clipFile)
                // The remuxer's progress callback checks this coroutine's cancellation from the IO
                // thread.
                val active = currentCoroutineContext()
                val remuxed = withContext(Dispatchers.IO) {
                    MotionPhotoClipRemuxer(appContext).remux(
                        source, window.startMs, window.endMs, clipFile, options.rotationDegrees,
                    ) { active.ensureActive() }
                }
                // The cover's timestamp is made relative to the remuxed clip's first sample and
                // duration.
                val coverTimestampUs =
                    MotionPhotoClipPolicy.coverTimestampUs(coverMs, remuxed.firstSampleUs, remuxed.durationUs)
                // The motion photo is written straight into the pending gallery row; the cover and
                // clip files only supply its parts.
                EncodedImagePublisher.publish(appContext, "image/jpeg", "jpg", exportDateTakenMs(options)) { uri ->
                    val length = writeMotionPhoto(coverFile, this, options, clipFile, coverTimestampUs, uri)
                    report("motion photo written bytes=$length coverTimestampUs=$coverTimestampUs")
                }
            }
        } finally {
            deleteExportFiles(cover, clip)
        }
    }

    /**
     * The frame on screen as the light-enhancement panel shows it, through the native encoder's preview
     * mode: the original, then each offered level (the original where a level has nothing to lift).
     */
    suspend fun renderLightEnhancementPreviews(rotationDegrees: Int): Pair<ByteArray, Map<LightEnhancementLevel, ByteArray>> =
        withExactFrame { frame ->
            fun preview(fraction: Float): ByteArray {
                // Each level gets its own temp file, which is read back and deleted even when
                // encoding throws.
                val file = File.createTempFile("light-preview-", ".jpg", appContext.cacheDir)
                try {
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).use { pfd ->
                        LinearFrameEncoderBridge.encode(
                            frame, fraction > 0f, pfd.fd, if (fraction > 0f) 0 else 100, fraction, deviceDisplayHeadroom,
                            previewMaxShortSide = LightEnhancementPanelGeometry.SETTLED_PREVIEW_PX,
                            rotationDegrees = rotationDegrees,
                        )
                    }
                    return file.readBytes()
                } finally {
                    file.delete()
                }
            }
            val original = preview(0f)
            original to LightEnhancementLevel.offered.associateWith { level ->
                try {
                    preview(level.fraction)
                } catch (error: IllegalStateException) {
                    // A level that finds nothing to lift reuses the original bytes; any other
                    // encoder error fails the whole preview.
                    if (hasNothingToAuthor(error)) original else throw error
                }
            }
        }

    /** A still or motion photo export's outcome; also the native encoder's absence on this host. */
    private suspend fun exportResult(export: suspend () -> Uri): FrameExportResult = try {
        // Cancellation is rethrown rather than reported as an export error. LinkageError covers a
        // native library that cannot be linked, which Exception does not catch.
        FrameExportResult.Success(export())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        exportFailed(failure)
    } catch (failure: LinkageError) {
        exportFailed(failure)
    }

    private fun exportFailed(failure: Throwable): FrameExportResult {
        Log.w(TAG, "export failed", failure)
        // A failure without a message is reported by its class name.
        return FrameExportResult.Error(failure.message ?: failure.javaClass.simpleName)
    }

    /**
     * Runs [block] off the main thread on the frame on screen, captured at full resolution while an
     * exact-frame transaction and [exactExportMutex] hold the player; its pixels are good only inside.
     */
    private suspend fun <T> withExactFrame(
        block: suspend (FullResolutionFrameTapController.CapturedLinearFrame) -> T,
    ): T {
        // The transaction starts before the mutex is taken, so exportActive is already true while
        // this export waits behind another.
        val transaction = exactFrameTransactionGate.begin().also { activeExactFrameTransaction = it }
        // Pending full-resolution taps are cancelled before the exact-frame capture takes over the
        // tap.
        frameTapController.cancelAll("still export requested")
        try {
            return exactExportMutex.withLock {
                val frame = requestExactFrame(transaction)
                withContext(Dispatchers.IO) { block(frame) }
            }
        } finally {
            exactFrameTransactionGate.end(transaction)
            // The field is cleared only if it still holds this transaction, so a newer export's
            // token survives.
            if (activeExactFrameTransaction == transaction) activeExactFrameTransaction = null
        }
    }

    /** [watermark] placed on the still as rotated by [rotationDegrees]. */
    private fun watermarkStamp(
        watermark: FrozenVideoWatermark?,
        frame: FullResolutionFrameTapController.CapturedLinearFrame,
        rotationDegrees: Int,
        hdr: Boolean,
    ): WatermarkStamp? {
        watermark ?: return null
        // The layout is computed on the rotated output size, so a 90° turn swaps width and height
        // before placement.
        val output = ExportTextureRotation.outputSize(frame.width, frame.height, rotationDegrees)
        val rect = watermark.layout(output.width, output.height)
        return WatermarkStamp(
            watermark.uploadPixels(),
            intArrayOf(
                watermark.width, watermark.height, rect.left, rect.top, rect.width, rect.height,
                WatermarkAppearancePolicy.opacityThousandths(watermark.opacity),
                WatermarkAppearancePolicy.rotationMillidegrees(watermark.rotationDegrees),
            ),
            WatermarkRenderPolicy.whiteLevel(frame.hdrLinearBt2020, frame.linearReferenceNits, hdr),
        )
    }

    override suspend fun exportVideoClip(
        startMs: Long,
        endMs: Long,
        hdrEnabled: Boolean,
        enhancement: LightEnhancementRequest,
        options: ExportStillOptions,
        onProgress: (Float) -> Unit,
    ): Uri {
        val privateVideo = AtomicReference<File?>()
        val published = AtomicReference<Uri?>()
        try {
            return encodeAndPublishVideoClip(startMs, endMs, enhancement, privateVideo, onProgress, options, hdrEnabled, published)
        } catch (failure: Throwable) {
            // On any failure, a clip already published is removed without regard to cancellation,
            // and the first failure is rethrown.
            withContext(NonCancellable) { deletePublishedVideo(published, failure) }
            throw failure
        } finally {
            // The private encoded file is deleted on every exit, published or not.
            deleteScratchFileResult(privateVideo.get())
        }
    }

    /** Encodes [durationUs] of the source from [startUs] into [destination] through the player on screen. */
    internal suspend fun encodeClipWithExistingPlayer(
        startUs: Long,
        durationUs: Long,
        destination: File,
        rotationDegrees: Int,
        watermark: WatermarkRenderRequest?,
        lightEnhancementTargetHeadroom: Float?,
        tonemapToSdr: Boolean,
        onProgress: (Float) -> Unit,
    ): EncodedVideoClipMuxer.Result = encodeClipWithExistingPlayerSerialized(
        sdrEnhancementHeadroom = lightEnhancementTargetHeadroom,
        toneMapToSdr = tonemapToSdr,
        watermark = watermark,
        startUs = startUs,
        durationUs = durationUs,
        output = destination,
        rotationDegrees = rotationDegrees,
        onProgress = onProgress,
    )

    /**
     * Plays the window once, muted, with a [RawTextureVideoEncoderSession] ahead of the player's
     * effects, hands the player back at the selected frame, then muxes the encoded frames with the
     * source's audio into [output].
     */
    internal suspend fun encodeClipWithExistingPlayerLocked(
        startUs: Long,
        durationUs: Long,
        output: File,
        rotationDegrees: Int,
        watermark: FrozenVideoWatermark?,
        sdrEnhancementHeadroom: Float?,
        toneMapToSdr: Boolean,
        onProgress: (Float) -> Unit,
        transaction: ExactFrameTransactionGate.Token,
        generationAtSubmit: Long,
    ): EncodedVideoClipMuxer.Result {
        // The player is captured, so a rebuild during the encode is detected by identity and ends
        // it.
        val ownedPlayer = player
        fun ensureCurrent() {
            // The encode stops once the controller is released, the player is replaced or a new
            // source opens.
            check(!closed && player === ownedPlayer && generation == generationAtSubmit) { "视频已更换，导出已取消" }
            check(exactFrameTransactionGate.isCurrent(transaction)) {
                exactFrameTransactionGate.invalidationReason(transaction) ?: "video export is no longer current"
            }
        }
        ensureCurrent()
        val source = checkNotNull(sourceUri) { "没有可导出的视频" }
        val format = checkNotNull(videoFormat(ownedPlayer.currentTracks)) {
            SourceTrackAvailabilityPolicy.NO_VIDEO_TRACK_MESSAGE
        }
        val facts = Media3VideoFormatPolicy.inspect(format, DEFAULT_FRAME_RATE)
        // HLG is detected from the colour transfer; any other HDR source is treated as PQ.
        val hlg = format.colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG
        val pq = facts.isHdr && !hlg
        // The frame rate is rounded, with a floor of 1: 29.97 gives 30 and 0.3 gives 1. That keeps
        // the progress division finite.
        val frameRate = facts.frameRate.roundToInt().coerceAtLeast(1)
        val samples = withContext(Dispatchers.IO) {
            readSourceSamples(this@Media3VideoPlayerController, source, VideoExportTimestampWindow(startUs, durationUs))
        }
        val intermediate = File.createTempFile("encoded-video-", ".mp4", appContext.cacheDir)
        try {
            val done = CountDownLatch(1)
            val failure = AtomicReference<Throwable?>(null)
            // The renderer hands the effects frames already turned by the container's rotation.
            val input = ExportTextureRotation.outputSize(format.width, format.height, format.rotationDegrees)
            val session = RawTextureVideoEncoderSession(
                appContext, intermediate, done, failure, input.width, input.height, pq, hlg,
                durationUs = durationUs,
                frameRate = frameRate,
                startTimeUs = startUs,
                rotationDegrees = rotationDegrees,
                watermark = watermark,
                watermarkWhiteLevel = WatermarkRenderPolicy.whiteLevel(pq || hlg, facts.linearReferenceNits, !toneMapToSdr),
                sourceBitrate = samples.estimatedBitrate,
                sdrEnhancementHeadroom = sdrEnhancementHeadroom,
                toneMapToSdr = toneMapToSdr,
            )
            val savedVolume = ownedPlayer.volume
            // Recorded before the encode moves the playhead, so the restore can return to the
            // frame the user chose.
            val selectedPtsUs = presentedFramePtsUs() ?: (ownedPlayer.currentPosition * 1_000L)
            activeVideoEncoder = session
            var encodeFailure: Throwable? = null
            try {
                ownedPlayer.volume = 0f
                ownedPlayer.setSeekParameters(SeekParameters.PREVIOUS_SYNC)
                // Ahead of the tap and cache effects, so every decoded frame reaches the encoder.
                ownedPlayer.setVideoEffects(listOf<Effect>(session) + videoEffects)
                check(exactFrameTransactionGate.withInternalSeek(transaction) { ownedPlayer.seekTo(startUs / 1_000L) })
                ownedPlayer.play()
                // The latch is checked without waiting, so each round re-checks currency, the
                // terminal error and the end of the source.
                while (!done.await(0L, TimeUnit.MILLISECONDS)) {
                    ensureCurrent()
                    terminalErrorMessage?.let { error(it) }
                    // A source that ends inside the window ends the encode there.
                    if (ownedPlayer.playbackState == Player.STATE_ENDED) session.signalSourceEnded()
                    // For example, 60 submitted frames at 30 fps over a 4,000,000 µs window give
                    // 60 × 1,000,000 / 30 / 4,000,000 = 0.5.
                    onProgress((session.submittedFrameCount.get() * 1_000_000f / frameRate / durationUs).coerceIn(0f, 1f))
                    delay(POLL_MS)
                }
                // A failure recorded by the encoder session surfaces here, after its latch has
                // released.
                failure.get()?.let { throw it }
            } catch (error: Throwable) {
                encodeFailure = error
                throw error
            } finally {
                try {
                    // The restore runs even under cancellation, so the volume, effects and
                    // playhead return to how they were before the encode.
                    withContext(NonCancellable) {
                        restoreExistingPlayerAfterEncode(
                            session, this@Media3VideoPlayerController, ownedPlayer, generationAtSubmit,
                            transaction, savedVolume, selectedPtsUs,
                        )
                    }
                } catch (restoreFailure: Throwable) {
                    // The encode's own failure is the one reported; a finished encode is still muxed and published.
                    encodeFailure?.addSuppressed(restoreFailure)
                        ?: Log.w(TAG, "restoring the player after the clip encode failed", restoreFailure)
                }
            }
            // Muxing runs only after the player is restored; the intermediate file is deleted in
            // the finally whether muxing succeeds or not.
            return muxEncodedClip(this, intermediate, source, startUs, durationUs, session, output)
                .also { onProgress(1f) }
        } finally {
            intermediate.delete()
        }
    }

    fun release() {
        // A second call does nothing; closed also stops publishState and every pollUntil.
        if (closed) return
        closed = true
        // The scope is cancelled first, so no job runs against the player while it is released.
        scope.cancel()
        // An export holding a transaction sees it invalidated with this reason at its next
        // currency check.
        activeExactFrameTransaction?.let { exactFrameTransactionGate.invalidate(it, "player released") }
        frameTapController.cancelAll("player released")
        thumbnailFrameTapController.cancelAll("player released")
        player.removeListener(listener)
        player.release()
    }

    companion object {
        /** Exports from every controller use the encoder one at a time. */
        val exactExportMutex = Mutex()

        internal const val TAG = "Media3ExtractionPlayer"
        private const val DEFAULT_FRAME_RATE = 30f
        private const val DEFAULT_ASPECT_RATIO = 16f / 9f
        private const val DEFAULT_THUMBNAIL_DIMENSION = 192
        private const val POSITION_POLL_MS = 50L
        /**
         * pollUntil and the clip encode loop wait this long between checks; the timeouts below are
         * divided by it.
         */
        internal const val POLL_MS = 16L
        private const val STEP_TIMEOUT_MS = 3_000L
        internal const val EXACT_FRAME_TIMEOUT_MS = 10_000L
        private const val NOTHING_TO_AUTHOR = "nothing to author"
    }
}
