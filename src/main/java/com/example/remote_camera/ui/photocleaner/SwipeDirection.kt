/*
 * Defines the two horizontal directions a swipe can take.
 */
package com.example.remote_camera.ui.photocleaner

enum class SwipeDirection {
    Left, Right
}
