package com.example.remote_camera.ui.mine

import kotlinx.coroutines.delay

/**
 * Refresh cache size after a delay
 */
suspend fun refreshCacheSizeAfterDelay(refreshCacheSize: () -> Unit) {
    // Waits 500 ms before refreshing. Cancelling during the wait skips the refresh.
    delay(500)
    refreshCacheSize()
}
