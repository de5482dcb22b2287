package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState
import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.watermark.WatermarkCatalogPolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importWatermark(
    context: android.content.Context,
    uri: android.net.Uri,
    importing: MutableState<Boolean>,
    onCatalogChanged: () -> Unit,
    error: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // Format is checked by header inspection, not by trusting the
            // filename. Reject non-PNG before decoding the full bitmap.
            val header = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                // With inJustDecodeBounds set, this pass allocates no pixels and only fills
                // outMimeType and the bounds.
                android.graphics.BitmapFactory.decodeStream(it, null, header)
            }
            // If the stream cannot be opened or read, outMimeType stays null and the file is
            // rejected as non-PNG.
            if (header.outMimeType != "image/png") throw UnsupportedWatermarkFormat()
            // Decode pixels for the catalog; the bitmap is recycled once the
            // custom watermark has been stored.
            val bitmap = context.contentResolver.openInputStream(uri)?.use {
                android.graphics.BitmapFactory.decodeStream(it)
            } ?: throw WatermarkManager.WatermarkException(WatermarkCatalogPolicy.AddRejection.InvalidImage)
            try {
                WatermarkManager.addCustom(context, bitmap, context.getString(R.string.custom_watermark)).getOrThrow()
            } finally {
                // Runs in finally so the bitmap is released even when addCustom fails.
                bitmap.recycle()
            }
        }
    }
    // Cleared on both success and failure, before the outcome is reported.
    importing.value = false
    result.onSuccess { added ->
        WatermarkManager.select(added.id)
        onCatalogChanged()
    }.onFailure {
        error.value = when (it) {
            is UnsupportedWatermarkFormat -> context.getString(R.string.watermark_png_required)
            else -> watermarkImportError(context, it)
        }
    }
}

/**
 * The manager's add rejections map to their own messages; any other failure (I/O, index) is a
 * failed save.
 */
internal fun watermarkImportError(context: android.content.Context, error: Throwable): String =
    context.getString(
        when ((error as? WatermarkManager.WatermarkException)?.rejection) {
            WatermarkCatalogPolicy.AddRejection.TooMany -> R.string.watermark_too_many
            WatermarkCatalogPolicy.AddRejection.TooLarge -> R.string.watermark_too_large
            WatermarkCatalogPolicy.AddRejection.InvalidImage -> R.string.watermark_invalid_image
            null -> R.string.watermark_save_failed
        },
    )
