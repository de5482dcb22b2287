/*
 * Defines composable lambdas stored as top-level values: an empty content block, a close icon, a
 * centered placeholder for the email field and four text pieces for an email typo alert. Each
 * piece of text comes from stringResource, so it follows the app's string resources and the
 * current locale.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.example.remote_camera.R

/**
 * Draws nothing, so composing it emits no UI.
 */
internal val emptyEmailLoginContent: @Composable () -> Unit = @Composable {
        
}

/**
 * The null content description means accessibility services skip this icon.
 */
internal val emailLoginCloseIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = Color.Black
    )
}

internal val emailPlaceholderText: @Composable () -> Unit = @Composable {
            // Gray at half alpha marks this as hint text, and fillMaxWidth gives TextAlign.Center
            // the full width to center within.
            Text(
                text = stringResource(R.string.email_placeholder),
                color = Color.Gray.copy(alpha = 0.5f),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
}

/**
 * The RowScope receiver matches the content slot of a Material3 Button, and this lambda does not
 * use it.
 */
internal val emailTypoUseComButton: @Composable (RowScope.() -> Unit) = @Composable {
            Text(stringResource(R.string.email_typo_use_com))
}

internal val emailTypoKeepConButton: @Composable (RowScope.() -> Unit) = @Composable {
            Text(stringResource(R.string.email_typo_keep_con))
}

internal val emailTypoAlertTitle: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.email_typo_alert_title))
}

internal val emailTypoAlertMessage: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.email_typo_alert_message))
}
