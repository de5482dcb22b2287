/*
 * Holds one photo leaving the screen, its swipe direction, and its starting offset and rotation.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.feature.photocleaner.model.PhotoItem

data class FlyingOutPhoto(
    val id: String,
    val item: PhotoItem,
    val direction: SwipeDirection,
    val startOffset: Float,
    val startRotation: Float
)
