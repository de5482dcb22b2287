/*
 * Compares the device clock with a time fetched through APIService and, when they differ by more
 * than 48 hours, shows a dialog whose only button closes the app. checkSystemTime fetches on the
 * IO dispatcher inside the caller's lifecycle scope and switches to Main for the dialog; fetch
 * failures and exceptions are only logged. The shared activeDialog field lets a repeated check
 * replace the open dialog instead of stacking another.
 */
package com.example.remote_camera.util

import android.app.Activity
import android.app.AlertDialog
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import com.example.remote_camera.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 系统时间检查工具
 * 检查系统时间是否与网络时间同步，如果差异超过48小时则显示异常对话框并退出应用
 */
object SystemTimeChecker {
    private const val TAG = "SystemTimeChecker"
    /**
     * Compared against the absolute difference in minutes; a clock 3 days off gives 4320, which
     * exceeds 2880.
     */
    private const val MAX_TIME_DIFF_MINUTES = 48 * 60.0 // 48小时 = 2880分钟
    
    // 防止多次弹出时间异常对话框
    private var activeDialog: AlertDialog? = null
    
    /**
     * 检查系统时间是否正常
     * 如果系统时间与网络时间差异超过48小时，显示异常对话框并退出应用
     * 
     * @param activity 当前Activity，用于显示对话框和退出应用
     * @param scope 协程作用域
     */
    fun checkSystemTime(activity: Activity, scope: LifecycleCoroutineScope) {
        scope.launch {
            try {
                val systemTime = System.currentTimeMillis()
                val systemTimeZone = TimeZone.getDefault().id
                Log.d(TAG, "系统时区: ${systemTimeZone}")
                
                // 获取网络时间
                val worldTime = withContext(Dispatchers.IO) {
                    APIService.getWorldTime(systemTimeZone)
                }
                
                if (worldTime == null) {
                    Log.w(TAG, "获取网络时间失败")
                    // Without a network time the check ends silently, so an offline device is
                    // never blocked.
                    return@launch
                }
                
                // 计算时间差（分钟）
                val timeDiff = (worldTime.localTime - systemTime) / 1000.0 / 60.0
                val timeDiffAbs = Math.abs(timeDiff)
                
                // 如果时间差超过48小时，显示时间异常对话框
                if (timeDiffAbs > MAX_TIME_DIFF_MINUTES) {
                    // One formatter, with the default locale and time zone, renders both instants
                    // so the dialog shows them in the same zone.
                    val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", 
                        Locale.getDefault())
                    val local = dateFormatter.format(Date(systemTime))
                    val network = dateFormatter.format(Date(worldTime.localTime))
                    
                    withContext(Dispatchers.Main) {
                        showSystemTimeExceptionAlert(activity, local, network)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "检查系统时间失败", e)
            }
        }
    }
    
    /**
     * 显示系统时间异常对话框
     * 
     * @param activity 当前Activity
     * @param systemTime 系统当前时间
     * @param networkTime 网络时间
     */
    private fun showSystemTimeExceptionAlert(
        activity: Activity,
        systemTime: String,
        networkTime: String
    ) {
        // 关闭已存在的对话框
        activeDialog?.dismiss()
        
        // 构建对话框消息
        val message = activity.getString(R.string.system_time_exception_message, systemTime, networkTime)
        
        // 创建对话框
        activeDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.system_time_exception_title)
            .setMessage(message)
            .setPositiveButton(R.string.confirm) { _, _ ->
                activity.finishAffinity()
            }
            .setCancelable(false)
            .create()
        
        // Not cancelable, so back and outside taps leave it open; the button's finishAffinity
        // finishes this activity and those below it in the task sharing its affinity.
        activeDialog?.show()
        Log.d(TAG, "显示系统时间异常对话框. systemTime: $systemTime, networkTime: $networkTime")
    }
    
    /**
     * 关闭已存在的时间异常对话框
     */
    fun dismissAlert() {
        activeDialog?.dismiss()
        // Clearing matters because hasActiveAlert reads this field; closing via the button leaves
        // it set.
        activeDialog = null
    }
    
    /**
     * 是否有已存在的对话框
     */
    val hasActiveAlert: Boolean
        get() = activeDialog != null
}
