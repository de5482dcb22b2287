/*
 * Version helpers: a two-way language code from the default locale, numeric comparison of dotted
 * version strings, and lookup of this app's versionName. compareVersions splits both strings with
 * parseVersion, pads the shorter with zeros and compares segment by segment.
 */
package com.example.remote_camera.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.util.Locale

/**
 * 版本检查工具
 * 用于比较版本号和检查应用更新
 */
object VersionChecker {
    private const val TAG = "VersionChecker"
    
    /**
     * 获取系统语言代码
     * @return 语言代码，"zh"或"en"
     */
    fun getSystemLanguage(): String {
        val locale = Locale.getDefault()
        // Every language whose code does not start with zh falls back to en.
        return if (locale.language.startsWith("zh")) {
            "zh"
        } else {
            "en"
        }
    }
    
    /**
     * 比较两个版本号
     * @param v1 版本号1
     * @param v2 版本号2
     * @return 如果v1 > v2返回1，如果v1 < v2返回-1，如果相等返回0
     */
    fun compareVersions(v1: String, v2: String): Int {
        return try {
            val parts1 = parseVersion(v1)
            val parts2 = parseVersion(v2)
            
            // 补0对齐长度
            val maxLength = maxOf(parts1.size, parts2.size)
            val v1Padded = parts1 + List(maxLength - parts1.size) { 0 }
            val v2Padded = parts2 + List(maxLength - parts2.size) { 0 }
            
            for (i in v1Padded.indices) {
                when {
                    // Segments compare as integers, so "1.10" is newer than "1.9".
                    v1Padded[i] > v2Padded[i] -> return 1
                    v1Padded[i] < v2Padded[i] -> return -1
                }
            }
            
            0
        } catch (e: Exception) {
            Log.w(TAG, "Invalid version format: $v1 or $v2", e)
            // Any exception is reported as equal versions, never as newer or older.
            0
        }
    }
    
    /**
     * 解析版本号为列表
     * 例如: "1.0.3" -> [1, 0, 3]
     */
    private fun parseVersion(version: String): List<Int> {
        // Non-numeric segments count as 0 in their own place, so "1.0-beta.3" becomes [1, 0, 3]. An
        // empty string becomes [0].
        return version.split('.')
            .map { it.toIntOrNull() ?: 0 }
    }
    
    /**
     * 获取当前应用版本号（versionName）
     */
    fun getCurrentVersion(context: Context): String? {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // The result is null when the package lookup fails or when versionName itself is null.
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Package not found", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get version", e)
            null
        }
    }
}
