package com.example.remote_camera.videoextraction

import com.example.remote_camera.videoextraction.livephoto.VivoLivePhotoMarker
import java.io.File
import java.io.FileOutputStream

private suspend fun appendVivoMarker(clip: File) {
    // Opened with append set, so the marker box lands after the clip's end.
    FileOutputStream(clip, true).use { output ->
        output.write(VivoLivePhotoMarker.box())
    }
}
