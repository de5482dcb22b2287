/*
 * Cleans the temporary cache directory on the IO dispatcher, then shows a success or failure toast
 * through the view model based on the returned flag.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import com.example.remote_camera.R
import com.example.remote_camera.util.Misc
import com.example.remote_camera.viewmodel.MineViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clear the temporary cache directory and show a toast with the result
 */
suspend fun clearCacheWithToast(viewModel: MineViewModel, context: Context) {
    // File deletion runs off the caller's dispatcher, and the toast follows only after withContext
    // resumes in the caller's context.
    val success = withContext(Dispatchers.IO) {
        Misc.cleanTempCacheDir(context)
    }
    if (success) {
        viewModel.showToast(context.getString(R.string.cache_cleared))
    } else {
        viewModel.showToast(context.getString(R.string.cache_clear_failed))
    }
}
