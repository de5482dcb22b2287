/*
 * Builds a fill-light camera screen: the whole background is a chosen solid colour, with a small
 * draggable camera preview and a draggable shutter drawn over it. State lives in
 * FillLightViewModel. LaunchedEffect blocks keyed on its fields push flash, exposure and
 * brightness changes to CameraManager and to the Activity window, and CameraManager writes
 * exposure limits back into the model through a callback. Camera permission is requested on first
 * composition, and the camera is initialized once permission is granted. Both shutter paths,
 * direct and countdown, end in takePhoto, and on dispose the camera is released and the earlier
 * screen brightness is restored.
 */
package com.example.remote_camera.ui.filllight

import android.Manifest
import android.app.Activity
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.remote_camera.R
import com.example.remote_camera.ui.filllight.components.CameraPreview
import com.example.remote_camera.ui.filllight.components.GridOverlay
import com.example.remote_camera.ui.filllight.components.LightingControlSheet
import com.example.remote_camera.ui.filllight.components.PreviewImageView
import com.example.remote_camera.util.CameraManager
import com.example.remote_camera.util.PermissionManager
import com.example.remote_camera.viewmodel.FillLightViewModel
import kotlinx.coroutines.delay

/**
 * The viewModel key is remembered, so it stays fixed across recompositions. It is rebuilt from the
 * current time each time the screen enters composition, so each visit asks the store for a
 * separate FillLightViewModel. onNavigateBack is only invoked by the round back button.
 */
