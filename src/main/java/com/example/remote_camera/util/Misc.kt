package com.example.remote_camera.util

import android.content.Context

object Misc {

    /**
     * Total size in bytes of the files under the app's cache directory.
     */
    fun getCacheDirSize(context: Context): Long =
        context.cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /**
     * Deletes everything under the cache directory, where the app keeps its temporary files.
     * True when every entry was deleted.
     */
    fun cleanTempCacheDir(context: Context): Boolean =
        context.cacheDir.listFiles()?.map { it.deleteRecursively() }?.all { it } ?: true
}
