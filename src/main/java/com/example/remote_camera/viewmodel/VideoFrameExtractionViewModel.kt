/*
 * Holds the state for pulling stills, motion photos and video clips out of one chosen video, and
 * runs those exports. Export options live in Compose state and are mostly read from StorageManager
 * at construction and written back by each setter; player data, export progress, toasts, dialogs
 * and the free clip window are exposed as StateFlows. The UI reports playback through
 * updatePlayerState, and the clip and timeline helpers clamp against the duration stored there.
 * Each export method checks the monthly quota and snapshots HDR, light enhancement and still
 * options, which cover rotation, format, capture time and watermark. It then runs the exporter in
 * a viewModelScope coroutine held in exportJob and moves exportState and the export count
 * according to the result. HDR and light enhancement visibility both come from sourceIsHdr and
 * deviceCanViewHdrPhotos through policy objects.
 */
package com.example.remote_camera.viewmodel

import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.example.remote_camera.R
import com.example.remote_camera.ui.videoextraction.ExtractionMode
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.FrameExportResult
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.videoextraction.CurrentFrameStillExporter
import com.example.remote_camera.videoextraction.CurrentVideoClipExporter
import com.example.remote_camera.videoextraction.ExportStillOptions
import com.example.remote_camera.videoextraction.HdrStillPolicy
import com.example.remote_camera.videoextraction.WatermarkRenderRequest
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementLevel
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementPolicy
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementRequest
import com.example.remote_camera.videoextraction.livephoto.MotionPhotoClipPolicy
import com.example.remote_camera.videoextraction.moremenu.FixedDurationOptions
import com.example.remote_camera.videoextraction.moremenu.LiveCoverPosition
import com.example.remote_camera.videoextraction.moremenu.LivePhotoDurationMode
import com.example.remote_camera.videoextraction.moremenu.MoreMenuPolicy
import com.example.remote_camera.videoextraction.moremenu.StaticImageFormat
import com.example.remote_camera.videoextraction.moremenu.StillEncodePolicy
import com.example.remote_camera.videoextraction.moremenu.VideoRotationPolicy
import com.example.remote_camera.videoextraction.watermark.Watermark
import com.example.remote_camera.videoextraction.watermark.WatermarkManager
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 视频帧提取界面状态
 */
class VideoFrameExtractionViewModel : ViewModel() {
    
    /**
     * Log tag shared by every Log and LogHelper call in this class.
     */
    private val TAG = "VideoFrameExtractionVM"
    
    // 选中的模式（默认为静帧图像）
    var selectedMode by mutableStateOf(ExtractionMode.STATIC_IMAGE)
        /**
         * Changed only through setMode, which also seeds the default clip window when a clip-based
         * mode is entered.
         */
        private set

    // HDR开关状态（默认不开启）
    var enableHdr by mutableStateOf(false)
        /**
         * Written by toggleHdr, updateHdrAvailability and the videoUri setter; the first two force
         * it false whenever hdrExportAvailable is false. The export methods pass it to the
         * exporters and to StillEncodePolicy.effectiveFormat.
         */
        private set

    /** 当前媒体是否真正以 HDR 存储。 */
    var sourceIsHdr by mutableStateOf(false)
        /**
         * Set only by updateHdrAvailability and reset to false on every videoUri assignment.
         */
        private set

    /** 当前设备是否可显示 HDR 图像。 */
    var deviceCanViewHdrPhotos by mutableStateOf(false)
        /**
         * Together with sourceIsHdr this feeds both HdrStillPolicy and LightEnhancementPolicy, so
         * the HDR and light enhancement controls are decided from the same two inputs.
         */
        private set

    /** 光线增强导出开关。 */
    var lightEnhancementEnabled by mutableStateOf(
        StorageManager.getBoolean(
            KEY_LIGHT_ENHANCEMENT_ENABLED,
            false
        )
    )
        /**
         * The stored flag alone does not turn enhancement on, because lightEnhancementRequest also
         * requires showLightEnhancementControl.
         */
        private set

    /** 光线增强强度档位。 */
    var lightEnhancementLevel by mutableStateOf(
        LightEnhancementLevel.entries.firstOrNull {
            // The stored int is matched against serverValue. A missing key (default 0) or an
            // unknown value falls back to the Default level (NATURAL), which the panel offers.
            it.serverValue == StorageManager.getInt(
                KEY_LIGHT_ENHANCEMENT_LEVEL,
                0
            )
        } ?: LightEnhancementLevel.Default
    )
        /**
         * Persisted as level.serverValue by selectLightEnhancementLevel, which is the value this
         * initializer matches against.
         */
        private set

    /** 设备显示余量，用于构建光线增强请求。 */
    var deviceDisplayHeadroom by mutableStateOf(2f)
        /**
         * Starts at 2f until updateDeviceDisplayHeadroom supplies a device value; it is not
         * persisted, so each new ViewModel starts again at 2f.
         */
        private set

    /** 静帧导出格式。 */
    var staticImageFormat by mutableStateOf(
        StaticImageFormat.fromStorage(
            StorageManager.getString("video_frame_static_image_format")
        )
    )
        /**
         * The key must match the one updateStaticImageFormat writes. The format used at export can
         * differ from this value when HDR is on, because exportStillOptions passes it through
         * StillEncodePolicy.
         */
        private set

    /** Live Photo 片段时长模式：FREE=自由裁剪；FIXED=固定时长。 */
    var livePhotoDurationMode by mutableStateOf(
        LivePhotoDurationMode.fromStorage(
            StorageManager.getString("live_photo_duration_mode")
        )
    )
        /**
         * Decides whether livePhotoClipWindow builds a fixed window or returns the free clip
         * range; the key matches the one updateLivePhotoDurationMode writes.
         */
        private set

    /** 固定时长模式下的固定时长，单位 0.1 秒。 */
    var fixedLiveDurationTenths by mutableStateOf(
        StorageManager.getInt("fixed_live_photo_duration_value", 30)
    )
        /**
         * Default 30 tenths; the clip-window helpers multiply by 100L to get milliseconds, so 30
         * gives 3000 ms and a stored 45 gives 4500 ms.
         */
        private set

    /** 固定时长模式下封面在视频中的位置。 */
    var liveCoverPosition by mutableStateOf(
        LiveCoverPosition.fromStorage(
            StorageManager.getString("live_cover_position")
        )
    )
        /**
         * Places the cover frame inside the fixed window, and in initializeDefaultClipRange it
         * also anchors the default free clip in Live Photo mode.
         */
        private set

    /** 当前视频旋转角度。 */
    var videoRotationDegrees by mutableStateOf(
        VideoRotationPolicy.normalize(
            StorageManager.getInt("video_frame_rotation_degrees", 0)
        )
    )
        /**
         * Whatever int is stored goes through VideoRotationPolicy.normalize on load;
         * rotateVideo90Degrees advances it with VideoRotationPolicy.next.
         */
        private set

    /** 视频填充/适应显示开关。 */
    var displayFillMode by mutableStateOf(
        StorageManager.getBoolean("video_display_fill_mode_enabled", true)
    )
        /**
         * Defaults to true when nothing is stored yet.
         */
        private set