@Composable
fun FillLightScreen(
    onNavigateBack: () -> Unit,
    model: FillLightViewModel = viewModel(
        key = remember { "FillLight_${System.currentTimeMillis()}" }
    )
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // 权限管理
    var hasCameraPermission by remember {
        // Seeded from the current grant so that a user who already allowed the camera skips the
        // request and the explanation banner.
        mutableStateOf(PermissionManager.hasPermission(context, Manifest.permission.CAMERA))
    }
    var showPermissionExplanation by remember { mutableStateOf(false) }
    
    // 相机管理器
    val cameraManager = remember { 
        // Created once per composition and tied to the lifecycle owner, with callbacks delivered
        // on the main executor. The exposure callback copies the camera's range, current index and
        // step into the model, which the control sheet and the exposure effect below read.
        CameraManager(context, lifecycleOwner, ContextCompat.getMainExecutor(context)).apply {
            setOnExposureStateChanged { min, max, current, step ->
                model.minExposureIndex = min
                model.maxExposureIndex = max
                model.currentExposureIndex = current
                model.exposureStep = step
                // A range of 0..0 is treated as no exposure compensation. For example, min = -12
                // and max = 12 marks it supported, while min = 0 and max = 0 does not.
                model.isExposureSupported = (min != 0 || max != 0)
            }
        }
    }
    // Becomes true only when initialize reports success. Until then the preview shows the
    // placeholder text and the shutter's clickable stays disabled.
    var isCameraInitialized by remember { mutableStateOf(false) }
    var isCapturing by remember { mutableStateOf(false) }
    
    // 权限请求
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasCameraPermission = isGranted
        // The banner is hidden whatever the answer. When permission is denied, the preview
        // placeholder stays up instead.
        showPermissionExplanation = false
    }
    
    // 初始化：如果没有权限，请求权限
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) {
            showPermissionExplanation = true
            // Runs once, on first composition. showPermissionExplanation is set first so the
            // banner is visible while the system dialog is up.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    
    // 屏幕尺寸与密度
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidthDp = configuration.screenWidthDp.dp
    val screenHeightDp = configuration.screenHeightDp.dp

    // 预览窗口拖动偏移与尺寸
    var previewOffset by remember { mutableStateOf(Offset.Zero) }
    var previewSize by remember { mutableStateOf(IntSize.Zero) }
    // 快门按钮拖动偏移
    var shutterOffset by remember { mutableStateOf(Offset.Zero) }

    // 计算预览框高度（用于计算快门按钮位置）
    // 如果还没测量，先给一个估算值（基于 3:4 比例）
    // 3:4 比例 => 高度 = 宽度 * 4 / 3
    val previewHeight = remember(previewSize, density) {
        // The measured size from onGloballyPositioned wins once it is known. Before that, a
        // 360dp-wide screen gives the estimate 180dp × 4/3 = 240dp.
        if (previewSize.height > 0) {
            with(density) { previewSize.height.toDp() }
        } else {
            (screenWidthDp / 2) * (4f / 3f)
        }
    }
    
    // 当有了权限后，初始化相机
    LaunchedEffect(hasCameraPermission) {
        // Keyed on the permission flag, so a grant that arrives later through the launcher
        // restarts this effect. The isCameraInitialized check stops a second initialize call.
        if (hasCameraPermission && !isCameraInitialized) {
            cameraManager.initialize { success ->
                isCameraInitialized = success
            }
        }
    }
    
    // 离开界面时释放相机
    DisposableEffect(Unit) {
        onDispose {
            // Runs when the screen leaves composition, after which this cameraManager instance is
            // not used again.
            cameraManager.release()
        }
    }
    
    // 监听 viewModel.flashMode 的变化，更新相机
    LaunchedEffect(model.flashMode) {
        // Also runs on first composition, so the camera starts with whatever flash mode the model
        // already holds.
        cameraManager.setFlashMode(model.flashMode)
    }
    
    // 监听曝光补偿变化
    LaunchedEffect(model.currentExposureIndex) {
        // Skipped while the range is 0..0. The exposure callback can set currentExposureIndex
        // before isExposureSupported in the same block, so the check reads whichever flag value is
        // current when this effect runs.
        if (model.isExposureSupported) {
            cameraManager.setExposureCompensationIndex(model.currentExposureIndex)
        }
    }
    
    // 倒计时逻辑
    LaunchedEffect(model.isTimerRunning) {
        // Keyed on isTimerRunning: setting it false from the shutter restarts this effect and
        // cancels the running delay loop. The flag is checked again after each delay and before
        // the capture, so a cancel never leads to a photo. With timerSeconds = 3 the overlay shows
        // 3, 2 and 1, one second apart, and the capture starts when the count reaches 0.
        if (model.isTimerRunning) {
            while (model.remainingSeconds > 0 && model.isTimerRunning) {
                delay(1000)
                if (model.isTimerRunning) {
                    model.remainingSeconds--
                }
            }
            // 倒计时结束，执行拍照
            if (model.isTimerRunning) {
                // Both callbacks clear isTimerRunning. That restarts this effect, which then does
                // nothing because the flag is false.
                isCapturing = true
                cameraManager.takePhoto(
                    onSaved = { uri ->
                        Log.d("FillLight", "照片已保存: $uri")
                        model.lastPhotoUri = uri
                        isCapturing = false
                        model.isTimerRunning = false
                    },
                    onError = { error ->
                        Log.e("FillLight", "拍照失败", error)
                        isCapturing = false
                        model.isTimerRunning = false
                    }
                )
            }
        }
    }
    
    // 1. 初始化色卡和默认值
    LaunchedEffect(Unit) {
        // Forced to the front camera on every entry into the screen, whatever the model held
        // before.
        model.isFrontCamera = true 
        
        // 初始化色卡列表
        model.colorItems = listOf(
            FillLightViewModel.ColorItem(Color(0xFF8A2BE1), context.getString(R.string.color_skin_smooth)),
            FillLightViewModel.ColorItem(Color(0xFFA4F1F8), context.getString(R.string.color_cool_white)),
            FillLightViewModel.ColorItem(Color(0xFFFDB6C0), context.getString(R.string.color_girl_pink)),
            FillLightViewModel.ColorItem(Color(0xFFFEFFFE), context.getString(R.string.color_all_match)),
            FillLightViewModel.ColorItem(Color(0xFFFCEB53), context.getString(R.string.color_chick_yellow)),
            FillLightViewModel.ColorItem(Color(0xFF4D85F1), context.getString(R.string.color_fresh_blue)),
            FillLightViewModel.ColorItem(Color(0xFF6E15EF), context.getString(R.string.color_purple_web))
        )
        
        // 确保 bgColor 有初始值
        if (model.bgColor == Color.White) {
             // White is treated as "not chosen yet" and replaced with the same value as the fourth
             // colour entry, so the background starts on a swatch that exists in the list.
             model.bgColor = Color(0xFFFEFFFE)
        }
    }

    // 2. 初始化亮度（从当前系统 Window 读取）
    LaunchedEffect(Unit) {
        // When LocalContext is not itself an Activity, no brightness is read, set or restored
        // anywhere on this screen.
        if (context is Activity) {
            val currentBright = context.window.attributes.screenBrightness
            // The window value is passed unchanged. A window with no override reports
            // BRIGHTNESS_OVERRIDE_NONE (-1), and the restore step below relies on that negative
            // value.
            model.initializeBrightness(currentBright)
        }
    }

    // 3. 监听亮度变化，立即生效
    LaunchedEffect(model.brightness) {
        if (context is Activity) {
            val window = context.window
            // The window attributes are changed on a fetched copy and then assigned back, because
            // only the assignment makes the window apply the new value. The effect runs on every
            // change to model.brightness.
            val lp = window.attributes
            // 设置亮度，范围 0.0-1.0
            lp.screenBrightness = model.brightness
            window.attributes = lp
        }
    }
    
    // 4. 退出时恢复亮度
    DisposableEffect(Unit) {
        onDispose {
            // 恢复让系统自动管理或恢复为进入前的值
             if (context is Activity) {
                val window = context.window
                val lp = window.attributes
                // Whatever value the model kept from initializeBrightness is used here, not the
                // window's current value, which this screen has overwritten.
                val originalBright = model.getOriginalBrightnessForRestore()
                
                // Any negative value means brightness was not overridden before entry, so the
                // override is removed rather than set to a fixed level.
                if (originalBright < 0) {
                    // 原始是自动模式
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                } else {
                    // 原始是手动数值
                    lp.screenBrightness = originalBright
                }
                window.attributes = lp
            }
        }
    }

    // 使用 Box 作为根容器实现固定布局
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(model.bgColor)  // 使用动态背景色
    ) {
        // 使用 Column 垂直排列预览窗口和底部区域
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 为状态栏留出空间
            Spacer(modifier = Modifier.height(100.dp))
            
            // 预览窗口（支持拖动和动画）
            AnimatedVisibility(
                visible = model.isPreviewVisible, // 控制预览窗口显隐
                enter = fadeIn(
                    animationSpec = tween(durationMillis = 300),
                    initialAlpha = 0f
                ),
                exit = fadeOut(
                    animationSpec = tween(durationMillis = 300),
                    targetAlpha = 0f
                )
            ) {
                // The modifier order matters here. offset shifts the box after layout, so dragging
                // does not move the Column's other children. onGloballyPositioned reports the size
                // that feeds previewHeight and so the shutter's top padding. clip and background
                // come last, so they round the drawn box.
                Box(
                    modifier = Modifier
                        .width(screenWidthDp / 2)
                        .aspectRatio(3f / 4f)  // 宽高比 3:4（竖屏）
                        .offset {
                            IntOffset(previewOffset.x.toInt(), previewOffset.y.toInt())
                        }
                        .onGloballyPositioned { coordinates ->
                            previewSize = coordinates.size
                        }
                        .pointerInput(Unit) {
                            // 计算允许的偏移范围（确保预览框不完全移出屏幕）
                            val previewWidthPx = with(density) { (screenWidthDp / 2).toPx() }
                            // The bounds use the computed 3:4 height, not previewSize. For
                            // example, an 800dp-tall screen with a 240dp preview gives maxY = 400
                            // - 120 = 280dp, converted to pixels.
                            val previewHeightPx = with(density) { ((screenWidthDp / 2) * (4f / 3f)).toPx() }
                            val screenWidthPx = with(density) { screenWidthDp.toPx() }
                            val screenHeightPx = with(density) { screenHeightDp.toPx() }
                            // For example, a 360dp-wide screen gives a 180dp preview and maxX =
                            // 180 - 90 = 90dp, in pixels, so the centred preview reaches either edge.
                            val maxX = screenWidthPx / 2 - previewWidthPx / 2
                            val maxY = screenHeightPx / 2 - previewHeightPx / 2

                            // Each drag delta is added to the previous offset and clamped on both
                            // axes independently. Pushing past an edge just holds the box at the
                            // limit.
                            detectDragGestures { _, dragAmount ->
                                previewOffset = Offset(
                                    x = (previewOffset.x + dragAmount.x).coerceIn(-maxX, maxX),
                                    y = (previewOffset.y + dragAmount.y).coerceIn(-maxY, maxY)
                                )
                            }
                        }
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black)
                ) {
                    // 相机预览或权限占位符
                    if (hasCameraPermission && isCameraInitialized) {
                        // 容器用于叠加网格线和倒计时
                        Box(Modifier.fillMaxSize()) {
                            // Composed only after both permission and a successful initialize, so
                            // the preview never binds to a camera that failed to start.
                            CameraPreview(
                                cameraManager = cameraManager,
                                isFrontCamera = model.isFrontCamera,
                                modifier = Modifier.fillMaxSize()
                            )
                            // The grid is drawn after the preview so that it sits on top of it
                            // inside the same full-size Box.
                            if (model.isGridVisible) {
                                GridOverlay(modifier = Modifier.fillMaxSize())
                            }
                            
                            // 倒计时显示
                            if (model.isTimerRunning && model.remainingSeconds > 0) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The zero-offset, blurred black shadow gives a halo that
                                    // keeps the white digits readable on a light preview.
                                    Text(
                                        text = model.remainingSeconds.toString(),
                                        color = Color.White,
                                        fontSize = 100.sp,
                                        fontWeight = FontWeight.Bold,
                                        style = TextStyle(
                                            shadow = Shadow(
                                                color = Color.Black,
                                                offset = Offset.Zero,
                                                blurRadius = 20f
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    } else {
                        // 显示权限请求占位符或初始化提示
                        val text = if (!hasCameraPermission) "需要相机权限" else "正在初始化相机..."
                        // Covers both a missing permission and a camera that is still
                        // initializing, or whose initialize reported failure, since
                        // isCameraInitialized stays false in that case.
                        Text(
                            text = text, 
                            modifier = Modifier.align(Alignment.Center),
                            color = Color.White
                        )
                    }
                }
            }
            
            // 占据剩余空间
            Spacer(modifier = Modifier.weight(1f))
        }

        // 控制面板放在 Column 外部，避免 weight 约束
        LightingControlSheet(
            viewModel = model,
            modifier = Modifier.align(Alignment.BottomCenter)
        )

        // 返回按钮
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 16.dp, top = 50.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0xFF808080).copy(alpha = 0.6f))
                .clickable(onClick = onNavigateBack),
            contentAlignment = Alignment.Center
        ) {
            // The content description comes from a string resource so that screen readers announce
            // the button in the app's language.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = stringResource(R.string.back),
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }

        // 预览图片组件（显示最后一张拍摄的照片）
        PreviewImageView(
            imageUri = model.lastPhotoUri,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 50.dp, end = 20.dp)
        )

        // 快门按钮 - 计算位置：状态栏高度 + 预览框高度 + 预览框下方40dp
        var isDragging by remember { mutableStateOf(false) }
        // The shutter's top is the 100dp spacer plus the preview height plus a 40dp gap. With the
        // 240dp estimate that is 380dp. The drag offset is applied on top of this and does not
        // follow the preview when the preview is dragged.
        val shutterSize = 64.dp
        val headerOffset = 100.dp + previewHeight + 40.dp

        // pointerInput comes before clickable, so a drag is handled by detectDragGestures.
        // isDragging then keeps the gesture from also firing the click.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = headerOffset)
                .offset { 
                     IntOffset(shutterOffset.x.toInt(), shutterOffset.y.toInt()) 
                 }
                 .size(shutterSize)
                 .shadow(6.dp, CircleShape)
                 .background(Color.White, CircleShape)
                 .border(2.dp, Color(0xFFD1D1D6), CircleShape)
                 .pointerInput(Unit) {
                     // Simple drag logic
                     val maxXPx = with(density) { screenWidthDp.toPx() } * 0.4f
                     // The shutter can move at most 40% of the screen size from its anchor on each
                     // axis. For a 360dp × 800dp screen that is ±144dp horizontally and ±320dp
                     // vertically, in pixels.
                     val maxYPx = with(density) { screenHeightDp.toPx() } * 0.4f
                     
                     detectDragGestures(
                         onDragStart = { isDragging = true },
                         onDragEnd = { isDragging = false },
                         onDrag = { _, dragAmount ->
                             shutterOffset = Offset(
                                 x = (shutterOffset.x + dragAmount.x).coerceIn(-maxXPx, maxXPx),
                                 y = (shutterOffset.y + dragAmount.y).coerceIn(-maxYPx, maxYPx)
                             )
                         }
                     )
                 }
                 .clickable(
                     // 拍照中不禁用，允许点击取消（如果是倒计时）
                     enabled = isCameraInitialized && !isDragging && (!isCapturing || model.isTimerRunning),
                     onClick = {
                         if (isCameraInitialized && !isDragging) {
                             // A tap during a countdown only cancels it. A tap while a direct
                             // capture is in flight does nothing, because isCapturing blocks both
                             // the countdown start and a second takePhoto.
                             if (model.isTimerRunning) {
                                 // 取消倒计时
                                 model.isTimerRunning = false
                             } else if (!isCapturing) {
                                 // The countdown path does not capture here. It only sets
                                 // remainingSeconds and the running flag, and the timer effect
                                 // above does the ticking and calls takePhoto.
                                 if (model.isTimerEnabled) {
                                     // 开始倒计时
                                     model.remainingSeconds = model.timerSeconds
                                     model.isTimerRunning = true
                                 } else {
                                     // 正常拍照
                                     isCapturing = true
                                     // Unlike the countdown path, neither callback touches
                                     // isTimerRunning, because this path never sets it.
                                     cameraManager.takePhoto(
                                         onSaved = { uri ->
                                             Log.d("FillLight", "照片已保存: $uri")
                                             model.lastPhotoUri = uri // 更新预览
                                             isCapturing = false
                                         },
                                         onError = { error ->
                                             Log.e("FillLight", "拍照失败", error)
                                             isCapturing = false
                                         }
                                     )
                                 }
                             }
                         }
                     }
                 )
        ) {
             // The inner disc is inset 6dp and turns grey while isCapturing is true, which is the
             // only visual sign that a capture is pending.
             Box(
                 modifier = Modifier
                     .fillMaxSize()
                     .padding(6.dp)
                     .background(
                         color = if (isCapturing) Color(0xFFE5E5EA) else Color.White,
                         shape = CircleShape
                     )
             )
        }
        
        // 权限说明提示（请求权限期间显示）
        AnimatedVisibility(
            visible = showPermissionExplanation && !hasCameraPermission,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 50.dp),
            enter = fadeIn(animationSpec = tween(300), initialAlpha = 0f),
            exit = fadeOut(animationSpec = tween(300), targetAlpha = 0f)
        ) {
            // The banner is shown only while the request flag is set and permission is still
            // missing. A grant hides it through either condition, and a denial hides it because
            // the launcher callback clears the flag.
            Box(
                modifier = Modifier
                    .padding(horizontal = 32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.7f))
            ) {
                // The text is hardcoded rather than loaded from resources, unlike the back
                // button's description, so it does not follow the app's locale.
                Text(
                    text = "需要相机权限才能使用补光功能，请在设置中授予权限",
                    color = Color.White,
                    modifier = Modifier.padding(12.dp),
                    fontSize = 14.sp
                )
            }
        }
    }
}
