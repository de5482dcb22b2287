/*
 * Supplies a lazy list content type per index, returning null for every item so all items share
 * one type.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.feature.photocleaner.model.PhotoItem

internal class PhotoItemContentType(
    private val items: List<PhotoItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
