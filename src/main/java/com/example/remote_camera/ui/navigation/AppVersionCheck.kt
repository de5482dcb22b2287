/*
 * Runs a single check that compares the installed version with the latest version returned by the
 * API. Only when the remote version is newer does it publish the result into two Compose states
 * owned by the caller.
 */
package com.example.remote_camera.ui.navigation

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.VersionChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 检查应用版本：读取不到当前版本或接口未返回结果时直接返回。
 * 最新版本号大于当前版本时，在主线程写入版本信息并显示更新对话框；异常仅记录日志。
 */
internal suspend fun checkAppVersion(
    context: Context,
    latestVersionInfo: MutableState<APIService.LatestVersionResult?>,
    showUpdateDialog: MutableState<Boolean>
) {
    try {
        val currentVersion = VersionChecker.getCurrentVersion(context) ?: return
        val currentLanguage = VersionChecker.getSystemLanguage()
        val result = APIService.getLatestVersion(currentVersion, currentLanguage) ?: return
        if (VersionChecker.compareVersions(result.latestVersion, currentVersion) > 0) {
            // Both writes happen on the main dispatcher, with the info set before the flag, so the
            // dialog flag never turns true while the version info is still null.
            withContext(Dispatchers.Main) {
                latestVersionInfo.value = result
                showUpdateDialog.value = true
            }
        }
    } catch (e: Exception) {
        Log.e("MainScreen", "Version check failed", e)
    }
}
