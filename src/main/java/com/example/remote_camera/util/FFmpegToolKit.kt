/*
 * Cuts a time range out of a local video file with FFmpeg stream copy, publishes the clip to the
 * shared video collection, and classifies a video's dynamic range from FFprobe color metadata.
 * clipVideo checks its input, builds the command with buildClipCommand, runs it into a cache file,
 * passes that file to saveVideoToGallery and then deletes it. isHDRVideo gets a readable path,
 * copying non-file URIs into the cache first, and calls extractVideoColorInfo. That function
 * parses the probe output and runs each field through the normalize helpers before it picks a
 * type. Each public function catches exceptions and reports failure as a value: ClipResult.Error,
 * false, or an SDR default.
 */
package com.example.remote_camera.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * FFmpeg 视频处理工具类
 * 
 * 提供视频裁剪、HDR 检测等功能
 */
object FFmpegToolKit {
    private const val TAG = "FFmpegToolKit"

    /**
     * 裁剪视频结果
     */
    sealed class ClipResult {
        /**
         * Success carries the MediaStore content URI of the published copy, not the cache file,
         * which is deleted before this result is returned.
         */
        data class Success(val outputUri: Uri) : ClipResult()
        data class Error(val message: String) : ClipResult()
    }

    /**
     * 裁剪视频片段
     * 
     * @param context Android Context
     * @param videoUri 视频 URI
     * @param startTimeMs 起始时间（毫秒）
     * @param endTimeMs 结束时间（毫秒）
     * @param onProgress 进度回调（0.0 - 1.0）
     * @return 裁剪结果
     */
    suspend fun clipVideo(
        context: Context,
        videoUri: Uri,
        startTimeMs: Long,
        endTimeMs: Long,
        onProgress: (Float) -> Unit = {}
    ): ClipResult = withContext(Dispatchers.IO) {
        // Declared outside try so finally can delete the cache output on every exit, the early
        // returns included; it stays null until the output path is chosen, so a validation failure
        // deletes nothing.
        var outputFile: File? = null
        try {
            // The progress values are fixed milestones for each stage, not FFmpeg's real progress.
            // The callback runs on the IO dispatcher, so a caller that touches UI must switch
            // threads itself.
            onProgress(0.05f)
            
            // 验证参数
            if (startTimeMs >= endTimeMs) {
                // Equal times are rejected as well, so a clip always has a positive length;
                // 2000..2000 ms fails here.
                return@withContext ClipResult.Error("起始时间必须小于结束时间")
            }
            
            // Tested after the ordering check, so -500..1000 ms passes the first test and is
            // rejected here.
            if (startTimeMs < 0) {
                return@withContext ClipResult.Error("起始时间不能小于0")
            }

            // 检查 URI scheme
            if (videoUri.scheme != "file") {
                return@withContext ClipResult.Error("不支持的 URI scheme: ${videoUri.scheme}，请使用 file:// URI")
            }
            
            // 使用文件路径
            val inputFile = File(videoUri.path ?: "")
            if (!inputFile.exists()) {
                return@withContext ClipResult.Error("视频文件不存在: ${videoUri.path}")
            }
            
            val inputPath = inputFile.absolutePath
            Log.d(TAG, "使用文件 URI: $inputPath")

            onProgress(0.15f)

            // 创建输出临时文件
            outputFile = File(context.cacheDir, "clip_${System.currentTimeMillis()}.mp4")

            // 计算裁剪时长（秒）
            val startSeconds = startTimeMs / 1000.0
            // For 1500..4000 ms this gives start 1.5 s and duration 2.5 s. The length is passed
            // rather than the end time because -t takes a duration.
            val durationSeconds = (endTimeMs - startTimeMs) / 1000.0

            Log.d(TAG, "开始裁剪视频: 起始=${startSeconds}s, 时长=${durationSeconds}s")

            // 构建 FFmpeg 命令
            // 使用 -c copy 快速裁剪（不重新编码），保持质量并节省时间
            // -ss 放在 -i 前面可以更快地定位，但精度略低
            // -avoid_negative_ts make_zero 确保时间戳从0开始，解决时间戳问题
            // -movflags +faststart 优化 MP4 文件结构，提高播放兼容性
            val command = buildClipCommand(
                inputPath = inputPath,
                outputPath = outputFile.absolutePath,
                startTimeSeconds = startSeconds,
                durationSeconds = durationSeconds
            )

            Log.d(TAG, "FFmpeg 裁剪命令: $command")

            onProgress(0.3f)

            // 执行 FFmpeg 命令
            val session = FFmpegKit.execute(command)
            
            // Any code other than success lands here. The whole log goes to Logcat, but only its
            // first 200 characters go into the returned message.
            if (!ReturnCode.isSuccess(session.returnCode)) {
                val errorLog = session.allLogsAsString
                Log.e(TAG, "FFmpeg 裁剪失败: $errorLog")
                return@withContext ClipResult.Error("视频裁剪失败: ${errorLog.take(200)}")
            }

            // 验证输出文件是否存在且大小 > 0
            if (!outputFile.exists() || outputFile.length() == 0L) {
                return@withContext ClipResult.Error("裁剪后的视频文件不存在或为空")
            }

            Log.d(TAG, "视频裁剪成功，文件大小: ${outputFile.length()} bytes")

            onProgress(0.8f)

            // 保存到相册（MediaStore）
            val saveUri = saveVideoToGallery(context, outputFile)
            
            // 删除本地临时文件，保存成功后已复制到相册
            outputFile.delete()

            // The cache file is already deleted at this point whether or not the save worked, so a
            // failed save leaves no local clip behind.
            if (saveUri == null) {
                return@withContext ClipResult.Error("保存到相册失败")
            }

            onProgress(1.0f)

            ClipResult.Success(saveUri)
        } catch (e: Exception) {
            // Failures from any step, the gallery copy included, become an Error with the
            // exception message. If that message is null, the text shows "null".
            Log.e(TAG, "裁剪视频失败", e)
            ClipResult.Error("裁剪失败: ${e.message}")
        } finally {
            // 确保删除本地临时文件
            outputFile?.delete()
        }
    }

