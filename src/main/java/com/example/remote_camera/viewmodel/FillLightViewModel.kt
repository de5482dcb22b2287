/*
 * Holds the observable state of a front-camera fill-light screen, including a screen brightness
 * kept apart from camera exposure. Call initializeBrightness on entry to record the window's
 * brightness and set a usable working value. On exit, getOriginalBrightnessForRestore returns the
 * recorded value, or -1 if it was never recorded. setBrightnessValue clamps later user changes to
 * the 0.1 to 1.0 range.
 */
package com.example.remote_camera.viewmodel

import android.net.Uri
import android.util.Rational
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel

/**
 * [补光灯相机页 - ViewModel] 
 * 单独维护补光特有的亮度变量，以及相机页的各项 UI 状态
 */
class FillLightViewModel : ViewModel() {
    // 前置摄UI状态
    var isFrontCamera by mutableStateOf(true)
    /**
     * Exposure bounds and the current index all start at 0, and exposureStep stays null until a
     * step is assigned.
     */
    var minExposureIndex by mutableIntStateOf(0)
    var maxExposureIndex by mutableIntStateOf(0)
    var currentExposureIndex by mutableIntStateOf(0)
    var exposureStep by mutableStateOf<Rational?>(null)
    var isExposureSupported by mutableStateOf(false)
    var isExposureControlVisible by mutableStateOf(false)
    var isAutoExposure by mutableStateOf(true)
    var isTimerControlVisible by mutableStateOf(false)
    var isTimerEnabled by mutableStateOf(false)
    /**
     * The timer defaults to 5 seconds, while remainingSeconds starts at 0.
     */
    var timerSeconds by mutableIntStateOf(5)
    var isTimerRunning by mutableStateOf(false)
    var remainingSeconds by mutableIntStateOf(0)
    var lastPhotoUri by mutableStateOf<Uri?>(null)
    var isLivePhotoOn by mutableStateOf(false)
    var colorItems by mutableStateOf<List<ColorItem>>(emptyList())
    var bgColor by mutableStateOf(Color.White)
    var flashMode by mutableStateOf(FlashMode.OFF)
    var isGridVisible by mutableStateOf(false)
    var isLevelVisible by mutableStateOf(false)
    // 补光灯独立亮度变量 
    var brightness by mutableFloatStateOf(1.0f)
    var isPreviewVisible by mutableStateOf(true)
    // 进入前的原始亮度（用于退出恢复，null=未初始化）
    var originalBrightness: Float? = null

    companion object {
        // 最大亮度（固定常量，避免魔法值） 
        const val MAX_BRIGHTNESS = 1.0f
        // 最小亮度
        const val MIN_BRIGHTNESS = 0.1f
    }

    // 初始化原始亮度（只执行一次；负值视为最大亮度）
    fun initializeBrightness(currentBrightness: Float) {
        // Once originalBrightness is set, this guard makes later calls do nothing. For example, a
        // second call with 0.5 neither records 0.5 nor changes brightness.
        if (originalBrightness == null) {
            // A negative input becomes full 1.0; other values are clamped, e.g. 0.05 becomes 0.1
            // and 1.2 becomes 1.0. The entry value itself is kept for the restore, so a negative
            // (system automatic) value gives the window back to the system on leave.
            val normalized = if (currentBrightness < 0) MAX_BRIGHTNESS else currentBrightness.coerceIn(MIN_BRIGHTNESS, MAX_BRIGHTNESS)
            originalBrightness = currentBrightness
            brightness = normalized
        }
    }

    // 获取初始亮度（供退出时恢复，-1表示无需恢复）
    fun getOriginalBrightnessForRestore(): Float = originalBrightness ?: -1.0f

    /**
     * 设置亮度（限制在最小与最大亮度之间） 
     */
    fun setBrightnessValue(value: Float) {
        // Out-of-range values are clamped. For example, 0.0 becomes 0.1 and 1.5 becomes 1.0.
        brightness = value.coerceIn(MIN_BRIGHTNESS, MAX_BRIGHTNESS)
    }
    
    enum class FlashMode {
        OFF,
        ON,
        TORCH
    }
    
    data class ColorItem(
        val color: Color,
        val label: String
    )
}
