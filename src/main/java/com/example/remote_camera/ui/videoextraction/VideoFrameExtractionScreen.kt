/*
 * Builds the frame extraction screen from the view model's state flows and a Media3 player
 * controller scoped to the screen. Effects connect the two: the URI loads the video and the
 * watermarks, and the controller's player state, thumbnail and live preview flows are copied into
 * local state. A new player generation makes the screen read the player again and re-apply mute.
 * The card, timeline and export row send seeks, frame steps and previews to the controller, and
 * settings and exports to the view model. Export, quota, rating, failure and login dialogs are
 * drawn on top from view model flags. The window switches to HDR colour mode while HDR playback
 * applies. A login result receiver stays registered for as long as the screen is shown.
 */
package com.example.remote_camera.ui.videoextraction

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.TextureView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.exoplayer.ExoPlayer
import com.example.remote_camera.R
import com.example.remote_camera.ui.mine.LoginOptionsContent
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.WeChatManager
import com.example.remote_camera.videoextraction.HelpTutorialVideo
import com.example.remote_camera.videoextraction.LivePhotoPreviewState
import com.example.remote_camera.videoextraction.Media3VideoPlayerController
import com.example.remote_camera.videoextraction.VideoThumbnail
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementLevel
import com.example.remote_camera.videoextraction.moremenu.ExtractionLayoutGeometry
import com.example.remote_camera.videoextraction.moremenu.LiveCoverPosition
import com.example.remote_camera.videoextraction.moremenu.LivePhotoDurationMode
import com.example.remote_camera.videoextraction.moremenu.RotatedPreviewFit
import com.example.remote_camera.viewmodel.ExportState
import com.example.remote_camera.viewmodel.VideoFrameExtractionViewModel
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The video frame extraction screen: the player card over the timeline and the export row, with the
 * mode and more menus, light enhancement, the watermark library, help and the export, quota, rating
 * and login dialogs. The player controller lives and is released with the screen.
 */
