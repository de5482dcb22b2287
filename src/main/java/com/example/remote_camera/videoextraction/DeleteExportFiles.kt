package com.example.remote_camera.videoextraction

import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Only the clip deletion result is returned; cover deletion failures are swallowed.
 */
internal suspend fun deleteExportFiles(
    coverFile: Ref.ObjectRef<File?>,
    clipFile: Ref.ObjectRef<File?>,
): Result<Boolean?> {
    // 二者的清扫互不相干：删封面失败不影响删除临时片段。
    runCatching { coverFile.element?.delete() }
    return runCatching { clipFile.element?.delete() }
}