    /**
     * 构建 FFmpeg 裁剪命令
     * 
     * @param inputPath 输入文件路径
     * @param outputPath 输出文件路径
     * @param startTimeSeconds 起始时间（秒）
     * @param durationSeconds 时长（秒）
     * @return FFmpeg 命令字符串
     */
    private fun buildClipCommand(
        inputPath: String,
        outputPath: String,
        startTimeSeconds: Double,
        durationSeconds: Double
    ): String {
        // Locale.US forces a dot as the decimal separator; under a comma locale 1.5 would print as
        // 1,500000 and FFmpeg would misread the time. Six decimals keep microsecond resolution, so
        // 1.5 s becomes 1.500000.
        val startSecondsStr = String.format(Locale.US, "%.6f", startTimeSeconds)
        val durationSecondsStr = String.format(Locale.US, "%.6f", durationSeconds)

        // FFmpeg 命令说明：
        // -ss <start>：对输入流进行快速定位（更快，但精度略低）
        // -i <input>：输入文件
        // -t <duration>：设置输出时长
        // -c copy：直接复制编码流，不重新编码（快速，质量无损）
        // -avoid_negative_ts make_zero：确保时间戳从0开始，解决时间戳问题
        // -movflags +faststart：优化 MP4 文件结构，提高播放兼容性
        // -y：覆盖输出文件（如果存在）
        
        return "-ss $startSecondsStr -i \"$inputPath\" -t $durationSecondsStr -c copy " +
               "-avoid_negative_ts make_zero -movflags +faststart -y \"$outputPath\""
    }

