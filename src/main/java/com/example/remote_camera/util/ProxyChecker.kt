/*
 * Detects whether the device routes traffic through a proxy or VPN and, if it does, shows a dialog
 * the user cannot cancel whose only button closes the app. checkProxy runs isUsingProxy on the IO
 * dispatcher and then switches to Main to build the dialog. isUsingProxy tries the JVM proxy
 * properties, then the active network's VPN transport, then the network interface names, and stops
 * at the first match. The one dialog reference is shared state on this object: each new alert
 * dismisses the previous one, dismissAlert clears it, and hasActiveAlert reports on it.
 */
package com.example.remote_camera.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import com.example.remote_camera.R
import java.net.NetworkInterface
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 代理检测工具类
 * 用于检测设备是否正在使用 VPN 代理服务
 */
object ProxyChecker {
    private const val TAG = "ProxyChecker"
    /**
     * Stays non-null after a dialog is shown until dismissAlert runs, even if the dialog closed
     * some other way, so hasActiveAlert reflects this field rather than what is on screen.
     */
    private var activeDialog: AlertDialog? = null
    
    /**
     * 是否有活动的弹窗
     */
    val hasActiveAlert: Boolean
        get() = activeDialog != null
    
    /**
     * 检查设备是否正在使用代理
     * @param context 上下文
     * @return 如果检测到代理返回 true，否则返回 false
     */
    fun isUsingProxy(context: Context): Boolean {
        try {
            // 方法1: 检查系统代理设置
            val host = System.getProperty("http.proxyHost")
            val port = System.getProperty("http.proxyPort")
            // Either property alone is enough: a port with no host, such as host=null and
            // port=8080, still returns true.
            if (!host.isNullOrBlank() || !port.isNullOrBlank()) {
                Log.d(TAG, "检测到系统代理设置: host=$host, port=$port")
                return true
            }
            
            // 方法2: 检查 VPN 连接
            if (isVpnActive(context)) {
                Log.d(TAG, "检测到 VPN 连接")
                return true
            }
            
            // 方法3: 检查 TUN 接口
            if (hasTunInterface()) {
                Log.d(TAG, "检测到 TUN 接口（可能为 VPN）")
                return true
            }
            
        } catch (e: Exception) {
            // Any exception ends the remaining checks, so an error counts as no proxy and the
            // method returns false.
            Log.e(TAG, "检查代理时发生错误", e)
        }
        return false
    }
    
    /**
     * 检查是否有活跃的 VPN 连接
     */
    private fun isVpnActive(context: Context): Boolean {
        try {
            // as? gives null instead of throwing when the service is missing or of another type; a
            // null service, network or capabilities value falls through to false.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                val activeNetwork = connectivityManager.activeNetwork
                if (activeNetwork != null) {
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    if (networkCapabilities != null) {
                        // 检查当前网络是否使用 VPN 传输
                        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查 VPN 状态失败", e)
        }
        return false
    }
    
    /**
     * 检查是否存在 TUN 接口
     * 某些 VPN 应用会使用 TUN 接口
     */
    private fun hasTunInterface(): Boolean {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                // Lowercasing lets "TUN0" match the "tun" prefix; contains("vpn") matches anywhere
                // in the name, so "myvpn1" also counts.
                val name = networkInterface.name.lowercase(Locale.getDefault())
                // 检查常见的 VPN 接口名称
                if (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("pptp") || name.startsWith("l2tp") || name.contains("vpn")) {
                    Log.d(TAG, "发现 VPN 相关网络接口: $name")
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查网络接口失败", e)
        }
        return false
    }
    
    /**
     * 检查代理并根据结果显示相应的提示
     * @param activity 当前 Activity
     * @param scope 协程作用域
     */
    fun checkProxy(activity: Activity, scope: LifecycleCoroutineScope) {
        scope.launch {
            try {
                // Only the detection work runs on IO; building and showing the dialog must return
                // to the main thread.
                val isProxy = withContext(Dispatchers.IO) {
                    isUsingProxy(activity)
                }
                if (isProxy) {
                    // 检测到代理，显示拦截弹窗
                    withContext(Dispatchers.Main) {
                        showProxyDetectedAlert(activity)
                    }
                }
                // 未检测到代理，不显示任何内容
            } catch (e: Exception) {
                Log.e(TAG, "检查代理失败", e)
            }
        }
    }
    
    /**
     * 显示代理检测成功的提示对话框
     */
    private fun showProxyDetectedAlert(activity: Activity) {
        // 关闭之前的弹窗
        activeDialog?.dismiss()
        
        // The earlier dialog is dismissed first, so repeated detections leave at most one on
        // screen; because it is not cancelable, the user can leave it only through confirm, which
        // finishes this activity and those below it with the same affinity.
        activeDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.proxy_detected_title)
            .setMessage(R.string.proxy_detected_message)
            .setPositiveButton(R.string.confirm) { _, _ ->
                // 用户确认，关闭应用
                activity.finishAffinity()
            }
            .setCancelable(false)
            .create()
        activeDialog?.show()
        Log.d(TAG, "显示代理检测对话框")
    }
    
    /**
     * 关闭当前活动弹窗
     */
    fun dismissAlert() {
        // Setting the field to null here is what makes hasActiveAlert false again; when no dialog
        // exists, the call changes nothing.
        activeDialog?.dismiss()
        activeDialog = null
    }
}