    /** 是否优先使用原视频创建时间戳。 */
    var useOriginalCaptureTime by mutableStateOf(
        StorageManager.getBoolean("use_original_video_capture_time_enabled", false)
    )
        /**
         * When true, exportStillOptions looks up the source's MediaStore timestamp; when false the
         * capture time handed to exporters is null.
         */
        private set

    /**
     * True until markLightEnhancementCoachShown stores the shown flag; the negation makes a fresh
     * install start as pending.
     */
    var lightEnhancementCoachPending by mutableStateOf(
        !StorageManager.getBoolean(
            KEY_LIGHT_ENHANCEMENT_COACH_SHOWN,
            false
        )
    )
        private set

    /**
     * Starts muted in every new ViewModel and is not persisted; applyMutedState pushes it onto a
     * player, and togglePlayerMuted flips it.
     */
    var playerMuted by mutableStateOf(true)
        private set

    /**
     * Empty until loadWatermarks runs; selectWatermark refreshes it after each real selection.
     */
    var watermarkCatalog by mutableStateOf<List<Watermark>>(emptyList())
        private set

    /**
     * Null before loadWatermarks runs. A watermark whose isNone is true counts as no watermark
     * everywhere this is read.
     */
    var selectedWatermark by mutableStateOf<Watermark?>(null)
        private set

    /**
     * loadWatermarks forces it false when the selection is null or none, and watermarkRequest
     * returns null while it is false.
     */
    var watermarkEnabled by mutableStateOf(false)
        private set

    /**
     * Counter bumped by loadWatermarks and selectWatermark; as Compose state, every read of it is
     * invalidated on each bump, even when the selected watermark stays the same.
     */
    var watermarkRevision by mutableStateOf(0)
        private set

    /** 用户已选择的视频源 URI。 */
    var videoUri: Uri? = null
        set(uri) {
            // Any assignment, even of the same uri, clears the HDR state, so updateHdrAvailability
            // has to be called again for the new source.
            field = uri
            // 重置 HDR 能力
            enableHdr = false
            sourceIsHdr = false
            deviceCanViewHdrPhotos = false
            
            // 清空播放器状态
            if (uri == null) {
                // Only a null uri resets the player state and stops the position loop; a non-null
                // uri keeps the previous duration and clip values until updatePlayerState runs.
                _playerState.value = VideoPlayerState()
                positionUpdateJob?.cancel()
            }
        }
    /**
     * updateHdrAvailability reads this before and after changing its inputs to detect the moment
     * HDR export becomes available.
     */
    private val hdrExportAvailable: Boolean
        get() = HdrStillPolicy.isControlVisible(
            sourceIsHdr = sourceIsHdr,
            deviceCanViewHdrPhotos = deviceCanViewHdrPhotos,
        )

    /** 光线增强与 HDR 的 SDR 导出能力互斥。 */
    val showHdrControl: Boolean
        get() = !showLightEnhancementControl && hdrExportAvailable

    /**
     * showHdrControl is the negation of this combined with hdrExportAvailable, so the HDR control
     * shows only when the light enhancement policy hides its control for the same inputs.
     */
    val showLightEnhancementControl: Boolean
        get() = LightEnhancementPolicy.isControlVisible(
            deviceCanViewHdrPhotos = deviceCanViewHdrPhotos,
            sourceIsHdr = sourceIsHdr,
        )

    /** 导出时使用的光线增强请求快照。 */
    val lightEnhancementRequest: LightEnhancementRequest
        get() = LightEnhancementRequest.of(
            enabled = lightEnhancementEnabled && showLightEnhancementControl,
            level = lightEnhancementLevel,
            displayHeadroom = deviceDisplayHeadroom,
        )

    /**
     * Persists at once so the choice carries into the next ViewModel. It does not check
     * showLightEnhancementControl; lightEnhancementRequest applies that check at export time.
     */
    fun updateLightEnhancementEnabled(enabled: Boolean) {
        lightEnhancementEnabled = enabled
        StorageManager.putBoolean(KEY_LIGHT_ENHANCEMENT_ENABLED, enabled)
    }

    /**
     * Goes through showToast, so the hint shows for two seconds and is then cleared.
     */
    fun showLightEnhancementEffectHint(context: android.content.Context) {
        showToast(context.getString(R.string.light_enhancement_effect_answer))
    }

    /**
     * Picking a level also turns enhancement on, so both the level and the enabled flag are
     * persisted by this one call.
     */
    fun selectLightEnhancementLevel(level: LightEnhancementLevel) {
        lightEnhancementLevel = level
        StorageManager.putInt(
            KEY_LIGHT_ENHANCEMENT_LEVEL,
            level.serverValue
        )
        updateLightEnhancementEnabled(true)
    }

    /**
     * Recomputed on each read from the current mode and Live Photo duration mode through
     * MoreMenuPolicy.
     */
    val showLiveCoverPositionSetting: Boolean
        get() = MoreMenuPolicy.showsLiveCoverPosition(selectedMode, livePhotoDurationMode)

    /**
     * Same inputs as showLiveCoverPositionSetting, decided by MoreMenuPolicy.showsRangeButtons.
     */
    val showRangeButtons: Boolean
        get() = MoreMenuPolicy.showsRangeButtons(selectedMode, livePhotoDurationMode)

    /**
     * Clamps a proposed cover position into the range MotionPhotoClipPolicy.fixedCoverRange allows
     * for the fixed length in ms (30 tenths gives 3000 ms). Outside Live Photo FIXED mode, or
     * while the duration is unknown (<= 0), the position passes through unchanged.
     */
    fun constrainLiveCoverPosition(positionMs: Long): Long {
        val duration = _playerState.value.duration
        if (selectedMode != ExtractionMode.LIVE_PHOTO ||
            livePhotoDurationMode != LivePhotoDurationMode.FIXED || duration <= 0L) return positionMs
        return positionMs.coerceIn(MotionPhotoClipPolicy.fixedCoverRange(
            fixedLiveDurationTenths * 100L,
            liveCoverPosition,
            duration,
        ))
    }

    /**
     * Reads the free range from the clip StateFlows and lets livePhotoClipWindow replace it in
     * FIXED mode. exportLivePhoto calls this inside its coroutine, so the window reflects the
     * state when that coroutine runs.
     */
    fun currentLivePhotoClipWindow(): Pair<Long, Long> = livePhotoClipWindow(
        _clipStartTime.value to _clipEndTime.value,
    )

    /**
     * In FIXED mode the window is built around the player's current position as the cover frame.
     * If MotionPhotoClipPolicy.fixedWindow returns null, the free window is used instead; in FREE
     * mode the free window is returned as is.
     */
    fun livePhotoClipWindow(freeWindow: Pair<Long, Long>): Pair<Long, Long> {
        if (livePhotoDurationMode == LivePhotoDurationMode.FIXED) {
            val fixed = MotionPhotoClipPolicy.fixedWindow(
                coverPositionMs = playerState.value.currentPosition,
                fixedDurationMs = fixedLiveDurationTenths * 100L,
                coverPosition = liveCoverPosition,
                durationMs = playerState.value.duration,
            )
            if (fixed != null) return fixed.startMs to fixed.endMs
        }
        return freeWindow
    }

