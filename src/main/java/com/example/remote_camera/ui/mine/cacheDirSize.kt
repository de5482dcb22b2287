package com.example.remote_camera.ui.mine

import android.content.Context
import com.example.remote_camera.util.Misc

/**
 * Get the size of the cache folder
 */
suspend fun cacheDirSize(context: Context): Long {
    // No dispatcher switch happens here; it runs on the caller's dispatcher.
    return Misc.getCacheDirSize(context)
}
