/*
 * Shared composable lambdas for the photo cleaner screens: a black back chevron, the
 * grant-permission button label, and a storage permission explanation read from string resources.
 * Each is a stored value, so callers pass it as a content slot.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.remote_camera.R
import com.example.remote_camera.ui.components.PermissionExplanation

internal val photoCleanerBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ChevronLeft,
        contentDescription = "Back",
        tint = Color.Black
    )
}

/**
 * The RowScope receiver fits a Row-scoped slot such as a button's content.
 */
internal val grantPermissionButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "授予权限")
}

/**
 * The AnimatedVisibilityScope receiver means it is passed as AnimatedVisibility content, so it
 * appears and disappears with that container.
 */
internal val storagePermissionExplanation: @Composable AnimatedVisibilityScope.() -> Unit = {
    PermissionExplanation(
        stringResource(R.string.storage_permission_usage_title),
        stringResource(R.string.storage_permission_usage_reason)
    )
}
