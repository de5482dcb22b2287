package com.example.remote_camera.ui.videoextraction

/**
 * Private, so only code in this file can refer to these states.
 */
private enum class TimelineInteractionState {
    IDLE,
    PRESSED,
    DRAGGING,
    FLINGING,
    PINCHING,
}
