/*
 * Supplies a black back-arrow icon as a composable value, labelled with the localized back string
 * for accessibility.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.remote_camera.R

internal val membershipBackIcon: @Composable () -> Unit = @Composable {
        // No size modifier is set, so Icon keeps its default size, unlike the 20 dp user agreement
        // back icon.
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = Color.Black
        )
}
