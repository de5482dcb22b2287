package com.example.remote_camera.videoextraction

/** Why an HDR still export cannot be produced. */
internal enum class HdrUnavailableReason {
    /**
     * Takes precedence when the device also cannot view HDR.
     */
    SOURCE_NOT_HDR,
    DEVICE_CANNOT_VIEW_HDR,
}
