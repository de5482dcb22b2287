/*
 * Live photo duration modes persisted as strings. fromStorage maps null or unrecognized values to
 * FREE, the default.
 */
package com.example.remote_camera.videoextraction.moremenu

enum class LivePhotoDurationMode(val storageValue: String) {
    FREE("free"),
    FIXED("fixed");

    companion object {
        val DEFAULT = FREE
        fun fromStorage(value: String?): LivePhotoDurationMode =
            entries.firstOrNull { it.storageValue == value } ?: DEFAULT
    }
}
