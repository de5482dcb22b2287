/*
 * Deletes whichever cover and clip files are set; the result reflects only the clip, and is null
 * when no clip is set.
 */
package com.example.remote_camera.videoextraction

import java.io.File
import java.util.concurrent.atomic.AtomicReference

internal suspend fun deleteExportFiles(
    coverFile: AtomicReference<File?>,
    clipFile: AtomicReference<File?>,
): Result<Boolean?> {
    // 二者的清扫互不相干：删封面失败不影响删除临时片段。
    runCatching { coverFile.get()?.delete() }
    return runCatching { clipFile.get()?.delete() }
}
