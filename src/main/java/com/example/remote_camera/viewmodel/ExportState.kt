package com.example.remote_camera.viewmodel

import android.net.Uri

/**
 * State of a photo export.
 */
sealed class ExportState {
    /**
     * Initial state before any export has started. It carries no output URI, progress or error.
     */
    object Idle : ExportState()
    /** Export in progress with its current progress value */
    data class Exporting(val progress: Float) : ExportState()
    /** Export finished with the output URI and whether the result is HDR */
    data class Success(val outputUri: Uri, val isHdr: Boolean = false) : ExportState()
    /** Export failed with an error message */
    data class Error(val message: String) : ExportState()
}
