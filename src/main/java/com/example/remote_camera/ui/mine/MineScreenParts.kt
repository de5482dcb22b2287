/*
 * Holds two composable values: a half-transparent black copy icon and a wrapper that composes
 * MineScreen with no arguments.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val copyIcon: @Composable () -> Unit = @Composable {
                         // A null description leaves the icon unlabelled for accessibility, and
                         // the 0.5 alpha makes the black render as mid-gray.
                         Icon(
                             imageVector = Icons.Default.ContentCopy,
                             contentDescription = null,
                             tint = Color.Black.copy(alpha = 0.5f)
                         )
    }

internal val mineScreenContent: @Composable () -> Unit = @Composable {
        MineScreen()
}
