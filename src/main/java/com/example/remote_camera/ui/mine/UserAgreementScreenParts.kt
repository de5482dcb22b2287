/*
 * Supplies a back-arrow icon as a composable value. It is drawn 20 dp square in black at 80%
 * opacity and labelled with the localized back string.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.remote_camera.R

internal val userAgreementBackIcon: @Composable () -> Unit = @Composable {
        // At 20 dp it is slightly larger than the 18 dp device management close icon.
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.back),
            modifier = Modifier.size(20.dp),
            tint = Color.Black.copy(alpha = 0.8f)
        )
}
