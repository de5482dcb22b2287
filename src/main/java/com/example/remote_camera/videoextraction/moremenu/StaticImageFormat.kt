/*
 * Static image formats persisted as strings. fromStorage maps null or unrecognized values to JPEG,
 * the default.
 */
package com.example.remote_camera.videoextraction.moremenu

enum class StaticImageFormat(val storageValue: String) {
    JPEG("heif"),
    PNG("png");

    companion object {
        val DEFAULT = JPEG
        fun fromStorage(value: String?): StaticImageFormat =
            entries.firstOrNull { it.storageValue == value } ?: DEFAULT
    }
}
