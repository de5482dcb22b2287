/*
 * Adapts a key function that takes index and item into the index-only key lambda a lazy list
 * expects.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.feature.photocleaner.model.PhotoItem

internal class PhotoItemKey(
    private val key: (Int, PhotoItem) -> Any,
    private val items: List<PhotoItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
