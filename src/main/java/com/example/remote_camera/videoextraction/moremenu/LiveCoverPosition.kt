/*
 * Cover positions persisted as strings. fromStorage maps null or unrecognized values to MIDDLE.
 */
package com.example.remote_camera.videoextraction.moremenu

enum class LiveCoverPosition(val storageValue: String) {
    START("start"),
    MIDDLE("middle"),
    END("end");

    companion object {
        val DEFAULT = MIDDLE
        fun fromStorage(value: String?): LiveCoverPosition =
            entries.firstOrNull { it.storageValue == value } ?: DEFAULT
    }
}
