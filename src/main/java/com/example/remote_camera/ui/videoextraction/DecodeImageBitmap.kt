/*
 * Passes the bytes to decode and converts a non-null result to a Compose ImageBitmap.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

suspend fun decodeImageBitmap(bytes: ByteArray): ImageBitmap? =
    decode(bytes)?.asImageBitmap()
