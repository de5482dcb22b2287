/*
 * Appends VivoLivePhotoMarker's box bytes to the end of the clip file, keeping its existing
 * content.
 */
package com.example.remote_camera.videoextraction

import com.example.remote_camera.videoextraction.livephoto.VivoLivePhotoMarker
import java.io.File
import java.io.FileOutputStream

internal suspend fun appendVivoMarker(clip: File) {
    FileOutputStream(clip, true).use { output ->
        output.write(VivoLivePhotoMarker.box())
    }
}