@Composable
fun VideoFrameExtractionScreen(
    videoUri: Uri?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onNavigateToMembership: () -> Unit = {},
    onNavigateToLogin: () -> Unit = {},
    viewModel: VideoFrameExtractionViewModel = viewModel(),
) {
    val vm = viewModel
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key, so one controller serves the screen's whole time in composition. The
    // DisposableEffect on the next line releases it when the screen leaves, so no other code here
    // releases it.
    val controller = remember { Media3VideoPlayerController(context) }
    DisposableEffect(controller) { onDispose { controller.release() } }

    val playerState by vm.playerState.collectAsState()
    val exportState by vm.exportState.collectAsState()
    val toastMessage by vm.toastMessage.collectAsState()
    val showQuotaDialog by vm.showQuotaExceededDialog.collectAsState()
    val showRatingDialog by vm.showRatingDialog.collectAsState()
    val showExtractFailedDialog by vm.showExtractFailedDialog.collectAsState()
    val clipStart by vm.clipStartTime.collectAsState()
    val clipEnd by vm.clipEndTime.collectAsState()
    // After a recoverable effect failure the controller builds a new player under a new generation.
    val generation = controller.state.collectAsState().value.generation
    // Keyed on generation, so the player instance is read from the controller again only when the
    // generation changes. The surface, the mute call and the timeline all take this value, so they
    // rebind to the new player together.
    val player = remember(generation) { controller.player }

    var showModeMenu by remember { mutableStateOf(false) }
    var showMoreMenu by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showLightPanel by remember { mutableStateOf(false) }
    var lightButtonCenter by remember { mutableStateOf(Offset.Unspecified) }
    var showFixedPicker by remember { mutableStateOf(false) }
    var showLibrary by remember { mutableStateOf(false) }
    var watermarkEditing by remember { mutableStateOf(false) }
    // These four are held as State objects rather than delegated vars. Helpers outside this
    // function receive them and can write into them: the collectors and the login receiver.
    val showLoginOptionsSheet = remember { mutableStateOf(false) }
    val playerErrorMessage = remember { mutableStateOf<String?>(null) }
    val thumbnails = remember { mutableStateOf<List<VideoThumbnail>>(emptyList()) }
    val livePreview = remember { mutableStateOf<LivePhotoPreviewState?>(null) }

    // Runs once per URI. The view model gets the URI before the controller loads it. A null URI
    // loads nothing but still reloads the watermarks.
    LaunchedEffect(videoUri) {
        vm.videoUri = videoUri
        videoUri?.let(controller::load)
        vm.loadWatermarks(context)
    }
    // The three collectors run as child coroutines for as long as the controller stays in
    // composition. They are cancelled together when the effect leaves.
    LaunchedEffect(controller) {
        launch { collectPlayerState(controller, vm, playerErrorMessage) }
        launch { collectThumbnails(controller, thumbnails) }
        launch { collectLivePreview(controller, livePreview) }
    }
    // Runs for each player instance the controller hands out, so the view model's mute setting
    // carries over to a rebuilt player.
    LaunchedEffect(player) { vm.applyMutedState(player) }
    val durationMs = playerState.duration
    // Rounded to whole frames for the timeline label and for use as an effect key. For example,
    // 29.97 becomes 30, so small changes in the reported rate do not restart the thumbnail
    // request.
    val fps = playerState.frameRate.roundToInt()
    // Thumbnails are requested again when the player is rebuilt or when the duration or the
    // rounded frame rate changes. The count itself uses the unrounded rate. A count of 0 or less,
    // as before the duration is known, sends no request.
    LaunchedEffect(generation, durationMs, fps) {
        val count = TimelineZoomMath.baseThumbnailCount(durationMs, playerState.frameRate)
        if (count > 0) controller.requestTimelineThumbnails(count)
    }
    // Re-checks the fixed live photo duration whenever the video length or the mode changes, so a
    // duration longer than a new video can be caught.
    LaunchedEffect(durationMs, vm.selectedMode) { vm.validateFixedDurationForCurrentVideo(context) }

    // HDR playback requires both an HDR source and a device that can show HDR photos. It drives
    // the window colour mode below and is passed to the watermark overlay.
    val hdrPlayback = vm.sourceIsHdr && vm.deviceCanViewHdrPhotos
    // Resolves the hosting Activity's window once per context. If no Activity is found, window is
    // null and the colour mode is never touched.
    val window = remember(context) { context.findActivity()?.window }
    DisposableEffect(hdrPlayback, window) {
        // previous is the window's colour mode from before the switch, and it is null when HDR
        // playback is off. The effect restarts whenever hdrPlayback or window changes, so turning
        // HDR playback off runs the disposal for the earlier run.
        val previous = window?.takeIf { hdrPlayback }?.colorMode
        if (previous != null) window.colorMode = ActivityInfo.COLOR_MODE_HDR
        // With no window there is nothing to undo, so the disposal is empty. Otherwise
        // createColorModeDisposable receives the saved mode, which is null when no switch was
        // made.
        if (window == null) onDispose {} else createColorModeDisposable(previous, window)
    }
    // The receiver is created once (the effect is keyed on Unit). It therefore calls the
    // navigation callback through this updated state, so a newer lambda from the caller is used
    // instead of the one captured at registration.
    val latestOnNavigateToMembership by rememberUpdatedState(onNavigateToMembership)
    DisposableEffect(Unit) {
        val receiver = createWeChatLoginReceiver(scope, { latestOnNavigateToMembership() }, showLoginOptionsSheet)
        val filter = IntentFilter("com.example.remote_camera.WECHAT_LOGIN_RESULT")
        // The overload with flags exists from API 33. RECEIVER_NOT_EXPORTED stops other apps from
        // delivering this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // The helper builds the effect's disposal from the same context and receiver that were
        // registered just above.
        createWeChatLoginReceiverDisposable(context, receiver)
    }

    val positionMs = playerState.currentPosition
    // A live photo's fixed duration takes its window around the playhead; otherwise the clip's own.
    val (selectionStart, selectionEnd) =
        if (vm.selectedMode == ExtractionMode.LIVE_PHOTO) vm.livePhotoClipWindow(clipStart to clipEnd) else clipStart to clipEnd
    // Non-null while a live photo preview plays. During a preview it locks the timeline, disables
    // the watermark overlay, turns a tap into stop, and switches the hint text.
    val preview = livePreview.value

    Box(modifier.fillMaxSize().background(Color(0xFFF2F2F7))) {
        Column(Modifier.fillMaxSize()) {
            TopRow(
                onBackClick = onBack,
                onMoreClick = { showMoreMenu = true },
                onHelpClick = { showHelp = true },
                selectedMode = vm.selectedMode,
                onDropdownToggle = { showModeMenu = !showModeMenu },
                showHdr = vm.showHdrControl,
                showLightEnhancement = vm.showLightEnhancementControl,
                lightEnhancementOn = vm.lightEnhancementEnabled,
                onLightEnhancementClick = { showLightPanel = true },
                onLightEnhancementPositioned = { lightButtonCenter = it },
                hdrOn = vm.enableHdr,
                onHdrClick = vm::toggleHdr,
                modifier = Modifier.fillMaxWidth(),
            )
            // The card takes whatever height the top row and control area leave (weight 1). It is
            // inset and rounded, and it clips its children, so a filled or rotated video and the
            // overlays stay inside the rounded corners.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(ExtractionLayoutGeometry.CARD_INSET_DP.dp)
                    .clip(RoundedCornerShape(ExtractionLayoutGeometry.PLAYER_CARD_CORNER_DP.dp))
                    .background(Color.Black),
            ) {
                VideoSurface(
                    player = player,
                    aspectRatio = playerState.videoAspectRatio,
                    // Fill Screen is unavailable while the watermark is on: the overlay marks where the export puts it.
                    fill = vm.displayFillMode && !vm.watermarkEnabled,
                    rotationDegrees = vm.videoRotationDegrees,
                    modifier = Modifier.matchParentSize().pointerInput(vm.selectedMode, preview != null) {
                        detectTapGestures(
                            onTap = { if (preview != null) controller.stopLivePhotoPreview() },
                            onLongPress = {
                                if (vm.selectedMode == ExtractionMode.LIVE_PHOTO && preview == null) {
                                    val (start, end) = vm.currentLivePhotoClipWindow()
                                    controller.startLivePhotoPreview(start, end)
                                }
                            },
                        )
                    },
                )
                if (vm.watermarkEnabled) {
                    // For a rotation of 0 or 180 degrees the scale is the video's width to height
                    // ratio. For a quarter turn the ratio is inverted, so a 16:9 video (1.78)
                    // turned 90 degrees passes 0.5625.
                    VideoFrameWatermarkOverlay(
                        watermark = vm.selectedWatermark,
                        revision = vm.watermarkRevision,
                        // The exports lay the watermark out on the output as the user turned it.
                        scale = playerState.videoAspectRatio.let { if (vm.videoRotationDegrees % 180 == 0) it else 1f / it },
                        hdrPlayback = hdrPlayback,
                        editing = watermarkEditing,
                        enabled = preview == null,
                        onEditingChanged = { watermarkEditing = it },
                        onReplace = { showLibrary = true },
                        modifier = Modifier.matchParentSize(),
                    )
                }
                // The message comes from the state handed to collectPlayerState. While it is
                // non-null, a title and the message are drawn centred over the video.
                playerErrorMessage.value?.let { message ->
                    Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.video_unplayable_dialog_title), color = Color.White, fontSize = 16.sp)
                        Text(message, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
                // Only in live photo mode, a hint at the top tells the user to hold to start a
                // preview or, during a preview, how to dismiss it.
                if (vm.selectedMode == ExtractionMode.LIVE_PHOTO) {
                    Text(
                        stringResource(if (preview != null) R.string.live_preview_dismiss_hint else R.string.live_preview_hold_hint),
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
                    )
                }
                // The badge reads lightEnhancementRequest.enabled, while the top row button reads
                // lightEnhancementEnabled.
                if (vm.lightEnhancementRequest.enabled) {
                    LightEnhancementBadge(Modifier.align(Alignment.TopStart).padding(12.dp))
                }
                // The toggle is applied to the current player instance, so after a rebuild it
                // reaches the new player.
                SoundToggleButton(
                    isOn = vm.playerMuted,
                    onToggle = { vm.togglePlayerMuted(player) },
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                )
                // Play/pause asks for the opposite of the isPlaying value last collected from the
                // controller.
                VideoControlRow(
                    isPlaying = playerState.isPlaying,
                    onPreviousFrame = { controller.stepFrame(forward = false) },
                    onPlayPause = { controller.setPlaying(!playerState.isPlaying) },
                    onNextFrame = { controller.stepFrame(forward = true) },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                )
            }
            // The timeline's range is the whole video, from 0 to durationMs. The cursor, the
            // selection and the labels are placed within it: for example, 3000 of 12000 ms gives a
            // cursor fraction of 0.25. Slider positions are passed through the view model's cover
            // constraint before the controller seeks.
            ControlArea(
                player = player,
                selectedMode = vm.selectedMode,
                currentTime = vm.formatTime(positionMs),
                currentMs = positionMs,
                totalDuration = vm.formatTime(durationMs),
                totalMs = durationMs,
                duration = vm.formatDuration(durationMs),
                rangeStartMs = 0L,
                rangeEndMs = durationMs,
                // The playhead's share of the range; outside 0..1 (no duration yet) no cursor is placed.
                cursorFraction = if (durationMs > 0L) positionMs.toFloat() / durationMs else -1f,
                isPlaying = playerState.isPlaying,
                fps = fps,
                thumbnails = thumbnails.value,
                selectionStartMs = selectionStart,
                selectionEndMs = selectionEnd,
                durationLabel = vm.formatDuration(selectionEnd - selectionStart),
                pressedMs = positionMs,
                onSliderChange = { ms -> controller.seekTo(vm.constrainLiveCoverPosition(ms)) },
                onScrubbingChanged = controller::setScrubbing,
                onStartStep = vm::setClipStartToCurrent,
                onEndStep = vm::setClipEndToCurrent,
                onExport = {
                    when (vm.selectedMode) {
                        // Each mode has its own export call. All three receive the context and the
                        // controller, and their progress and result return through exportState.
                        ExtractionMode.STATIC_IMAGE -> vm.exportStaticFrame(context, controller)
                        ExtractionMode.LIVE_PHOTO -> vm.exportLivePhoto(context, controller)
                        ExtractionMode.VIDEO -> vm.exportVideoClip(context, controller)
                    }
                },
                showStepButtons = vm.showRangeButtons,
                livePreviewProgress = preview?.progress,
                previewLocked = preview != null,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // A choice goes only to setMode. showModeMenu is cleared only through the third callback.
        if (showModeMenu) {
            ModeMenu(vm.selectedMode, { vm.setMode(it) }, { showModeMenu = false })
        }
        if (showMoreMenu) {
            // The menu receives the current settings as a MoreMenuState, rebuilt on each
            // recomposition, and reports changes through MoreMenuActions. The cover position
            // cycles through LiveCoverPosition entries in declaration order and wraps from the
            // last back to the first.
            MoreMenu(
                state = MoreMenuState(
                    mode = vm.selectedMode,
                    livePhotoDurationMode = vm.livePhotoDurationMode,
                    fixedDurationTenths = vm.fixedLiveDurationTenths,
                    showLiveCoverPosition = vm.showLiveCoverPositionSetting,
                    liveCoverPosition = vm.liveCoverPosition,
                    staticImageFormat = vm.staticImageFormat,
                    hdrEnabled = vm.enableHdr,
                    watermarkEnabled = vm.watermarkEnabled,
                    rotationDegrees = vm.videoRotationDegrees,
                    displayFillMode = vm.displayFillMode,
                    useOriginalCaptureTime = vm.useOriginalCaptureTime,
                ),
                actions = MoreMenuActions(
                    onDismiss = { showMoreMenu = false },
                    onLivePhotoDurationModeClick = {
                        if (vm.livePhotoDurationMode == LivePhotoDurationMode.FREE) {
                            // From free mode the click opens the picker instead of switching.
                            // Fixed mode is set only when the picker confirms. From fixed mode the
                            // click returns to free directly.
                            showFixedPicker = true
                        } else {
                            vm.updateLivePhotoDurationMode(LivePhotoDurationMode.FREE)
                        }
                    },
                    onLiveCoverPositionClick = {
                        val positions = LiveCoverPosition.entries
                        vm.updateLiveCoverPosition(positions[(vm.liveCoverPosition.ordinal + 1) % positions.size])
                    },
                    onStaticImageFormatSelected = vm::updateStaticImageFormat,
                    onWatermarkToggle = { vm.setWatermarkEnabled(context, it) },
                    onRotateClick = vm::rotateVideo90Degrees,
                    onDisplayFillModeChange = vm::updateDisplayFillMode,
                    onUseOriginalCaptureTimeChange = vm::updateUseOriginalCaptureTime,
                ),
            )
        }
        // maxDuration is the video length truncated to whole seconds, so a 7800 ms video gives 7.
        // On confirm the tenths are stored first, then fixed mode is set, then the duration is
        // validated against this video.
        if (showFixedPicker) {
            FixedDurationPicker(
                maxDuration = (durationMs / 1000).toInt(),
                initialDuration = vm.fixedLiveDurationTenths,
                onConfirm = { tenths ->
                    showFixedPicker = false
                    vm.updateFixedLiveDurationTenths(tenths)
                    vm.updateLivePhotoDurationMode(LivePhotoDurationMode.FIXED)
                    vm.validateFixedDurationForCurrentVideo(context)
                },
                onDismiss = { showFixedPicker = false },
            )
        }
        // The coach mark needs a measured button centre. lightButtonCenter stays Unspecified until
        // the top row reports where the button is.
        if (vm.showLightEnhancementControl && vm.lightEnhancementCoachPending && lightButtonCenter.isSpecified) {
            LightEnhancementCoachMark(
                buttonCenter = lightButtonCenter,
                onOpenPanel = {
                    vm.markLightEnhancementCoachShown()
                    showLightPanel = true
                },
                onDismiss = vm::markLightEnhancementCoachShown,
            )
        }
        if (showLightPanel) {
            // Null while the frame on screen is rendered; a failure leaves the cards without pictures.
            val rendered by produceState<Result<Pair<ByteArray, Map<LightEnhancementLevel, ByteArray>>>?>(null) {
                // produceState has no keys, so rendering runs once each time the panel opens,
                // using the rotation at that moment. Closing and reopening the panel renders
                // again, and runCatching turns a thrown rendering error into a failure result.
                value = runCatching { controller.renderLightEnhancementPreviews(vm.videoRotationDegrees) }
            }
            // The dimmed layer covers the whole screen and closes the panel when a tap reaches it.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f))
                    .pointerInput(Unit) { detectTapGestures { showLightPanel = false } },
                contentAlignment = Alignment.Center,
            ) {
                // The first half of the rendered pair is the unenhanced frame; the second maps
                // each level to its preview bytes. While rendering is still running, previews is
                // empty, original is null and previewsFailed is false.
                LightEnhancementPanel(
                    enabled = vm.lightEnhancementEnabled,
                    selected = vm.lightEnhancementLevel,
                    previews = rendered?.getOrNull()?.second.orEmpty(),
                    original = rendered?.getOrNull()?.first,
                    previewsFailed = rendered?.isFailure == true,
                    selectedPreview = null,
                    onEnabledChange = vm::updateLightEnhancementEnabled,
                    onLevelSelected = vm::selectLightEnhancementLevel,
                    onEffectHintClick = { vm.showLightEnhancementEffectHint(context) },
                    onDismiss = { showLightPanel = false },
                )
            }
        }
        if (showHelp) {
            // The tutorial is chosen by the default locale's language tag, such as en-US.
            HelpVideoDialog(HelpTutorialVideo.urlFor(Locale.getDefault().toLanguageTag()), onClose = { showHelp = false })
        }
        if (showLibrary) {
            // Selecting a watermark leaves the library open. Only onDone or the window's own
            // dismissal closes it.
            WatermarkLibraryWindow(onDismiss = { showLibrary = false }) {
                WatermarkPickerSheet(
                    watermarks = vm.watermarkCatalog,
                    selectedId = vm.selectedWatermark?.id,
                    nameOf = { vm.watermarkName(context, it) },
                    onSelect = { vm.selectWatermark(context, it) },
                    onCatalogChanged = { vm.loadWatermarks(context) },
                    onDone = { showLibrary = false },
                )
            }
        }

        // The toast is placed last inside the root Box, so it is drawn centred over the card,
        // menus and panels composed before it. Its width is capped by the layout geometry.
        toastMessage?.let { message ->
            Text(
                text = message,
                color = Color.White,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = ExtractionLayoutGeometry.TOAST_MAX_WIDTH_DP.dp)
                    .background(
                        Color.Black.copy(alpha = ExtractionLayoutGeometry.TOAST_BACKGROUND_ALPHA),
                        RoundedCornerShape(ExtractionLayoutGeometry.TOAST_CORNER_DP.dp),
                    )
                    .padding(
                        horizontal = ExtractionLayoutGeometry.TOAST_HORIZONTAL_PADDING_DP.dp,
                        vertical = ExtractionLayoutGeometry.TOAST_VERTICAL_PADDING_DP.dp,
                    ),
            )
        }
    }

    // Exactly one export dialog matches each non-idle state. Success and Error both reset the
    // state when closed, while Exporting only offers cancel.
    when (val state = exportState) {
        is ExportState.Exporting -> ExportingDialog(state.progress, vm::cancelExport)
        is ExportState.Success -> ExportSuccessDialog(state.isHdr, vm::resetExportState)
        is ExportState.Error -> ExportErrorDialog(state.message, vm::resetExportState)
        ExportState.Idle -> Unit
    }
    if (showQuotaDialog) {
        // The text ends with the used count over the monthly free quota, for example 5 / 5.
        AlertDialog(
            onDismissRequest = vm::hideQuotaExceededDialog,
            title = { Text(stringResource(R.string.quota_exceeded_title)) },
            text = {
                Text(stringResource(R.string.quota_exceeded_message) + "\n${vm.getCurrentExportCount()} / ${vm.getMonthlyFreeQuota()}")
            },
            confirmButton = {
                Button(
                    onClick = {
                        vm.hideQuotaExceededDialog()
                        // A guest logs in first, here with WeChat or through the login screen, then goes on to membership.
                        if (AuthManager.isLoggedIn) onNavigateToMembership() else showLoginOptionsSheet.value = true
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black),
                    content = VideoFrameExtractionScreenSlots.activateProButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = vm::hideQuotaExceededDialog, content = VideoFrameExtractionScreenSlots.closeButtonText)
            },
        )
    }
    if (showRatingDialog) {
        // Confirm records the dialog as shown, hides it, then opens the store page for this
        // package. NEW_TASK is added so the store opens in its own task. If no store app exists,
        // startActivity throws; runCatching absorbs the exception, and the dialog has already
        // closed. Close hides the dialog without recording it.
        AlertDialog(
            onDismissRequest = vm::hideRatingDialog,
            title = { Text(stringResource(R.string.rating_dialog_title)) },
            text = { Text(stringResource(R.string.rating_dialog_message)) },
            confirmButton = {
                TextButton(onClick = {
                    vm.markRatingDialogShown()
                    vm.hideRatingDialog()
                    val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                    runCatching { context.startActivity(store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }) { Text(stringResource(R.string.rating_confirm)) }
            },
            dismissButton = { TextButton(onClick = vm::hideRatingDialog) { Text(stringResource(R.string.close)) } },
        )
    }
    if (showExtractFailedDialog) {
        AlertDialog(
            onDismissRequest = vm::hideExtractFailedDialog,
            title = { Text(stringResource(R.string.extract_failed_dialog_title)) },
            text = { Text(stringResource(R.string.extract_failed_dialog_message)) },
            confirmButton = { TextButton(onClick = vm::hideExtractFailedDialog) { Text(stringResource(R.string.confirm)) } },
        )
    }
    if (showLoginOptionsSheet.value) {
        // Resolved during composition because the Toast is shown from a click callback, where the
        // composable stringResource cannot be called.
        val notInstalled = stringResource(R.string.wechat_not_installed)
        // Dismissing only hides the sheet. The email choice hides the sheet before navigating to
        // login.
        Dialog(onDismissRequest = { showLoginOptionsSheet.value = false }) {
            // The WeChat answer comes back through this screen's receiver (handleWeChatLogin).
            LoginOptionsContent(
                onWeChatLoginClick = { WeChatManager.login() },
                onEmailLoginClick = {
                    showLoginOptionsSheet.value = false
                    onNavigateToLogin()
                },
                onWeChatNotInstalled = { Toast.makeText(context, notInstalled, Toast.LENGTH_SHORT).show() },
                modifier = Modifier
                    .background(Color(0xFFF2F2F7), RoundedCornerShape(16.dp))
                    .padding(bottom = 24.dp),
                titleFontSize = 18.sp,
                spacing = 20.dp,
            )
        }
    }
}

/**
 * The player's picture in a TextureView, fitted in (or, with [fill], covering) the card, turned by
 * [rotationDegrees] and shrunk by [RotatedPreviewFit] when turned a quarter.
 */
@Composable
private fun VideoSurface(player: ExoPlayer, aspectRatio: Float, fill: Boolean, rotationDegrees: Int, modifier: Modifier) {
    val context = LocalContext.current
    // One TextureView is kept for each composition. The player is attached to it and detached
    // again on disposal or when a new player arrives, so the same view survives player rebuilds.
    val textureView = remember { TextureView(context) }
    DisposableEffect(player) {
        player.setVideoTextureView(textureView)
        onDispose { player.clearVideoTextureView(textureView) }
    }
    BoxWithConstraints(modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        // The smaller of the card width and height × ratio fits the video inside the card; the
        // larger covers it. In a 400 by 600 dp card, a 16:9 video gives 400 by 225 when fitted.
        // When filled it gives about 1067 by 600, which clipToBounds trims.
        val width = if (fill) max(maxWidth, maxHeight * aspectRatio) else min(maxWidth, maxHeight * aspectRatio)
        AndroidView(
            factory = { textureView },
            modifier = Modifier.requiredSize(width, width / aspectRatio).graphicsLayer {
                rotationZ = rotationDegrees.toFloat()
                val scale = RotatedPreviewFit.scale(rotationDegrees, size.width, size.height)
                scaleX = scale
                scaleY = scale
            },
        )
    }
}

/**
 * Unwraps ContextWrapper layers recursively until an Activity is found. A context that is neither
 * an Activity nor a wrapper gives null.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
