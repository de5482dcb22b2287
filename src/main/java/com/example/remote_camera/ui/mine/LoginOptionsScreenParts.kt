/*
 * Provides an empty composable and an unlabelled close icon, both as values of composable function
 * type.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val emptyLoginOptionsContent: @Composable () -> Unit = @Composable {
        
}

internal val loginOptionsCloseIcon: @Composable () -> Unit = @Composable {
        // No tint is set, so the icon takes the surrounding content color.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null
        )
}
