package com.example.remote_camera.util

import android.net.Uri

/** Outcome of a still or live-photo export: the published item, or why it failed. */
sealed class FrameExportResult {
    data class Success(val uri: Uri) : FrameExportResult()
    data class Error(val message: String) : FrameExportResult()
}
