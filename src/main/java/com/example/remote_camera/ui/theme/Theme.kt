/*
 * Builds a light Material 3 colour scheme from the app's colour resources and applies it to the
 * given content; any role not set here keeps lightColorScheme's default.
 */
package com.example.remote_camera.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.example.remote_camera.R

/**
 * The app's Material 3 theme: a light scheme from the colours of res/values/colors.xml.
 */
@Composable
fun FoteeTheme(content: @Composable () -> Unit) {
    // Only lightColorScheme is built, so the same colours apply whatever the system dark-mode
    // setting.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.purple_500),
            onPrimary = colorResource(R.color.white),
            primaryContainer = colorResource(R.color.purple_200),
            secondary = colorResource(R.color.teal_200),
            onSecondary = colorResource(R.color.black),
            secondaryContainer = colorResource(R.color.teal_700),
            tertiary = colorResource(R.color.pink),
            background = colorResource(R.color.white),
            onBackground = colorResource(R.color.black),
            surface = colorResource(R.color.white),
            onSurface = colorResource(R.color.black)
        ),
        content = content
    )
}
