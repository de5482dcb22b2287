package com.example.remote_camera.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.remote_camera.R

/** A byte count in KB, MB or GB (the unit_* strings), as the cache setting and the photo cleaner show it. */
@Composable
internal fun formatSize(bytes: Long): String {
    val kb = bytes / 1024.0
    return when {
        kb < 1024 -> stringResource(R.string.unit_kb, kb)
        kb < 1024 * 1024 -> stringResource(R.string.unit_mb, kb / 1024)
        else -> stringResource(R.string.unit_gb, kb / 1024 / 1024)
    }
}
