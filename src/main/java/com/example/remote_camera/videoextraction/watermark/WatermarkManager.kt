/*
 * Keeps a library of watermark images, drawn either from bundled assets or from user-added PNGs
 * stored in a folder under the app's files directory and listed in a JSON index there. Adding
 * encodes the bitmap, checks it against catalog policy, writes the PNG and then rewrites the
 * index. Deleting rewrites the index first and then removes the image file. Per-watermark scale,
 * placement, opacity and rotation go to StorageManager and are mirrored in an in-memory map, so a
 * value set here reads back at once. Methods that touch the index are synchronized on the object,
 * while the selected id is a volatile session value backed by storage.
 */
package com.example.remote_camera.videoextraction.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.example.remote_camera.R
import com.example.remote_camera.util.StorageManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

object WatermarkManager {

    private const val TAG = "WatermarkManager"
    private const val DIRECTORY_NAME = "CustomWatermarks"
    private const val INDEX_FILE_NAME = "watermarks.json"

    @Volatile
    private var selectedInSession: String? = null
    /**
     * Values written in this process win over StorageManager on every read, keyed by the same
     * storage key.
     */
    private val editedFloats = ConcurrentHashMap<String, Float>()

    /**
     * Lookup order is the in-memory edit, then the persisted value, with the fallback passed on to
     * StorageManager.
     */
    private fun storedFloat(key: String, fallback: Float): Float = editedFloats[key] ?: StorageManager.getFloat(key, fallback)

    private fun storeFloat(key: String, value: Float) {
        editedFloats[key] = value
        StorageManager.putFloat(key, value)
    }
    /**
     * The folder is created on demand at every call, so callers never need to prepare it.
     */
    private fun directory(context: Context): File = File(context.filesDir, DIRECTORY_NAME).apply { if (!exists()) mkdirs() }

    private fun indexFile(context: Context): File = File(directory(context), INDEX_FILE_NAME)

    fun catalog(context: Context): List<Watermark> = WatermarkCatalogPolicy.catalog(customWatermarks(context))

    /**
     * Any read or parse failure is logged and turned into an empty list, so display callers never
     * see an exception here.
     */
    @Synchronized
    fun customWatermarks(context: Context): List<Watermark> {
        return runCatching { readCustomWatermarks(context) }
            .onFailure { Log.w(TAG, "水印索引读取失败", it) }
            .getOrDefault(emptyList())
    }

    /**
     * Entries whose PNG is gone are dropped; an entry with a null fileName makes checkNotNull
     * throw, which fails the whole read.
     */
    private fun readCustomWatermarks(context: Context): List<Watermark> =
        WatermarkIndexStore(indexFile(context))
            .read()
            .filter { File(directory(context), checkNotNull(it.fileName)).isFile }

    private fun writeIndex(context: Context, watermarks: List<Watermark>) {
        WatermarkIndexStore(indexFile(context)).write(watermarks)
    }

