/*
 * Builds PhotoCleanerViewModel instances bound to one Application and one filter, so a
 * ViewModelProvider can create the view model with those constructor arguments.
 */
package com.example.remote_camera.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter

class PhotoCleanerViewModelFactory(
    private val application: Application,
    private val filter: PhotoCleanerFilter
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws IllegalArgumentException; the cast is unchecked, hence
        // the suppression.
        if (modelClass.isAssignableFrom(PhotoCleanerViewModel::class.java)) {
            return PhotoCleanerViewModel(application, filter) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
