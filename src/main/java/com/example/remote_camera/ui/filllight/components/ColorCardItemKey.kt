/*
 * Turns a key function of (index, item) into one of index alone by looking the item up in items
 * first.
 */
package com.example.remote_camera.ui.filllight.components

import com.example.remote_camera.viewmodel.FillLightViewModel

class ColorCardItemKey(
    private val key: (Int, FillLightViewModel.ColorItem) -> Any,
    private val items: List<FillLightViewModel.ColorItem>
) : (Int) -> Any {
    /**
     * An index out of range throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
