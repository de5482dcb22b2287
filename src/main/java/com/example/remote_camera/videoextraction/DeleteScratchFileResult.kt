package com.example.remote_camera.videoextraction

import java.io.File

/** Deletes [scratchFile] if present, capturing any failure in the returned [Result]. */
internal fun deleteScratchFileResult(scratchFile: File?): Result<Boolean?> {
    // A null file succeeds with null, and a file that does not delete succeeds with false.
    return runCatching { scratchFile?.delete() }
}
