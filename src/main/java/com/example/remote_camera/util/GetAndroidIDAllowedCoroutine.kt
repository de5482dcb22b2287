package com.example.remote_camera.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns APIService.getBooleanDynamicConfig for the key "get_android_id", run on the IO
 * dispatcher.
 */
suspend fun APIService.getAndroidIDAllowedCoroutine(): Boolean = withContext(Dispatchers.IO) {
    APIService.getBooleanDynamicConfig("get_android_id")
}