    /**
     * Built fresh for each export, so rotation, format, capture time and watermark reflect the
     * settings at that moment; building it may load a watermark bitmap through watermarkRequest.
     */
    private fun exportStillOptions(context: android.content.Context): ExportStillOptions =
        ExportStillOptions(
            captureTimeMs = if (useOriginalCaptureTime) {
                sourceCaptureTimeMs(context)
            } else {
                null
            },
            rotationDegrees = videoRotationDegrees,
            // HDR output is only ever JPEG: the format the More menu shows.
            staticImageFormat = StillEncodePolicy.effectiveFormat(staticImageFormat, enableHdr),
            watermark = watermarkRequest(context),
        )

    /**
     * Returns milliseconds since the epoch. DATE_TAKEN is used when present and positive;
     * otherwise DATE_MODIFIED, which MediaStore stores in seconds, is used. A missing uri, a null
     * cursor, no rows or any exception from the query gives null, the last caught by runCatching.
     */
    private fun sourceCaptureTimeMs(context: android.content.Context): Long? {
        val uri = videoUri ?: return null
        return runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_MODIFIED),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // getColumnIndex returns -1 for a column the provider did not return, so both the
                // index check and the null check guard the read.
                val dateTakenIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN)
                val dateTaken = if (dateTakenIndex >= 0 && !cursor.isNull(dateTakenIndex)) {
                    cursor.getLong(dateTakenIndex)
                } else {
                    null
                }
                // A zero or negative DATE_TAKEN is treated as missing. The fallback scales seconds
                // to milliseconds, e.g. a DATE_MODIFIED of 5 becomes 5000.
                dateTaken?.takeIf { it > 0L } ?: run {
                    val modifiedIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)
                    if (modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)) {
                        cursor.getLong(modifiedIndex) * 1000L
                    } else {
                        null
                    }
                }
            }
        }.getOrNull()
    }

    /**
     * Clears the in-memory flag and persists it, so later ViewModels start with the coach not
     * pending.
     */
    fun markLightEnhancementCoachShown() {
        lightEnhancementCoachPending = false
        StorageManager.putBoolean(KEY_LIGHT_ENHANCEMENT_COACH_SHOWN, true)
    }

    /**
     * The flag flips even when player is null; applyMutedState brings a later player's volume in
     * line with it.
     */
    fun togglePlayerMuted(player: Player?) {
        playerMuted = !playerMuted
        player?.volume = if (playerMuted) 0f else 1f
    }

    /**
     * Volume 0f when muted, 1f otherwise; a null player is ignored.
     */
    fun applyMutedState(player: Player?) {
        player?.volume = if (playerMuted) 0f else 1f
    }

    /**
     * Enabling keeps the current selection if it is still a selectable catalog entry, else takes
     * the first one. With no selectable entries it returns before touching watermarkEnabled or
     * storage. Disabling keeps the selection and only clears the flag. Both paths that reach the
     * end mark the state as loaded, so a later loadWatermarks will not overwrite it from storage.
     */
    fun setWatermarkEnabled(context: android.content.Context, enabled: Boolean) {
        if (enabled) {
            // Entries with isNone are dropped, so enabling never lands on the no-watermark item.
            val selectable = WatermarkManager.catalog(context).filterNot { it.isNone }
            val target = selectable.firstOrNull { it.id == selectedWatermark?.id }
                ?: selectable.firstOrNull()
                ?: return
            selectedWatermark = target
            WatermarkManager.select(target.id)
        }
        watermarkEnabled = enabled
        watermarkStateLoaded = true
        StorageManager.putBoolean("JointImageView.addWatermark", enabled)
    }

    /**
     * Makes loadWatermarks read the stored enabled flag only once per ViewModel; any explicit
     * change through setWatermarkEnabled or selectWatermark also sets it.
     */
    private var watermarkStateLoaded = false

    /**
     * Can be called again to refresh the catalog and selection from WatermarkManager. On the first
     * load, the stored flag defaults to true only when a real watermark is selected.
     */
    fun loadWatermarks(context: android.content.Context) {
        watermarkRevision++
        watermarkCatalog = WatermarkManager.catalog(context)
        selectedWatermark = WatermarkManager.selected(context)
        if (!watermarkStateLoaded) {
            watermarkEnabled = StorageManager.getBoolean(
                "JointImageView.addWatermark", selectedWatermark?.isNone == false,
            )
            watermarkStateLoaded = true
        }
        // isNone != false is true for both a null selection and a none selection, and in either
        // case the flag is forced off whatever storage said.
        if (selectedWatermark?.isNone != false) watermarkEnabled = false
    }

    /**
     * Choosing the none entry is handled as disabling and keeps the previous selectedWatermark.
     * Any other choice is selected in WatermarkManager, enabled, persisted, and then the catalog
     * is reloaded.
     */
    fun selectWatermark(context: android.content.Context, watermark: Watermark) {
        if (watermark.isNone) {
            setWatermarkEnabled(context, false)
            return
        }
        watermarkRevision++
        WatermarkManager.select(watermark.id)
        selectedWatermark = watermark
        watermarkEnabled = true
        watermarkStateLoaded = true
        StorageManager.putBoolean("JointImageView.addWatermark", true)
        watermarkCatalog = WatermarkManager.catalog(context)
    }

    /**
     * Null when nothing or the none entry is selected, so callers can hide the name.
     */
    fun watermarkDisplayName(context: android.content.Context): String? =
        selectedWatermark
            ?.takeIf { !it.isNone }
            ?.let { watermarkName(context, it) }

    /**
     * The three built-in ids map to localized strings; any other watermark uses its own name, or a
     * generic localized label when that name is blank.
     */
    fun watermarkName(context: android.content.Context, watermark: Watermark): String =
        when (watermark.id) {
            Watermark.NONE_ID -> context.getString(R.string.watermark_none)
            Watermark.WHITE_ID -> context.getString(R.string.default_watermark_white)
            Watermark.BLACK_ID -> context.getString(R.string.default_watermark_black)
            else -> watermark.name.ifBlank { context.getString(R.string.custom_watermark) }
        }

    /**
     * Returns null when watermarks are off, nothing real is selected or the bitmap cannot be
     * loaded, and in each of those cases the export goes ahead without a watermark. Scale,
     * placement, opacity and rotation are all looked up by id from WatermarkManager.
     */
    private fun watermarkRequest(context: android.content.Context): WatermarkRenderRequest? {
        if (!watermarkEnabled) return null
        val watermark = selectedWatermark?.takeIf { !it.isNone } ?: return null
        val bitmap = WatermarkManager.loadBitmapForExport(context, watermark) ?: return null
        return WatermarkRenderRequest(
            bitmap = bitmap,
            horizontalScale = WatermarkManager.horizontalScale(watermark.id),
            verticalScale = WatermarkManager.verticalScale(watermark.id),
            placement = WatermarkManager.placement(watermark.id),
            opacity = WatermarkManager.opacity(watermark.id),
            rotationDegrees = WatermarkManager.rotation(watermark.id),
        )
    }

    /**
     * Persists format.storageValue under the key the initializer reads.
     */
    fun updateStaticImageFormat(format: StaticImageFormat) {
        staticImageFormat = format
        StorageManager.putString(
            "video_frame_static_image_format",
            format.storageValue
        )
    }

    /**
     * Switching to FREE while in Live Photo mode resets the clip window to the default 3-second
     * range around the current position. Switching to FIXED leaves the stored free range as it
     * was.
     */
    fun updateLivePhotoDurationMode(mode: LivePhotoDurationMode) {
        livePhotoDurationMode = mode
        if (mode == LivePhotoDurationMode.FREE) {
            // 退回自由裁剪时，恢复到当前视频的默认 3 秒片段。
            if (selectedMode == ExtractionMode.LIVE_PHOTO) {
                initializeDefaultClipRange()
            }
        }
        StorageManager.putString(
            "live_photo_duration_mode",
            mode.storageValue
        )
    }

    /**
     * Falls back to FREE when the fixed length is at least the video length. For example, 30
     * tenths (3000 ms) on a 2500 ms video switches mode and shows a toast, while on a 3500 ms
     * video nothing changes. It does nothing outside Live Photo mode or while the duration is
     * unknown.
     */
    fun validateFixedDurationForCurrentVideo(context: android.content.Context) {
        val duration = _playerState.value.duration
        if (selectedMode != ExtractionMode.LIVE_PHOTO || duration <= 0L) return
        if (livePhotoDurationMode != LivePhotoDurationMode.FIXED ||
            fixedLiveDurationTenths * 100L < duration) return
        updateLivePhotoDurationMode(LivePhotoDurationMode.FREE)
        showToast(
            context.getString(
                R.string.fixed_duration_exceeds_video,
                FixedDurationOptions.displayText(fixedLiveDurationTenths),
            ),
        )
    }

    /**
     * Stored as given; later uses multiply it by 100 for milliseconds, and
     * validateFixedDurationForCurrentVideo compares it with the video length when that is called.
     */
    fun updateFixedLiveDurationTenths(tenths: Int) {
        fixedLiveDurationTenths = tenths
        StorageManager.putInt("fixed_live_photo_duration_value", tenths)
    }

    /**
     * The current clip range is not recomputed here; the new position takes effect the next time a
     * window or default range is built.
     */
    fun updateLiveCoverPosition(position: LiveCoverPosition) {
        liveCoverPosition = position
        StorageManager.putString(
            "live_cover_position",
            position.storageValue
        )
    }

    /**
     * The persisted result carries over to the next session and is what exportStillOptions hands
     * to the exporters.
     */
    fun rotateVideo90Degrees() {
        videoRotationDegrees = VideoRotationPolicy.next(videoRotationDegrees)
        StorageManager.putInt(
            "video_frame_rotation_degrees",
            videoRotationDegrees
        )
    }

    /**
     * Persisted under the same key the initializer reads.
     */
    fun updateDisplayFillMode(enabled: Boolean) {
        displayFillMode = enabled
        StorageManager.putBoolean(
            "video_display_fill_mode_enabled",
            enabled
        )
    }

    /**
     * Persisted under the same key the initializer reads; exportStillOptions checks it on each
     * export.
     */
    fun updateUseOriginalCaptureTime(enabled: Boolean) {
        useOriginalCaptureTime = enabled
        StorageManager.putBoolean(
            "use_original_video_capture_time_enabled",
            enabled
        )
    }

    // 播放器状态
    private val _playerState = MutableStateFlow(VideoPlayerState())
    /**
     * Written only by updatePlayerState and by the videoUri setter's reset. All the clip and
     * timeline methods read position and duration from here, so they act on the last values the UI
     * reported.
     */
    val playerState: StateFlow<VideoPlayerState> = _playerState.asStateFlow()
    
    // 导出状态
    private val _exportState = MutableStateFlow<ExportState>(ExportState.Idle)
    /**
     * Normally Idle, then Exporting(progress), then Success or back to Idle; ExportState.Error is
     * set only by exportVideoClip's clip-length check.
     */
    val exportState: StateFlow<ExportState> = _exportState.asStateFlow()
    
    // Toast 消息
    private val _toastMessage = MutableStateFlow<String?>(null)
    /**
     * Set by showToast and set back to null two seconds later; null means nothing to show.
     */
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()
    
    // 配额超限对话框
    private val _showQuotaExceededDialog = MutableStateFlow(false)
    /**
     * Raised by the export methods when canExport is false and lowered by hideQuotaExceededDialog.
     */
    val showQuotaExceededDialog: StateFlow<Boolean> = _showQuotaExceededDialog.asStateFlow()
    
    // 评分对话框
    private val _showRatingDialog = MutableStateFlow(false)
    /**
     * Set true only after a successful still or Live Photo export, when the month's count is a
     * multiple of 7 and the rating dialog was never marked shown.
     */
    val showRatingDialog: StateFlow<Boolean> = _showRatingDialog.asStateFlow()
    
    // 提取失败对话框
    private val _showExtractFailedDialog = MutableStateFlow(false)
    /**
     * Raised when an exporter reports an error or throws anything other than cancellation.
     */
    val showExtractFailedDialog: StateFlow<Boolean> = _showExtractFailedDialog.asStateFlow()
    
    // 视频片段的起始时间和结束时间（用于视频和动图模式）
    private val _clipStartTime = MutableStateFlow(0L)
    /**
     * Together with clipEndTime this forms the free clip window in ms. The start and end setters
     * keep start below end, while setClipRange allows them to be equal.
     */
    val clipStartTime: StateFlow<Long> = _clipStartTime.asStateFlow()
    
    private val _clipEndTime = MutableStateFlow(0L)
    /**
     * Updated by the same methods as clipStartTime; exportVideoClip snapshots both before
     * launching.
     */
    val clipEndTime: StateFlow<Long> = _clipEndTime.asStateFlow()
    
    // 默认片段时长（3秒）
    private val defaultClipDurationMs = 3000L
    
    // 位置更新协程
    private var positionUpdateJob: Job? = null
    
    // 导出协程（用于取消操作）
    private var exportJob: Job? = null
    
    // ========== 次数限制管理 ==========
    
    /** 每月免费导出配额 */
    private val MONTHLY_FREE_QUOTA = 10
    
    // 存储 Keys
    private val KEY_EXPORT_COUNT = "video_frame_export_count"
    /**
     * Holds year * 100 + zero-based month, compared with the current value in
     * checkAndResetMonthlyCounter.
     */
    private val KEY_EXPORT_MONTH = "video_frame_export_month"
    /**
     * Only ever set to true, by markRatingDialogShown; once set, no export raises the rating
     * dialog again.
     */
    private val KEY_RATING_DIALOG_SHOWN = "rating_dialog_shown"
    
    /**
     * Runs the month check at construction, after the keys and quota above are initialized, so a
     * stale count from an earlier month is zeroed before anything reads it.
     */
    init {
        // 初始化时检查并重置月计数器
        checkAndResetMonthlyCounter()
    }
    
    /**
     * 检查并重置月计数器
     */
    private fun checkAndResetMonthlyCounter() {
        // Encodes the month as year * 100 + zero-based month, so month index 11 of year 7 gives
        // 711.
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH) // 0-11
        
        val savedMonth = StorageManager.getInt(KEY_EXPORT_MONTH, -1)
        val currentYearMonth = currentYear * 100 + currentMonth
        
        // Any mismatch, including the -1 default on first use, zeroes the count. The reset follows
        // calendar months, not a rolling period.
        if (savedMonth != currentYearMonth) {
            // 新月份，重置计数器
            StorageManager.putInt(KEY_EXPORT_COUNT, 0)
            StorageManager.putInt(KEY_EXPORT_MONTH, currentYearMonth)
            Log.d(TAG, "新月份，重置导出计数器: year=$currentYear, month=${currentMonth + 1}")
        }
    }
    
    /**
     * 检查是否可以执行导出
     * VIP 用户不受限制
     */
    fun canExport(): Boolean {
        // VIP status returns before the month check, so the count is not read at all.
        if (AuthManager.isVip.value) return true
        checkAndResetMonthlyCounter()
        val currentCount = StorageManager.getInt(KEY_EXPORT_COUNT, 0)
        // With a quota of 10, counts 0 to 9 allow an export and 10 blocks it.
        return currentCount < MONTHLY_FREE_QUOTA
    }
    
    /**
     * 获取当前导出次数
     */
    fun getCurrentExportCount(): Int {
        // Runs the month check first so the first read in a new month reports 0.
        checkAndResetMonthlyCounter()
        return StorageManager.getInt(KEY_EXPORT_COUNT, 0)
    }
    
    /**
     * 获取每月免费导出配额
     */
    fun getMonthlyFreeQuota(): Int = MONTHLY_FREE_QUOTA
    
    /**
     * 增加导出次数
     */
    private fun incrementExportCount() {
        // Runs on every successful export, including for VIP users, because the export methods do
        // not check VIP before calling it.
        checkAndResetMonthlyCounter()
        val currentCount = StorageManager.getInt(KEY_EXPORT_COUNT, 0)
        StorageManager.putInt(KEY_EXPORT_COUNT, currentCount + 1)
        Log.d(TAG, "导出计数增加: ${currentCount + 1}/$MONTHLY_FREE_QUOTA")
    }
    
    /**
     * 显示配额超限对话框
     */
    fun showQuotaExceededDialog() {
        _showQuotaExceededDialog.value = true
    }
    
    /**
     * 隐藏配额超限对话框
     */
    fun hideQuotaExceededDialog() {
        _showQuotaExceededDialog.value = false
    }
    
    /**
     * 隐藏评分对话框
     */
    fun hideRatingDialog() {
        _showRatingDialog.value = false
    }
    
    /**
     * 显示提取失败对话框
     */
    fun showExtractFailedDialog() {
        _showExtractFailedDialog.value = true
    }
    
    /**
     * 隐藏提取失败对话框
     */
    fun hideExtractFailedDialog() {
        _showExtractFailedDialog.value = false
    }
    
    /**
     * 标记评分对话框已显示
     */
    fun markRatingDialogShown() {
        // Only persists the flag; hiding the dialog is hideRatingDialog's job.
        StorageManager.putBoolean(KEY_RATING_DIALOG_SHOWN, true)
    }
    
    /**
     * 更新设备显示余量
     */
    fun updateDeviceDisplayHeadroom(headroom: Float) {
        // Not persisted; lightEnhancementRequest picks it up on the next export.
        deviceDisplayHeadroom = headroom
    }

    /**
     * Turns HDR on automatically only when availability goes from false to true. A repeated call
     * with unchanged availability keeps the user's choice, and any call that makes it unavailable
     * forces it off.
     */
    fun updateHdrAvailability(sourceIsHdr: Boolean, deviceCanViewHdrPhotos: Boolean) {
        // Captured before the two fields change so the transition can be detected.
        val wasAvailable = hdrExportAvailable
        this.sourceIsHdr = sourceIsHdr
        this.deviceCanViewHdrPhotos = deviceCanViewHdrPhotos
        enableHdr = when {
            !hdrExportAvailable -> false
            !wasAvailable -> true
            else -> enableHdr
        }
    }

    /**
     * 获取视频 URI（用于导出）
     */
    fun getVideoUriForExport(): Uri? {
        // Returns whatever videoUri currently holds, which is null when no source is set.
        return videoUri
    }
    
    /**
     * 设置选中的模式
     */
    fun setMode(mode: ExtractionMode) {
        // Only entering VIDEO or LIVE_PHOTO from another mode resets the clip window; switching
        // between VIDEO and LIVE_PHOTO keeps the current range.
        val previousMode = selectedMode
        selectedMode = mode
        
        // 当用户切换到"视频"或"动图"模式时，如果是初次进入该模式（从其他模式切换过来），自动初始化默认3秒片段
        if ((mode == ExtractionMode.LIVE_PHOTO || mode == ExtractionMode.VIDEO) && 
            previousMode != ExtractionMode.LIVE_PHOTO && previousMode != ExtractionMode.VIDEO) {
            initializeDefaultClipRange()
        }
    }
    
    /**
     * 切换HDR开关
     */
    fun toggleHdr() {
        // While HDR is unavailable the toggle cannot turn it on and forces it off instead.
        if (!hdrExportAvailable) {
            enableHdr = false
            return
        }
        enableHdr = !enableHdr
        Log.d(TAG, "HDR 导出开关: ${if (enableHdr) "启用" else "禁用"}")
    }
    
    /**
     * 初始化默认片段范围（动图和视频模式通用）
     * 视频模式选择以当前时间点为中心的3秒片段，动图模式按封面位置确定片段
     * 如果开头不够，则选择视频开头到3秒位置
     */
    private fun initializeDefaultClipRange() {
        // Places a 3000 ms window. In VIDEO mode it is centred on the current position; in
        // LIVE_PHOTO mode the position sits at the window's start, middle or end per
        // liveCoverPosition. For example, position 10000 in VIDEO gives 8500..11500. Near the
        // edges the window is shifted, so the position no longer sits at the chosen spot.
        val currentPos = _playerState.value.currentPosition
        val duration = _playerState.value.duration
        
        // Unknown duration gives 0..3000 ms; the cap of 30000 never changes the 3000 default.
        if (duration <= 0) {
            // 如果视频时长未知，以0为开始，3秒为结束
            _clipStartTime.value = 0L
            _clipEndTime.value = defaultClipDurationMs.coerceAtMost(30_000L)
            Log.d(TAG, "初始化片段范围（无视频时长）: 起始=${_clipStartTime.value}ms, 结束=${_clipEndTime.value}ms")
            return
        }

        val anchorMs = if (selectedMode == ExtractionMode.LIVE_PHOTO) {
            when (liveCoverPosition) {
                LiveCoverPosition.START -> currentPos
                LiveCoverPosition.MIDDLE -> currentPos - defaultClipDurationMs / 2
                LiveCoverPosition.END -> currentPos - defaultClipDurationMs
            }
        } else {
            currentPos - defaultClipDurationMs / 2
        }
        val endTime = anchorMs + defaultClipDurationMs
        
        val (startTime, adjustedEndTime) = when {
            // Clamping at the start: position 1000 in VIDEO gives anchor -500, so the window
            // becomes 0..3000, or 0..duration for videos shorter than 3 s.
            anchorMs < 0 -> {
                // 如果开头不够，从0开始到3秒
                val adjustedEnd = defaultClipDurationMs.coerceAtMost(duration)
                Log.d(TAG, "初始化片段范围（边界调整-开头）: 当前=${formatTime(currentPos)}, 起始=${formatTime(0L)}, 结束=${formatTime(adjustedEnd)}")
                0L to adjustedEnd
            }
            // Clamping at the end: position 9500 in a 10000 ms video gives end 11000, so the
            // window becomes 7000..10000.
            endTime > duration -> {
                // 如果结尾不够，以视频结尾为终点，往前推3秒
                val adjustedStart = (duration - defaultClipDurationMs).coerceAtLeast(0L)
                Log.d(TAG, "初始化片段范围（边界调整-结尾）: 当前=${formatTime(currentPos)}, 起始=${formatTime(adjustedStart)}, 结束=${formatTime(duration)}")
                adjustedStart to duration
            }
            else -> {
                // 片段完全位于视频范围内，直接使用
                Log.d(TAG, "初始化片段范围（正常）: 当前=${formatTime(currentPos)}, 起始=${formatTime(anchorMs)}, 结束=${formatTime(endTime)}")
                anchorMs to endTime
            }
        }
        
        _clipStartTime.value = startTime
        _clipEndTime.value = adjustedEndTime
        val actualDuration = adjustedEndTime - startTime
        Log.d(TAG, "初始化完成: 起始=${formatTime(startTime)} (${startTime}ms), 结束=${formatTime(adjustedEndTime)} (${adjustedEndTime}ms), 时长=${formatDuration(actualDuration)}秒")
    }
    
    /**
     * 根据指示线位置获取对应的视频时间
     * @param timelineScrollOffset 时间轴滚动偏移量（像素）
     * @param timelineWidth 时间轴显示宽度（像素）
     * @param timelineContentWidth 时间轴内容总宽度（像素）
     */
    fun getIndicatorTime(timelineScrollOffset: Float, timelineWidth: Float, timelineContentWidth: Float): Long {
        // Maps the fixed centre indicator onto the content: the point under it is scroll offset +
        // width / 2, taken as a fraction of the content width and multiplied by the duration.
        // Offset 100, width 400, content 1000 and duration 60000 give 300, 0.3, then 18000 ms.
        val duration = _playerState.value.duration
        // With any width or the duration unknown, the current player position is returned instead.
        if (timelineContentWidth <= 0 || duration <= 0 || timelineWidth <= 0) {
            return _playerState.value.currentPosition
        }

        // The offset and the point are each clamped, so the fraction always stays within 0..1
        // whatever scroll value arrives.
        val scrollOffset = timelineScrollOffset.coerceIn(-timelineContentWidth, timelineWidth)
        val centeredX = scrollOffset + timelineWidth / 2
        val contentPosition = centeredX.coerceIn(0f, timelineContentWidth)
        val fraction = (contentPosition / timelineContentWidth).toDouble().coerceIn(0.0, 1.0)
        return clampTime((duration * fraction).toLong(), duration)
    }
    
    /**
     * 设置视频片段起始时间为指定时间点
     * @param indicatorTime 指示线对应的视频时间
     */
    fun setClipStartToCurrent(indicatorTime: Long) {
        // A start before the current end is taken as is. Otherwise the window becomes
        // target..target + 100 when that fits: end 5000 and target 6000 give 6000..6100. If target
        // + 100 passes the duration, nothing changes and only a warning is logged.
        val currentStart = _clipStartTime.value
        val currentEnd = _clipEndTime.value
        val duration = _playerState.value.duration
        
        Log.d(TAG, "setClipStartToCurrent: 指示线时间=${formatTime(indicatorTime)} (${indicatorTime}ms), 当前起始=${formatTime(currentStart)} (${currentStart}ms), 当前结束=${formatTime(currentEnd)} (${currentEnd}ms), 总时长=${formatTime(duration)} (${duration}ms)")
        
        val targetTime = clampTime(indicatorTime, duration)
        
        // 确保起始时间小于结束时间
        if (targetTime < currentEnd) {
            _clipStartTime.value = targetTime
            val clipDuration = currentEnd - targetTime
            Log.d(TAG, "设置起始时间成功: ${formatTime(targetTime)} (${targetTime}ms), 片段时长=${formatDuration(clipDuration)}秒")
        } else {
            // 如果起始时间 >= 结束时间，设置起始为指示线位置，结束为指示线位置 + 100ms
            val minDurationMs = 100L // 最小片段时长100ms
            val newEndTime = targetTime + minDurationMs
            if (newEndTime <= duration) {
                _clipStartTime.value = targetTime
                _clipEndTime.value = newEndTime
                val clipDuration = newEndTime - targetTime
                Log.d(TAG, "设置起始时间（调整结束时间）: 起始=${formatTime(targetTime)} (${targetTime}ms), 结束=${formatTime(newEndTime)} (${newEndTime}ms), 时长=${formatDuration(clipDuration)}秒")
            } else {
                LogHelper.w(TAG, "设置起始时间失败: 指示线时间 ${formatTime(targetTime)} 太接近视频结尾")
            }
        }
    }
    
    /**
     * 设置视频片段结束时间为指定时间点
     * @param indicatorTime 指示线对应的视频时间
     */
    fun setClipEndToCurrent(indicatorTime: Long) {
        // An end after the current start is taken as is. Otherwise the window becomes target -
        // 100..target: start 5000 and target 4000 give 3900..4000. A target below 100 ms leaves
        // both values unchanged and only logs a warning.
        val currentStart = _clipStartTime.value
        val currentEnd = _clipEndTime.value
        val duration = _playerState.value.duration
        
        Log.d(TAG, "=== setClipEndToCurrent 开始 ===")
        Log.d(TAG, "输入参数: 指示线时间=${formatTime(indicatorTime)} (${indicatorTime}ms)")
        Log.d(TAG, "当前状态: 起始=${formatTime(currentStart)} (${currentStart}ms), 当前结束=${formatTime(currentEnd)} (${currentEnd}ms), 总时长=${formatTime(duration)} (${duration}ms)")
        Log.d(TAG, "当前片段时长=${formatDuration(currentEnd - currentStart)}秒")
        
        val targetTime = clampTime(indicatorTime, duration)
        Log.d(TAG, "clampTime 后: ${formatTime(targetTime)} (${targetTime}ms)")
        
        // 计算如果设置成功后的片段时长
        val newDuration = if (targetTime > currentStart) targetTime - currentStart else 0L
        Log.d(TAG, "如果设置成功，新片段时长=${formatDuration(newDuration)}秒")
        
        // 确保结束时间大于起始时间
        if (targetTime > currentStart) {
            val oldEnd = _clipEndTime.value
            _clipEndTime.value = targetTime
            // The read-back only feeds logging; a MutableStateFlow value assignment takes effect
            // immediately.
            val actualEnd = _clipEndTime.value // 验证 StateFlow 是否更新成功
            val clipDuration = targetTime - currentStart
            Log.d(TAG, "✅ 设置结束时间成功: 更新前=${formatTime(oldEnd)}ms, 更新后=${formatTime(actualEnd)}ms")
            Log.d(TAG, "✅ 新片段时长=${formatDuration(clipDuration)}秒")
            Log.d(TAG, "StateFlow 值验证: _clipEndTime.value == ${_clipEndTime.value}ms")
        } else {
            // 如果结束时间 <= 起始时间，设置结束为指示线位置，起始为指示线位置 - 100ms
            val minDurationMs = 100L // 最小片段时长100ms
            val newStartTime = targetTime - minDurationMs
            if (newStartTime >= 0L) {
                _clipEndTime.value = targetTime
                _clipStartTime.value = newStartTime
                val clipDuration = targetTime - newStartTime
                Log.d(TAG, "⚠️ 设置结束时间（调整起始时间）: 起始=${formatTime(newStartTime)} (${newStartTime}ms), 结束=${formatTime(targetTime)} (${targetTime}ms), 时长=${formatDuration(clipDuration)}秒")
            } else {
                LogHelper.w(TAG, "❌ 设置结束时间失败: 指示线时间 ${formatTime(targetTime)} 太接近视频开头")
            }
        }
        
        Log.d(TAG, "=== setClipEndToCurrent 结束 ===")
    }
    
    /**
     * 设置视频片段时间范围（同时设置起止时间）
     * @param startTimeMs 起始时间（毫秒）
     * @param endTimeMs 结束时间（毫秒）
     */
    fun setClipRange(startTimeMs: Long, endTimeMs: Long) {
        // Clamps both ends into 0..duration and raises the end to the start when needed. A
        // reversed input like (8000, 5000) becomes 8000..8000, an empty window that
        // exportVideoClip rejects. With an unknown duration both become 0.
        val duration = _playerState.value.duration
        val clampedStart = clampTime(startTimeMs, duration)
        val clampedEnd = clampTime(endTimeMs, duration)
        
        // 确保结束时间 >= 起始时间
        val safeEnd = clampedEnd.coerceAtLeast(clampedStart)
        
        // 同时更新两个 StateFlow
        _clipStartTime.value = clampedStart
        _clipEndTime.value = safeEnd
        
        val clipDuration = safeEnd - clampedStart
        Log.d(TAG, "设置片段范围: 起始=${formatTime(clampedStart)} (${clampedStart}ms), 结束=${formatTime(safeEnd)} (${safeEnd}ms), 时长=${formatDuration(clipDuration)}秒")
    }

    /**
     * 获取当前片段时长（毫秒）
     */
    fun getClipDuration(): Long {
        // Never negative, and 0 for an empty window.
        return (_clipEndTime.value - _clipStartTime.value).coerceAtLeast(0L)
    }
    
    /**
     * 更新播放器状态
     */
    fun updatePlayerState(
        isPlaying: Boolean,
        currentPosition: Long,
        duration: Long,
        frameRate: Float = 30f,
        videoAspectRatio: Float = 16f / 9f
    ) {
        // The frame rate is normalized by TimelineZoomMath before frames are counted, and a
        // non-finite or non-positive aspect ratio falls back to 16:9. Position and duration are
        // stored exactly as reported, without clamping.
        val safeFrameRate = com.example.remote_camera.ui.videoextraction.TimelineZoomMath.normalizedFrameRate(frameRate)
        val currentFrame = calculateFrame(currentPosition, safeFrameRate)
        val totalFrames = calculateFrame(duration, safeFrameRate)
        val safeVideoAspectRatio = if (videoAspectRatio.isFinite() && videoAspectRatio > 0f) {
            videoAspectRatio
        } else {
            16f / 9f
        }
        // Each call replaces the whole VideoPlayerState, so collectors get one new value per
        // update.
        _playerState.value = VideoPlayerState(
            isPlaying = isPlaying,
            currentPosition = currentPosition,
            duration = duration,
            currentFrame = currentFrame,
            totalFrames = totalFrames,
            frameRate = safeFrameRate,
            videoAspectRatio = safeVideoAspectRatio
        )
    }
    
    /**
     * 开始位置更新协程
     * 协程每100ms循环一次，本身不更新任何状态
     */
    fun startPositionUpdates() {
        // 取消已存在的协程
        positionUpdateJob?.cancel()
        
        // Cancelling any previous job first keeps at most one loop alive. The loop only suspends
        // every 100 ms and writes no state; it runs until stopPositionUpdates, a null videoUri,
        // another start or onCleared cancels it.
        positionUpdateJob = viewModelScope.launch {
            while (true) {
                delay(100) // 每100ms循环一次
            }
        }
    }
    
    /**
     * 停止位置更新协程
     */
    fun stopPositionUpdates() {
        // Clearing the reference after cancelling leaves nothing for a later cancel to act on.
        positionUpdateJob?.cancel()
        positionUpdateJob = null
    }
    
    /**
     * 根据帧率计算时间对应的帧数
     */
    fun calculateFrame(timeMs: Long, frameRate: Float): Long {
        // Delegates to TimelineZoomMath.frameCount; updatePlayerState passes the normalized frame
        // rate here.
        return com.example.remote_camera.ui.videoextraction.TimelineZoomMath.frameCount(timeMs, frameRate)
    }
    
    /**
     * 限制时间在有效范围内
     */
    fun clampTime(timeMs: Long, duration: Long): Long {
        // A duration of zero or less maps every time to 0, which in turn collapses the clip
        // setters to 0.
        if (duration <= 0) return 0L
        return timeMs.coerceIn(0L, duration)
    }
    
    /**
     * 调整时间以确保导出时能正确定位到指定帧
     * 策略：
     * 1. 对于正常时间，直接使用原始时间（不进行对齐）
     * 2. 只在必要时进行小幅调整（避免超出边界）
     */
    private fun adjustTimeForExport(timeMs: Long, duration: Long, frameRate: Float): Long {
        // Times within 0..safeEnd pass unchanged; others are clamped into 0..duration, rounded
        // down to a 10 ms step and capped at safeEnd. safeEnd keeps at least 100 ms off the end:
        // at 30 fps the 33 ms interval is raised to 100, so a 10000 ms video gives 9900, and 9955
        // becomes 9900.
        if (duration <= 0) return 0L

        val frameIntervalMs = if (frameRate > 0f) {
            (1000f / frameRate).toLong()
        } else {
            33L
        }
        val safeEnd = duration - frameIntervalMs.coerceAtLeast(100L)

        // 范围外的时间按 10ms 对齐，并限制在安全范围内
        return if (timeMs in 0..safeEnd) timeMs else (timeMs.coerceIn(0L, duration) / 10 * 10).coerceAtMost(safeEnd).coerceAtLeast(0L)
    }
    
    /**
     * 格式化时间显示（HH:MM:SS）
     */
    fun formatTime(timeMs: Long): String {
        // Truncates to whole seconds and does not wrap hours: 3725000 ms gives 01:02:05.
        val seconds = (timeMs / 1000).toInt()
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return String.format("%02d:%02d:%02d", hours, minutes, secs)
    }
    
    /**
     * 格式化时长显示（秒，保留两位小数）
     */
    fun formatDuration(durationMs: Long): String {
        // Two decimals of seconds, e.g. 1500 ms gives 1.50; String.format follows the default
        // locale, so the decimal separator does too.
        val durationSec = durationMs / 1000f
        return String.format("%.2f", durationSec)
    }
    
    /**
     * 导出静帧图像（当前画面）
     */
    fun exportStaticFrame(context: android.content.Context, currentFrameExporter: CurrentFrameStillExporter) {
        // Over quota, any running export is cancelled and the state reset before the dialog opens.
        // Otherwise a new export replaces any running one; success counts the export and may offer
        // the rating dialog, and an error returns to Idle with the failure dialog.
        if (!canExport()) {
            exportJob?.cancel()
            _exportState.value = ExportState.Idle
            showQuotaExceededDialog()
            return
        }

        exportJob?.cancel()
        exportJob = viewModelScope.launch {
            // Progress stays at 0 for still exports, since this exporter call takes no progress
            // callback.
            _exportState.value = ExportState.Exporting(0f)
            val result = currentFrameExporter.exportCurrentFrame(
                enableHdr,
                lightEnhancementRequest,
                exportStillOptions(context),
            )
            when (result) {
                is FrameExportResult.Success -> {
                    incrementExportCount()
                    _exportState.value = ExportState.Success(result.uri, enableHdr)
                    showToast(context.getString(R.string.extract_success))
                    val currentCount = getCurrentExportCount()
                    val hasShownRating = StorageManager.getBoolean(KEY_RATING_DIALOG_SHOWN, false)
                    // The rating prompt appears on the 7th, 14th and each further seventh export
                    // of the month until markRatingDialogShown is called.
                    if (currentCount > 0 && currentCount % 7 == 0 && !hasShownRating) {
                        _showRatingDialog.value = true
                    }
                }

                is FrameExportResult.Error -> {
                    _exportState.value = ExportState.Idle
                    showExtractFailedDialog()
                }
            }
        }
    }
    
    /**
     * 显示 Toast 消息
     */
    private fun showToast(message: String) {
        // Each call launches its own coroutine that sets the message and clears it after 2000 ms.
        viewModelScope.launch {
            _toastMessage.value = message
            delay(2000) // 显示2秒
            _toastMessage.value = null
        }
    }
    
    /**
     * 重置导出状态
     */
    fun resetExportState() {
        // Lets the UI return to Idle after it has handled a Success.
        _exportState.value = ExportState.Idle
    }
    
    /**
     * 取消导出操作
     */
    fun cancelExport() {
        // Sets Idle right away; exportVideoClip's cancellation handler sets Idle again when its
        // coroutine stops.
        exportJob?.cancel()
        _exportState.value = ExportState.Idle
    }

    /**
     * 导出当前选定的视频片段
     */
    fun exportVideoClip(context: android.content.Context, exporter: CurrentVideoClipExporter) {
        // Unlike the other two exports, this one refuses to start while an export is active
        // instead of cancelling it, and it cancels nothing when over quota.
        if (exportJob?.isActive == true) return
        if (!canExport()) {
            showQuotaExceededDialog()
            return
        }
        // Without a source the call returns without changing any state.
        if (videoUri == null) return
        val start = _clipStartTime.value
        val end = _clipEndTime.value
        // An empty or reversed window produces ExportState.Error instead of launching.
        if (end <= start) {
            _exportState.value = ExportState.Error("无效的视频片段时长")
            return
        }
        // HDR, light enhancement and still options are captured before launch, so changes made
        // during the export do not reach it; the local enableHdr shadows the property.
        val enableHdr = enableHdr
        val lightEnhancement = lightEnhancementRequest
        val staticImageOptions = exportStillOptions(context)
        exportJob = viewModelScope.launch {
            _exportState.value = ExportState.Exporting(0f)
            try {
                // The progress callback overwrites exportState with each fraction the exporter
                // reports.
                val uri = exporter.exportVideoClip(start, end, enableHdr, lightEnhancement, staticImageOptions) { progress ->
                    _exportState.value = ExportState.Exporting(progress)
                }
                incrementExportCount()
                _exportState.value = ExportState.Success(uri, enableHdr)
                showToast(context.getString(R.string.extract_success))
            } catch (exception: CancellationException) {
                // Cancellation resets the state and is rethrown so the coroutine still finishes as
                // cancelled.
                _exportState.value = ExportState.Idle
                throw exception
            } catch (exception: Exception) {
                // Any other exception is logged and shown as the failure dialog, and the export
                // count is not incremented.
                Log.e(TAG, "视频导出失败", exception)
                _exportState.value = ExportState.Idle
                showExtractFailedDialog()
            }
        }
    }

    /**
     * Uses the same quota and replacement rules as exportStaticFrame but also needs a source. It
     * exports a motion photo over currentLivePhotoClipWindow, whose FIXED-mode window is built
     * around the player position.
     */
    fun exportLivePhoto(context: android.content.Context, currentFrameExporter: CurrentFrameStillExporter) {
        if (!canExport()) {
            exportJob?.cancel()
            _exportState.value = ExportState.Idle
            showQuotaExceededDialog()
            return
        }
        if (videoUri == null) return
        exportJob?.cancel()
        exportJob = viewModelScope.launch {
            _exportState.value = ExportState.Exporting(0f)
            // Computed inside the coroutine, so it uses the clip range and player position current
            // when the coroutine runs.
            val window = currentLivePhotoClipWindow()
            when (
                val result = currentFrameExporter.exportMotionPhoto(
                    enableHdr,
                    window.first,
                    window.second,
                    lightEnhancementRequest,
                    exportStillOptions(context),
                )
            ) {
                is FrameExportResult.Success -> {
                    incrementExportCount()
                    _exportState.value = ExportState.Success(result.uri, enableHdr)
                    showToast(context.getString(R.string.extract_success))
                    val currentCount = getCurrentExportCount()
                    val hasShownRating = StorageManager.getBoolean(KEY_RATING_DIALOG_SHOWN, false)
                    if (currentCount > 0 && currentCount % 7 == 0 && !hasShownRating) {
                        _showRatingDialog.value = true
                    }
                }

                is FrameExportResult.Error -> {
                    _exportState.value = ExportState.Idle
                    showExtractFailedDialog()
                }
            }
        }
    }
    
    /**
     * Cancels both tracked jobs; toast coroutines belong to viewModelScope, which is cancelled
     * when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        positionUpdateJob?.cancel()
        exportJob?.cancel()
    }

    /**
     * Storage keys for the light enhancement settings; the other settings use inline key strings,
     * repeated in their initializers and setters.
     */
    private companion object {
        const val KEY_LIGHT_ENHANCEMENT_ENABLED = "video_frame_light_enhancement_enabled"
        const val KEY_LIGHT_ENHANCEMENT_LEVEL = "video_frame_light_enhancement_level"
        const val KEY_LIGHT_ENHANCEMENT_COACH_SHOWN = "video_frame_light_enhancement_coach_shown"
    }
}
