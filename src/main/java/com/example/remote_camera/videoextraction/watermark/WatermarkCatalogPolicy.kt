/*
 * Sets the limits for adding custom watermarks and builds the catalog: none, white and black
 * first, then custom entries oldest first; resolveSelection maps a stored id back into it.
 */
package com.example.remote_camera.videoextraction.watermark

object WatermarkCatalogPolicy {
    const val MAX_CUSTOM_COUNT = 20

    const val MAX_FILE_BYTES: Long = 10L * 1024 * 1024

    sealed interface AddRejection {
        data object TooMany : AddRejection
        data object TooLarge : AddRejection
        data object InvalidImage : AddRejection
    }

    fun rejectionForAdding(
        existingCustomCount: Int,
        imageWidth: Int,
        imageHeight: Int,
        byteCount: Long,
    ): AddRejection? = when {
        // Checks run in this order, so a zero-size image reads as invalid even when the custom
        // limit is reached.
        imageWidth <= 0 || imageHeight <= 0 -> AddRejection.InvalidImage
        existingCustomCount >= MAX_CUSTOM_COUNT -> AddRejection.TooMany
        // Exactly 10 MiB (10,485,760 bytes) is accepted; one byte more is TooLarge.
        byteCount > MAX_FILE_BYTES -> AddRejection.TooLarge
        else -> null
    }

    fun canDelete(watermark: Watermark): Boolean = watermark.type == Watermark.Type.CUSTOM

    fun catalog(custom: List<Watermark>): List<Watermark> = buildList {
        add(noWatermark())
        add(builtInWhite())
        add(builtInBlack())
        addAll(custom.sortedBy { it.createdAtMs })
    }

    fun noWatermark(): Watermark = Watermark(Watermark.NONE_ID, "", Watermark.Type.BUILT_IN)

    fun builtInWhite(): Watermark =
        Watermark(Watermark.WHITE_ID, "", Watermark.Type.BUILT_IN)

    fun builtInBlack(): Watermark =
        Watermark(Watermark.BLACK_ID, "", Watermark.Type.BUILT_IN)

    /**
     * A null or unknown id falls back to the first entry, which catalog() makes the none entry; an
     * empty list throws.
     */
    fun resolveSelection(catalog: List<Watermark>, storedId: String?): Watermark =
        catalog.firstOrNull { it.id == storedId } ?: catalog.first()
}
