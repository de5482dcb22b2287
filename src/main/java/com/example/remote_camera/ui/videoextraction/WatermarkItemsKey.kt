/*
 * Turns a per-item key function into an index lookup over the given list; an index outside the
 * list throws.
 */
package com.example.remote_camera.ui.videoextraction

class WatermarkItemsKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