    @Synchronized
    fun addCustom(context: Context, bitmap: Bitmap, name: String): Result<Watermark> {
        // Encoding to bytes up front gives the real byte count for the size check and fails before
        // any file exists; a false result from compress is reported as InvalidImage.
        val encoded = runCatching {
            ByteArrayOutputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "PNG encoding failed" }
                output.toByteArray()
            }
        }.getOrNull() ?: return Result.failure(WatermarkException(WatermarkCatalogPolicy.AddRejection.InvalidImage))
        // Unlike customWatermarks, a read failure is returned rather than treated as empty, so an
        // unreadable index is never overwritten with only the new entry.
        val existing = runCatching { readCustomWatermarks(context) }.getOrElse { return Result.failure(it) }
        // The policy sees the current custom count, pixel size and encoded PNG size; a non-null
        // rejection is wrapped so callers can inspect it.
        WatermarkCatalogPolicy.rejectionForAdding(
            existingCustomCount = existing.size,
            imageWidth = bitmap.width,
            imageHeight = bitmap.height,
            byteCount = encoded.size.toLong(),
        )?.let { return Result.failure(WatermarkException(it)) }

        // A random UUID serves as both id and file name, so two adds never share a file.
        val id = UUID.randomUUID().toString()
        val fileName = "$id.png"
        val filePath = File(directory(context), fileName)
        return runCatching {
            FileOutputStream(filePath).use {
                it.write(encoded)
                // Syncing forces the bytes to disk before the index is made to point at the file.
                it.fd.sync()
            }
            val watermark = Watermark(
                id = id,
                name = name.ifBlank { defaultCustomName(context) },
                type = Watermark.Type.CUSTOM,
                fileName = fileName,
                createdAtMs = System.currentTimeMillis(),
            )
            // The index is written only after the image exists, so a listed entry has its file.
            writeIndex(context, existing + watermark)
            watermark
        }.onFailure {
            // On any failure after the write began, the PNG is removed so no unlisted image
            // lingers.
            filePath.delete()
            Log.e(TAG, "水印保存失败", it)
        }
    }

    @Synchronized
    fun rename(context: Context, watermarkId: String, name: String): Result<Unit> =
        runCatching {
            val existing = readCustomWatermarks(context)
            require(existing.any { it.id == watermarkId }) { "Watermark no longer exists" }
            // A blank new name keeps the current name instead of clearing it.
            val updated = existing.map { if (it.id == watermarkId) it.copy(name = name.ifBlank { it.name }) else it }
            writeIndex(context, updated)
        }.onFailure { Log.e(TAG, "水印重命名失败", it) }

    @Synchronized
    fun delete(context: Context, watermark: Watermark): Boolean {
        if (!WatermarkCatalogPolicy.canDelete(watermark)) return false
        val result = runCatching {
            val existing = readCustomWatermarks(context)
            require(existing.any { it.id == watermark.id }) { "Watermark no longer exists" }
            // The index is rewritten before the file is touched; if the later file delete fails,
            // the entry is already gone and only a warning is logged.
            writeIndex(context, existing.filterNot { it.id == watermark.id })
        }
        result.onFailure { Log.e(TAG, "水印删除失败", it) }
        if (result.isFailure) return false

        watermark.fileName?.let { fileName ->
            val file = File(directory(context), fileName)
            if (file.exists() && !file.delete()) Log.w(TAG, "未能清理已删除的水印图片")
        }
        // Each candidate is fully decoded as a load test and the test bitmap recycled at once;
        // with no loadable candidate the selection falls to NONE_ID.
        if (selectedId() == watermark.id) {
            // Fall back to the first watermark whose image can still be loaded
            val replacement = catalog(context).firstOrNull { candidate ->
                if (candidate.isNone) false else loadBitmapForDisplay(context, candidate)?.also { it.recycle() } != null
            }
            select(replacement?.id ?: Watermark.NONE_ID)
        }
        return true
    }

    /**
     * The session value takes priority; a stored empty string counts as no selection.
     */
    private fun selectedId(): String? = selectedInSession ?: StorageManager.getString(WatermarkStorageKeys.SELECTED_ID).takeIf { it.isNotEmpty() }

    fun selected(context: Context): Watermark? = WatermarkCatalogPolicy.resolveSelection(catalog(context), selectedId())

    fun select(watermarkId: String) { selectedInSession = watermarkId; StorageManager.putString(WatermarkStorageKeys.SELECTED_ID, watermarkId) }

    /**
     * Export decodes with premultiplied set to false, keeping straight-alpha pixels, while display
     * uses premultiplied pixels.
     */
    fun loadBitmapForExport(context: Context, watermark: Watermark): Bitmap? = decode(context, watermark, premultiplied = false)

    /**
     * Two passes: one reads only bounds, one decodes subsampled; the stream is opened twice
     * because the first pass consumes it. For a 4000x3000 image and maxSide 256, inSampleSize
     * grows 1, 2, 4, 8 and stops since 4000/16 is 250, giving about 500x375, then scaled to
     * 256x192.
     */
    fun loadLibraryThumbnail(context: Context, watermark: Watermark, maxSide: Int): LibraryThumbnail? = runCatching {
        require(maxSide > 0)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openLibraryStream(watermark, context)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A null stream or an unreadable header leaves the bounds non-positive, so the result is
        // null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        val options = BitmapFactory.Options().apply {
            inSampleSize = 1
            while (max(bounds.outWidth, bounds.outHeight) / (inSampleSize * 2) >= maxSide) inSampleSize *= 2
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = openLibraryStream(watermark, context)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return@runCatching null
        val largestSide = max(decoded.width, decoded.height)
        val bitmap = if (largestSide <= maxSide) decoded else {
            // Long arithmetic avoids Int overflow, and max(1, ...) keeps very thin images at least
            // one pixel wide or tall.
            val width = max(1, (decoded.width.toLong() * maxSide / largestSide).toInt())
            val height = max(1, (decoded.height.toLong() * maxSide / largestSide).toInt())
            // createScaledBitmap may hand back the same instance, so the source is recycled only
            // when a new one was made.
            Bitmap.createScaledBitmap(decoded, width, height, true).also { if (it !== decoded) decoded.recycle() }
        }
        LibraryThumbnail(bitmap, bounds.outWidth, bounds.outHeight)
    }.onFailure {
        Log.w(TAG, "水印缩略图读取失败", it)
    }.getOrNull()

    private fun openLibraryStream(watermark: Watermark, context: Context): InputStream? = when {
        watermark.isNone -> null
        // A built-in id missing from BUILT_IN_ASSETS yields no stream.
        watermark.isBuiltIn -> Watermark.BUILT_IN_ASSETS[watermark.id]?.let { context.assets.open(it) }
        else -> watermark.fileName?.let { FileInputStream(File(directory(context), it)) }
    }

    fun loadBitmapForDisplay(context: Context, watermark: Watermark): Bitmap? = decode(context, watermark, premultiplied = true)

    /**
     * Decodes at full size in ARGB_8888; None gives null, and any exception is logged and also
     * gives null.
     */
    private fun decode(context: Context, watermark: Watermark, premultiplied: Boolean): Bitmap? {
        if (watermark.isNone) return null
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888; inPremultiplied = premultiplied }
        return runCatching {
            when (watermark.type) {
                Watermark.Type.BUILT_IN -> Watermark.BUILT_IN_ASSETS[watermark.id]?.let {
                    context.assets.open(it).use { input -> BitmapFactory.decodeStream(input, null, options) }
                }
                Watermark.Type.CUSTOM -> watermark.fileName?.let {
                    BitmapFactory.decodeFile(File(directory(context), it).absolutePath, options)
                }
            }
        }.onFailure { Log.w(TAG, "水印图片读取失败: ${watermark.id}", it) }.getOrNull()
    }

    /**
     * The defaults are the same ones resetScaleAndPosition writes back.
     */
    fun horizontalScale(watermarkId: String): Float = storedFloat(WatermarkStorageKeys.horizontalScale(watermarkId), WatermarkLayoutPolicy.DEFAULT_HORIZONTAL_SCALE)

    fun verticalScale(watermarkId: String): Float = storedFloat(WatermarkStorageKeys.verticalScale(watermarkId), WatermarkLayoutPolicy.DEFAULT_VERTICAL_SCALE)

    /**
     * Scales are clamped before storing, so the stored value is already in range.
     */
    fun setHorizontalScale(watermarkId: String, scale: Float) { storeFloat(WatermarkStorageKeys.horizontalScale(watermarkId), WatermarkLayoutPolicy.clampScale(scale)) }

    fun setVerticalScale(watermarkId: String, scale: Float) { storeFloat(WatermarkStorageKeys.verticalScale(watermarkId), WatermarkLayoutPolicy.clampScale(scale)) }

    /**
     * Reads go through WatermarkPlacement.of, the same builder setPlacement stores through.
     */
    fun placement(watermarkId: String): WatermarkPlacement = WatermarkPlacement.of(
        horizontalRatio = storedFloat(WatermarkStorageKeys.placementHorizontal(watermarkId), WatermarkPlacement.DEFAULT.horizontalRatio),
        verticalRatio = storedFloat(WatermarkStorageKeys.placementVertical(watermarkId), WatermarkPlacement.DEFAULT.verticalRatio),
    )

    fun setPlacement(watermarkId: String, placement: WatermarkPlacement) {
        // The incoming placement is rebuilt through WatermarkPlacement.of before its ratios are
        // stored.
        val normalized = WatermarkPlacement.of(placement.horizontalRatio, placement.verticalRatio)
        storeFloat(WatermarkStorageKeys.placementHorizontal(watermarkId), normalized.horizontalRatio)
        storeFloat(WatermarkStorageKeys.placementVertical(watermarkId), normalized.verticalRatio)
    }

    /**
     * Opacity defaults to 1.0 and rotation to 0.0, and both pass through the appearance policy on
     * read as well as on write.
     */
    fun opacity(watermarkId: String): Float = WatermarkAppearancePolicy.opacity(storedFloat(WatermarkStorageKeys.opacity(watermarkId), 1.0f))

    fun rotation(watermarkId: String): Float = WatermarkAppearancePolicy.rotation(storedFloat(WatermarkStorageKeys.rotation(watermarkId), 0.0f))

    fun setOpacity(watermarkId: String, value: Float) { storeFloat(WatermarkStorageKeys.opacity(watermarkId), WatermarkAppearancePolicy.opacity(value)) }

    fun setRotation(watermarkId: String, degrees: Float) { storeFloat(WatermarkStorageKeys.rotation(watermarkId), WatermarkAppearancePolicy.rotation(degrees)) }
    /**
     * Defaults go through the regular setters and so through clamping and the in-memory map;
     * opacity and rotation are left as they are.
     */
    fun resetScaleAndPosition(watermarkId: String) {
        setHorizontalScale(watermarkId, WatermarkLayoutPolicy.DEFAULT_HORIZONTAL_SCALE)
        setVerticalScale(watermarkId, WatermarkLayoutPolicy.DEFAULT_VERTICAL_SCALE)
        setPlacement(watermarkId, WatermarkPlacement.DEFAULT)
    }

    private fun defaultCustomName(context: Context): String = context.getString(R.string.custom_watermark)

    /**
     * width and height are the source image's original size, not the size of the returned bitmap.
     */
    data class LibraryThumbnail(val bitmap: Bitmap, val width: Int, val height: Int)

    /**
     * The exception message is the rejection's toString.
     */
    class WatermarkException(val rejection: WatermarkCatalogPolicy.AddRejection) : Exception(rejection.toString())
}
