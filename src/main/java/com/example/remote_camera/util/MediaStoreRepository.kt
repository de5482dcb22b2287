/*
 * Reads image rows from MediaStore into PhotoItem lists and deletes images, both on the IO
 * dispatcher. Both read methods go through queryImages, which asks only for id, date added and
 * size, sorted by DATE_ADDED descending. deleteImages tries a direct delete for each uri, then
 * either throws or returns the platform's request to confirm the ones it refused, for the caller
 * to launch.
 */
package com.example.remote_camera.util

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The gallery's images from MediaStore, newest first, with dateAdded in milliseconds.
 */
class MediaStoreRepository(private val application: Application) {

    suspend fun getAllImageMetadata(): List<PhotoItem> = queryImages(null, null)

    suspend fun getImages(filter: PhotoCleanerFilter): List<PhotoItem> {
        // MediaStore keeps DATE_ADDED in seconds; the filter's range is [start, end) in milliseconds.
        val range = filter.getDateRange() ?: return queryImages(null, null)
        // Milliseconds are truncated to seconds: a range of 90_500 to 180_000 ms queries seconds
        // 90 to 179, so an image added at 90 s (90_000 ms) also matches.
        return queryImages(
            "${MediaStore.Images.Media.DATE_ADDED} >= ? AND ${MediaStore.Images.Media.DATE_ADDED} < ?",
            arrayOf((range.first / 1000).toString(), (range.second / 1000).toString())
        )
    }

    private suspend fun queryImages(selection: String?, args: Array<String>?): List<PhotoItem> =
        withContext(Dispatchers.IO) {
            val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.SIZE
            )
            val photos = mutableListOf<PhotoItem>()
            // A null cursor yields an empty list.
            application.contentResolver.query(
                collection, projection, selection, args, "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    // Each uri is built from the images collection and the row id; dateAdded is
                    // converted from seconds to milliseconds.
                    photos += PhotoItem(
                        id = id,
                        uri = ContentUris.withAppendedId(collection, id),
                        dateAdded = cursor.getLong(dateColumn) * 1000,
                        size = cursor.getLong(sizeColumn)
                    )
                }
            }
            photos
        }

    /**
     * Deletes what the platform lets this app delete directly (its own images). For the rest it
     * returns the platform's request for the user's confirmation; null when nothing is left.
     */
    suspend fun deleteImages(uris: List<Uri>): IntentSender? = withContext(Dispatchers.IO) {
        var refusal: SecurityException? = null
        // Keeps the uris whose delete threw SecurityException and remembers only the first
        // exception.
        val refused = uris.filter { uri ->
            try {
                // A delete that removes no row still counts as done.
                application.contentResolver.delete(uri, null, null)
                false
            } catch (e: SecurityException) {
                refusal = refusal ?: e
                true
            }
        }
        when {
            refused.isEmpty() -> null
            // On R and later, a single request covers every refused uri.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                MediaStore.createDeleteRequest(application.contentResolver, refused).intentSender
            // On Q only the first refusal's action is returned, which covers the uri that refusal
            // was thrown for.
            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && refusal is RecoverableSecurityException ->
                (refusal as RecoverableSecurityException).userAction.actionIntent.intentSender
            else -> throw refusal!!
        }
    }
}
