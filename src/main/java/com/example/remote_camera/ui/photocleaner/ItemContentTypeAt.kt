/*
 * Maps a list index to the content type computed for the item there.
 */
package com.example.remote_camera.ui.photocleaner

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
