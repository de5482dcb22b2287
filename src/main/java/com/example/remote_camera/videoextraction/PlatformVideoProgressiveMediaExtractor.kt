package com.example.remote_camera.videoextraction

import android.media.MediaFormat

private const val TAG = "Media3ExtractionPlayer"

/**
 * Absent keys give null or the fallback, so the typed getters only run for keys that are present.
 */
internal fun MediaFormat.stringOrNull(key: String): String? =
    if (containsKey(key)) getString(key) else null

internal fun MediaFormat.intOrDefault(key: String, fallback: Int): Int =
    if (containsKey(key)) getInteger(key) else fallback

internal fun MediaFormat.longOrDefault(key: String, fallback: Long): Long =
    if (containsKey(key)) getLong(key) else fallback
