/*
 * Click handler that sets the view model's current index to the index captured when it was
 * constructed.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.viewmodel.PhotoCleanerViewModel

/** Selects the tapped thumbnail's photo. */
internal class SetCurrentIndexHandler(
    private val viewModel: PhotoCleanerViewModel,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        viewModel.setCurrentIndex(index)
    }
}