    /**
     * 复制视频到临时文件
     * 
     * @param context Android Context
     * @param sourceUri 源视频 URI
     * @return 临时文件，如果失败则返回 null
     */
    private fun copyVideoToTemp(context: Context, sourceUri: Uri): File? {
        // The copy is named by the current millisecond inside the app cache directory; the caller
        // owns the returned file and must delete it.
        val tempFile = File(context.cacheDir, "temp_video_${System.currentTimeMillis()}.mp4")
        try {
            // If the resolver returns no stream, the block is skipped, no file is created, and the
            // size check below returns null.
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }

            if (tempFile.exists() && tempFile.length() > 0) {
                Log.d(TAG, "视频已复制到临时文件: ${tempFile.absolutePath}, 大小: ${tempFile.length()} bytes")
                return tempFile
            } else {
                Log.e(TAG, "复制视频失败：文件不存在或为空")
                // A zero-byte copy is removed, so only non-empty files are ever returned.
                tempFile.delete()
                return null
            }
        } catch (e: Exception) {
            Log.e(TAG, "复制视频到临时文件失败", e)
            // A copy that failed midway leaves no part file in the cache.
            tempFile.delete()
            return null
        }
    }

    /**
     * 保存视频到相册
     * 
     * @param context Android Context
     * @param videoFile 视频文件
     * @return 保存后的 URI，如果失败则返回 null
     */
    private fun saveVideoToGallery(context: Context, videoFile: File): Uri? {
        // Set once the row is inserted, so a failure after that deletes the pending row again.
        var insertedUri: Uri? = null
        // Inserts a MediaStore row, streams the file into it, then clears the pending flag.
        // Returns null when the insert gives no URI or when any step throws.
        return try {
            val timestamp = System.currentTimeMillis()
            val displayName = "camfusion_clip_$timestamp.mp4"

            val contentValues = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // MediaStore stores these dates in seconds, so 12345 ms is written as 12.
                put(MediaStore.Video.Media.DATE_ADDED, timestamp / 1000)
                put(MediaStore.Video.Media.DATE_MODIFIED, timestamp / 1000)
                
                // 对于 Android 10+，使用 RELATIVE_PATH
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // RELATIVE_PATH and IS_PENDING exist only from API 29; on older versions the
                    // row is inserted without them.
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Fotee")
                    // While the item is pending, other apps cannot see it, so they never open a
                    // half-written video.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
            }

            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

            if (uri == null) {
                // Nothing was inserted here, so there is no row to clean up.
                return null
            }
            insertedUri = uri

            // 复制视频数据到相册
            resolver.openOutputStream(uri)?.use { outputStream: OutputStream ->
                videoFile.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            // 标记为非 pending（仅 Android 10+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The values are cleared so the update changes only IS_PENDING and does not
                // rewrite the name, dates or path.
                contentValues.clear()
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)
            }

            Log.d(TAG, "视频已保存: $uri")
            uri
        } catch (e: Exception) {
            Log.e(TAG, "保存到相册失败", e)
            // runCatching keeps a failing delete from replacing the null result with a new
            // exception.
            insertedUri?.let { runCatching { context.contentResolver.delete(it, null, null) } }
            null
        }
    }

    /**
     * 检测视频是否为 HDR 视频
     * 
     * @param context Android Context
     * @param videoUri 视频 URI
     * @return 如果是 HDR 视频返回 true，否则返回 false
     */
    suspend fun isHDRVideo(context: Context, videoUri: Uri): Boolean = withContext(Dispatchers.IO) {
        // Set only on the non-file branch, so finally never deletes a file the caller owns.
        var tempFile: File? = null
        try {
            // 使用文件路径
            val videoPath = if (videoUri.scheme == "file") {
                val file = File(videoUri.path ?: "")
                if (!file.exists()) {
                    Log.e(TAG, "视频文件不存在: ${videoUri.path}")
                    return@withContext false
                }
                file.absolutePath
            } else {
                // 如果是其他 scheme，需要复制到临时文件
                tempFile = File(context.cacheDir, "temp_check_hdr_${System.currentTimeMillis()}.mp4")
                try {
                    // If the resolver returns no stream, no file is written, and the existence
                    // check below turns that into false.
                    context.contentResolver.openInputStream(videoUri)?.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "复制视频文件失败", e)
                    return@withContext false
                }
                if (!tempFile.exists() || tempFile.length() <= 0) {
                    return@withContext false
                }
                tempFile.absolutePath
            }

            val colorInfo = extractVideoColorInfo(videoPath)
            // Any type other than SDR counts as HDR. A probe failure returns the SDR default, so
            // it reads as not HDR.
            colorInfo.hdrType != HdrType.SDR
        } catch (e: Exception) {
            Log.e(TAG, "检测视频是否为 HDR 失败", e)
            false
        } finally {
            // The temp copy is deleted on every return, a failed or empty copy included.
            tempFile?.delete()
        }
    }

    /**
     * 从视频文件提取颜色和 HDR 信息
     * 
     * @param inputPath 视频文件绝对路径
     * @return 视频颜色信息
     */
    fun extractVideoColorInfo(inputPath: String): VideoColorInfo {
        // Never throws: any probe or parse error falls back to an SDR record with bt709 in all
        // three color fields.
        return try {
            // 使用 FFProbe 提取视频流信息
            val session = FFprobeKit.execute(
                "-v quiet " +
                "-select_streams v:0 " +
                "-show_entries stream=codec_name,color_space,color_transfer,color_primaries " +
                "-of csv=p=0 " +
                "\"$inputPath\""
            )

            val output = session.output?.trim() ?: ""
            Log.d(TAG, "FFprobe 输出: $output")
            
            // 解析输出格式: codec_name,color_space,color_transfer,color_primaries
            // Empty fields keep their places, so each value stays at its own position.
            val parts = output.split(",").map { it.trim() }
            
            // A file with no video stream prints nothing. That splits into a single empty field
            // and takes this default.
            if (parts.size < 4) {
                Log.w(TAG, "FFprobe 输出字段不足，使用默认 SDR")
                return VideoColorInfo("bt709", "bt709", "bt709", HdrType.SDR)
            }

            val codecName = parts.getOrNull(0) ?: ""
            var colorSpace = parts.getOrNull(1) ?: ""
            var colorTransfer = parts.getOrNull(2) ?: ""
            var colorPrimaries = parts.getOrNull(3) ?: ""

            // 如果 colorPrimaries 为空，从 colorSpace 推断
            if (colorPrimaries.isEmpty()) {
                // An empty primaries field is inferred from the color space;
                // "hevc,bt2020nc,smpte2084," gives bt2020.
                colorPrimaries = when {
                    colorSpace.contains("bt2020", ignoreCase = true) -> "bt2020"
                    else -> "bt709"
                }
            }

            // 标准化颜色值
            colorPrimaries = normalizeColorPrimaries(colorPrimaries, colorSpace)
            colorTransfer = normalizeColorTransfer(colorTransfer)
            colorSpace = normalizeColorSpace(colorSpace)

            // The order of the branches below sets priority. A codec-name match wins over any
            // transfer, HLG is tested before PQ, and bt2020 primaries or color space alone still
            // give HDR10 with a bt709 transfer. An unknown transfer containing "pq" is kept by
            // normalization and matches HDR10. Example: "hevc,bt2020nc,arib-std-b67,bt2020" gives
            // HLG.
            Log.d(TAG, "解析结果 - 编解码器: $codecName, 色彩传递: $colorTransfer, 色彩基准: $colorPrimaries, 色彩空间: $colorSpace")

            // 检测 HDR 类型
            val hdrType = when {
                // Dolby Vision 检测
                codecName.contains("dvhe", ignoreCase = true) ||
                codecName.contains("dvav", ignoreCase = true) ||
                codecName.contains("dolby", ignoreCase = true) -> HdrType.DOLBY_VISION
                
                // HLG 检测（ARIB STD-B67 是 HLG 的传递函数）
                colorTransfer.contains("arib-std-b67", ignoreCase = true) ||
                colorTransfer.contains("hlg", ignoreCase = true) -> HdrType.HLG
                
                // HDR10 检测（SMPTE ST 2084 是 PQ 的传递函数）
                colorTransfer.contains("smpte2084", ignoreCase = true) ||
                colorTransfer.contains("pq", ignoreCase = true) -> HdrType.HDR10
                
                // 色彩基准或色彩空间为 bt2020 时视为 HDR10
                (colorPrimaries.contains("bt2020", ignoreCase = true) ||
                 colorSpace.contains("bt2020", ignoreCase = true)) -> HdrType.HDR10
                
                else -> HdrType.SDR
            }

            VideoColorInfo(
                colorPrimaries = colorPrimaries,
                colorTransfer = colorTransfer,
                colorSpace = colorSpace,
                hdrType = hdrType
            )
        } catch (e: Exception) {
            Log.e(TAG, "提取视频颜色信息失败", e)
            VideoColorInfo("bt709", "bt709", "bt709", HdrType.SDR)
        }
    }

    /**
     * 标准化色彩基准值
     */
    private fun normalizeColorPrimaries(primaries: String, colorSpace: String): String {
        // Any value containing a known name is mapped to that name, and every other value, such as
        // bt470bg, becomes bt709.
        return when {
            primaries.contains("bt2020nc", ignoreCase = true) -> "bt2020"
            primaries.contains("bt2020", ignoreCase = true) -> "bt2020"
            primaries.contains("bt709", ignoreCase = true) -> "bt709"
            primaries.contains("smpte170m", ignoreCase = true) -> "smpte170m"
            primaries.isEmpty() && colorSpace.contains("bt2020", ignoreCase = true) -> "bt2020"
            else -> "bt709"
        }
    }

    /**
     * 标准化色彩传递函数值
     */
    private fun normalizeColorTransfer(transfer: String): String {
        // Unlike the primaries, unknown transfers are kept as given, so smpte428 stays smpte428.
        // Any value containing bt2020 becomes bt2020-10, so bt2020-12 maps there too.
        return when {
            transfer.contains("arib-std-b67", ignoreCase = true) -> "arib-std-b67"
            transfer.contains("smpte2084", ignoreCase = true) -> "smpte2084"
            transfer.contains("bt709", ignoreCase = true) -> "bt709"
            transfer.contains("bt2020", ignoreCase = true) -> "bt2020-10"
            transfer.isEmpty() -> "bt709"
            else -> transfer
        }
    }

    /**
     * 标准化色彩空间值
     */
    private fun normalizeColorSpace(space: String): String {
        return when {
            // bt2020nc must be tested before bt2020, because every bt2020nc string also contains
            // bt2020 and would otherwise lose its suffix.
            space.contains("bt2020nc", ignoreCase = true) -> "bt2020nc"
            space.contains("bt2020", ignoreCase = true) -> "bt2020"
            space.contains("bt709", ignoreCase = true) -> "bt709"
            space.isEmpty() -> "bt709"
            else -> space
        }
    }
}
