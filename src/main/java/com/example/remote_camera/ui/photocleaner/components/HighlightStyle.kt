/*
 * Enum with three highlight levels: all, month and day.
 */
package com.example.remote_camera.ui.photocleaner.components

enum class HighlightStyle {
    All,
    Month,
    Day
}
