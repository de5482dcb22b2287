/*
 * Container kinds reported by sniffing a file's leading bytes.
 */
package com.example.remote_camera.videoextraction

internal enum class PlatformVideoContainer {
    MPEG_PS,
    MP4,
    UNKNOWN
}
