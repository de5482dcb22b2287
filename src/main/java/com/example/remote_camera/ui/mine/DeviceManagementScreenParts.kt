/*
 * Holds one composable value that draws an 18 dp black close icon, labelled with the localized
 * close string for accessibility, so a caller can pass it wherever a composable slot is expected.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.remote_camera.R

internal val deviceManagementCloseIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.close),
            modifier = Modifier.size(18.dp),
            tint = Color.Black
        )
}
