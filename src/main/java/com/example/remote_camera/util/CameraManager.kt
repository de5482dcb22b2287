/*
 * Drives a camera2 device for a preview-and-capture screen. startPreview stores the texture and
 * lens and opens the camera, and once open a single session feeds both the preview surface and a
 * JPEG ImageReader, with a repeating preview request on top. The flash and exposure setters store
 * their value and rebuild that repeating request, so the values also carry over to every later
 * session. takePhoto parks its callbacks in pendingCapture; the reader's listener on the save
 * thread takes them, writes the JPEG to MediaStore and reports through the executor, while a
 * failed capture hands them to onError instead. Until initialize has found a lens id, openCamera
 * returns at once.
 */
package com.example.remote_camera.util

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.util.Rational
import android.util.Size
import android.view.Surface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.remote_camera.viewmodel.FillLightViewModel
import java.util.concurrent.Executor

/**
 * 补光灯相机 on the framework's camera2 API: preview into a SurfaceTexture, front / back lens,
 * flash (off / on at capture / torch), exposure compensation and JPEG capture into the gallery.
 * Camera callbacks run on the main thread, the JPEG is written on a background thread, and every
 * result reaches the caller through [executor]. The camera is closed while [lifecycleOwner] is
 * stopped and opened again when it starts.
 */
class CameraManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val executor: Executor
) {
    private val cameraService =
        context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
    /**
     * Camera device, session and capture callbacks are all posted to the main looper through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created by the first successful initialize and quit by release; its looper runs saveImage,
     * so the MediaStore write stays off the main thread.
     */
    private var saveThread: HandlerThread? = null
    /**
     * The first front and back ids found; either may stay null, and lensId then falls back to the
     * other.
     */
    private var frontId: String? = null
    private var backId: String? = null
    private var previewTexture: SurfaceTexture? = null
    private var isFront = true
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var previewSurface: Surface? = null
    /**
     * Read at each open and sent as JPEG_ORIENTATION, so the saved photo's rotation follows the
     * sensor of the lens in use.
     */
    private var sensorOrientation = 0
    // Bumped on every open and close, so a late callback of an earlier camera closes what it gets.
    private var generation = 0
    /**
     * Kept across opens and lens switches; applySettings reads it for every request it builds.
     */
    private var flashMode = FillLightViewModel.FlashMode.OFF
    /**
     * In units of the lens's compensation step; reportExposure clamps it into the current lens's
     * range.
     */
    private var exposureIndex = 0
    private var onExposureStateChanged: ((Int, Int, Int, Rational) -> Unit)? = null
    /**
     * Volatile because takePhoto sets it on the caller's thread while saveImage reads it on the
     * save thread. It is cleared before any callback runs, so a later image or failure finds
     * nothing to deliver.
     */
    @Volatile private var pendingCapture: Pair<(Uri) -> Unit, (Throwable) -> Unit>? = null

    /**
     * ON_START reopens only while a preview texture is still held and no device is open, so after
     * stopPreview a restart leaves the camera closed.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) closeCamera()
        if (event == Lifecycle.Event.ON_START && previewTexture != null && device == null) openCamera()
    }

    fun setOnExposureStateChanged(listener: (min: Int, max: Int, current: Int, step: Rational) -> Unit) {
        onExposureStateChanged = listener
    }

    /**
     * Finds the front and back lenses; false when the device has neither or the camera service
     * fails. On success the exposure state of the front lens (else the back one) is reported.
     */
    fun initialize(onResult: (Boolean) -> Unit) {
        // Keeps the first id of each facing; lenses reporting any other facing are ignored.
        val found = try {
            for (id in cameraService.cameraIdList) {
                when (cameraService.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> if (frontId == null) frontId = id
                    CameraCharacteristics.LENS_FACING_BACK -> if (backId == null) backId = id
                }
            }
            frontId != null || backId != null
        } catch (e: Exception) {
            Log.e(TAG, "相机初始化失败", e)
            false
        }
        // The null check stops a repeated initialize from starting a second thread or adding the
        // observer twice.
        if (found && saveThread == null) {
            saveThread = HandlerThread("FillLightCameraSave").apply { start() }
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
            // found is true here, so at least one id is set and lensId cannot return null.
            reportExposure(cameraService.getCameraCharacteristics(lensId(isFront)!!))
        }
        // The result is posted through the executor on both success and failure.
        executor.execute { onResult(found) }
    }

    /** Shows the [front] or back lens in [texture]; called again to switch lens. */
    fun startPreview(texture: SurfaceTexture, front: Boolean) {
        previewTexture = texture
        isFront = front
        // openCamera closes the current camera first, so switching lens is a full close and
        // reopen, with sizes picked again for the new lens.
        openCamera()
    }

    /** The preview surface is going away: the camera stops using it. */
    fun stopPreview() {
        // The texture is cleared before closing so that a later ON_START does not reopen the
        // camera.
        previewTexture = null
        closeCamera()
    }

    fun release() {
        // The observer is removed first so that no lifecycle event can reopen the camera during
        // teardown; quitSafely still lets messages already due on the save thread run.
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        stopPreview()
        saveThread?.quitSafely()
        saveThread = null
    }

    fun setFlashMode(mode: FillLightViewModel.FlashMode) {
        flashMode = mode
        // With no session yet, the mode is only stored and gets applied when the next session is
        // configured.
        updatePreviewRequest()
    }

    fun setExposureCompensationIndex(index: Int) {
        // The index is not range-checked here; it is clamped by reportExposure at the next open.
        exposureIndex = index
        updatePreviewRequest()
    }

    /** Captures a JPEG and saves it into the gallery; [onSaved] gets its MediaStore Uri. */
    fun takePhoto(onSaved: (Uri) -> Unit, onError: (Throwable) -> Unit) {
        // Copied to locals so the null checks and the calls below use the same objects.
        val currentDevice = device
        val currentSession = session
        val currentReader = reader
        if (currentDevice == null || currentSession == null || currentReader == null) {
            executor.execute { onError(IllegalStateException("相机未就绪")) }
            return
        }
        // Stored before the request is built so that any exception below still reaches onError
        // through failCapture.
        pendingCapture = onSaved to onError
        try {
            val request = currentDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(currentReader.surface)
                applySettings(this, still = true)
                set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation)
            }
            // Only failure is handled here; the picture itself arrives through the reader's
            // listener in saveImage.
            currentSession.capture(request.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(s: CameraCaptureSession, r: CaptureRequest, failure: CaptureFailure) {
                    failCapture(IllegalStateException("拍照失败: ${failure.reason}"))
                }
            }, mainHandler)
        } catch (e: Exception) {
            failCapture(e)
        }
    }

    /**
     * On a device with only a back lens, lensId(true) returns backId, and the other way round.
     */
    private fun lensId(front: Boolean): String? = if (front) frontId ?: backId else backId ?: frontId

    /**
     * With no range the bounds become 0..0, forcing the index to 0; with a range of -12..12, a
     * stored 20 becomes 12. A missing step is reported as zero.
     */
    private fun reportExposure(characteristics: CameraCharacteristics) {
        val range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        val step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP) ?: Rational.ZERO
        val min = range?.lower ?: 0
        val max = range?.upper ?: 0
        exposureIndex = exposureIndex.coerceIn(min, max)
        // Copied into a local before posting so the listener gets the value as of this call.
        val current = exposureIndex
        executor.execute { onExposureStateChanged?.invoke(min, max, current, step) }
    }

    @SuppressLint("MissingPermission") // FillLightScreen binds the preview only with CAMERA granted
    private fun openCamera() {
        closeCamera()
        val texture = previewTexture ?: return
        val id = lensId(isFront) ?: return
        // Captured after closeCamera has bumped generation, so it identifies this open; any later
        // open or close makes it stale.
        val openGeneration = generation
        try {
            val characteristics = cameraService.getCameraCharacteristics(id)
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // 4:3 streams fill the 3:4 portrait window; the preview is kept at or below 1920 wide.
            val previewSize = map?.getOutputSizes(SurfaceTexture::class.java)
                ?.filter { it.width * 3 == it.height * 4 && it.width <= 1920 }
                ?.maxByOrNull { it.width } ?: Size(640, 480)
            // The largest JPEG size by area, multiplied as Long.
            val jpegSize = map?.getOutputSizes(ImageFormat.JPEG)
                ?.maxByOrNull { it.width.toLong() * it.height } ?: Size(640, 480)
            texture.setDefaultBufferSize(previewSize.width, previewSize.height)
            val surface = Surface(texture).also { previewSurface = it }
            val imageReader = ImageReader.newInstance(jpegSize.width, jpegSize.height, ImageFormat.JPEG, 2)
            // saveImage runs on the save thread's looper.
            imageReader.setOnImageAvailableListener(::saveImage, saveThread?.looper?.let { Handler(it) })
            reader = imageReader
            // Reported on every open so the exposure range and step follow the lens now in use.
            reportExposure(characteristics)
            cameraService.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // A stale generation means a close or another open came first, so this device
                    // is closed rather than stored.
                    if (openGeneration != generation) {
                        camera.close()
                        return
                    }
                    device = camera
                    @Suppress("DEPRECATION") // the SessionConfiguration form needs API 28
                    camera.createCaptureSession(listOf(surface, imageReader.surface), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(configured: CameraCaptureSession) {
                            if (openGeneration != generation) {
                                configured.close()
                                return
                            }
                            session = configured
                            // Installs the first repeating preview request with the current flash
                            // and exposure.
                            updatePreviewRequest()
                        }

                        override fun onConfigureFailed(failed: CameraCaptureSession) {
                            Log.e(TAG, "预览会话配置失败")
                        }
                    }, mainHandler)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    // The field is cleared only when it still holds this camera, so a late
                    // callback from an older device leaves a newer one in place.
                    if (device == camera) device = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e(TAG, "相机错误: $error")
                    camera.close()
                    if (device == camera) device = null
                }
            }, mainHandler)
        } catch (e: Exception) {
            Log.e(TAG, "打开相机失败", e)
        }
    }

    private fun closeCamera() {
        // Bumping generation first makes pending open and configure callbacks see a stale value.
        // The session is closed before its device, and the reader and preview surface are released
        // after both.
        generation++
        session?.close()
        session = null
        device?.close()
        device = null
        reader?.close()
        reader = null
        previewSurface?.release()
        previewSurface = null
    }

    private fun updatePreviewRequest() {
        // Does nothing until device, session and preview surface all exist.
        val currentDevice = device ?: return
        val currentSession = session ?: return
        val surface = previewSurface ?: return
        try {
            val request = currentDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                applySettings(this, still = false)
            }
            // The null listener means no per-frame results are collected.
            currentSession.setRepeatingRequest(request.build(), null, mainHandler)
        } catch (e: Exception) {
            Log.e(TAG, "更新预览失败", e)
        }
    }

    private fun applySettings(builder: CaptureRequest.Builder, still: Boolean) {
        // OFF: AE_ON with flash off. ON: AE_ON with flash off in the preview, ALWAYS_FLASH for the
        // still. TORCH: AE_ON with FLASH_MODE_TORCH in both.
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureIndex)
        // ON fires the flash only for the still capture; TORCH keeps it lit during the preview.
        val aeMode = if (still && flashMode == FillLightViewModel.FlashMode.ON) {
            CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
        } else {
            CaptureRequest.CONTROL_AE_MODE_ON
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode)
        builder.set(
            CaptureRequest.FLASH_MODE,
            if (flashMode == FillLightViewModel.FlashMode.TORCH) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF
        )
    }

    private fun failCapture(error: Throwable) {
        // Returns if saveImage has already taken the callbacks.
        val callbacks = pendingCapture ?: return
        pendingCapture = null
        executor.execute { callbacks.second(error) }
    }

    // Runs on the save thread.
    private fun saveImage(imageReader: ImageReader) {
        // use closes the image once its single JPEG plane has been copied; when no image is
        // available the method returns and pendingCapture stays set.
        val bytes = imageReader.acquireNextImage()?.use { image ->
            val buffer = image.planes[0].buffer
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        } ?: return
        // An image that arrives with no capture pending is dropped.
        val callbacks = pendingCapture ?: return
        pendingCapture = null
        try {
            val uri = saveJpeg(bytes)
            executor.execute { callbacks.first(uri) }
        } catch (e: Exception) {
            executor.execute { callbacks.second(e) }
        }
    }

    /**
     * Names the file from the millisecond timestamp. On Q and later the entry goes into a
     * subfolder of Pictures and stays pending until written. Any failure deletes the entry and
     * rethrows, so saveImage reports it to onError.
     */
    private fun saveJpeg(bytes: ByteArray): Uri {
        val resolver = context.contentResolver
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "FillLight_$now.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_TAKEN, now)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Fotee")
                // Hidden from other apps until the bytes are written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        // A null insert becomes an IllegalStateException carrying this message.
        val uri = checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)) { "无法创建照片" }
        try {
            checkNotNull(resolver.openOutputStream(uri)) { "无法写入照片" }.use { it.write(bytes) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing IS_PENDING makes the photo visible to other apps.
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
        } catch (e: Exception) {
            // Removes the entry that was inserted but not fully written.
            resolver.delete(uri, null, null)
            throw e
        }
        return uri
    }

    private companion object {
        const val TAG = "CameraManager"
    }
}
