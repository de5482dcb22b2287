/*
 * Gives every list index the same content type, null, after checking that the index exists in
 * items.
 */
package com.example.remote_camera.ui.filllight.components

import com.example.remote_camera.viewmodel.FillLightViewModel

class ColorCardItemContentType(
    private val items: List<FillLightViewModel.ColorItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is discarded; an index out of range throws here before null is returned.
        items[index]
        return null
    }
}
