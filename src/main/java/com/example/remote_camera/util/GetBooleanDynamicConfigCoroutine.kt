/*
 * Turns a config value fetched with getDynamicConfig into a boolean on the IO dispatcher. A failed
 * fetch, null data, an unrecognised value or an exception each gives false.
 */
package com.example.remote_camera.util

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun APIService.getBooleanDynamicConfigCoroutine(key: String): Boolean = withContext(
    Dispatchers.IO) {
    try {
        val result = getDynamicConfig(key)
        if (result.success && result.data != null) {
            val value = result.data.value
            // 尝试解析为布尔值
            when {
                value.equals("true", ignoreCase = true) || value.equals("1", ignoreCase = true) || value.equals("yes", ignoreCase = true) -> true
                value.equals("false", ignoreCase = true) || value.equals("0", ignoreCase = true) || value.equals("no", ignoreCase = true) -> false
                else -> {
                    // 尝试解析为数字，0 表示 false，非 0 表示 true
                    val numValue = value.toDoubleOrNull()
                    // Any other numeric text is true unless it equals zero: "2.5" gives true and
                    // "0.00" gives false.
                    if (numValue != null) {
                        numValue != 0.0
                    } else {
                        Log.w(
                            "APIService",
                            "redirectToIOSAllowed: Unknown value format: $value, defaulting to false"
                            )
                        // Non-numeric text such as "on" falls through to false, with a warning
                        // logged.
                        false
                    }
                }
            }
        } else {
            // 如果获取失败，默认返回 false
            Log.w(
                "APIService",
                "redirectToIOSAllowed: Failed to get config, defaulting to false. Error: ${result.message}"
                )
            false
        }
    } catch (e: Exception) {
        Log.e("APIService", "redirectToIOSAllowed failed", e)
        // 异常时默认返回 false
        false
    }
}
