/*
 * Maps a list index to the key computed for the item there.
 */
package com.example.remote_camera.ui.photocleaner

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
