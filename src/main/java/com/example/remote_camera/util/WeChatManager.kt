/*
 * Wraps the WeChat open SDK for app registration, install detection and sending a login
 * authorization request. init must run first: it stores the application context and the IWXAPI
 * instance in this object's shared fields, and until then isWeChatInstalled, isWeChatSupported and
 * login all return false. isWeChatInstalled asks the SDK and falls back to a PackageManager
 * lookup; login runs that check, then the SDK-only isWeChatSupported, and only then sends a
 * SendAuth request.
 */
package com.example.remote_camera.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信SDK管理器
 * 只负责微信SDK初始化和授权登录功能
 */
object WeChatManager {
    private const val TAG = "WeChatManager"
    
    // TODO: 替换为微信开放平台申请的AppID
    private const val WX_APP_ID = "YOUR_WX_APP_ID"
    private const val WX_PACKAGE_NAME = "com.tencent.mm" // 微信包名
    
    private var wxApi: IWXAPI? = null
    private var context: Context? = null
    
    /**
     * 初始化微信SDK
     */
    fun init(ctx: Context): Boolean {
        // The application context is kept, not the caller's, so the stored reference does not tie
        // this object to an activity.
        context = ctx.applicationContext
        // 创建IWXAPI实例
        wxApi = WXAPIFactory.createWXAPI(ctx, WX_APP_ID, true)
        // 注册到微信
        val registered = wxApi?.registerApp(WX_APP_ID) ?: false
        Log.d(TAG, "WeChat SDK initialized: $registered")
        
        // 调试信息：检查微信是否安装
        val wechatInstalledByPackageManager = isWeChatInstalledByPackageManager(ctx)
        // Both install checks here are logged only; the return value reflects registration alone.
        val wechatInstalledBySdk = wxApi?.isWXAppInstalled ?: false
        Log.d(TAG, "WeChat installed (PackageManager): $wechatInstalledByPackageManager")
        Log.d(TAG, "WeChat installed (SDK): $wechatInstalledBySdk")
        
        return registered
    }

    private fun isWeChatInstalledByPackageManager(ctx: Context): Boolean {
        return try {
            // Only whether getPackageInfo throws matters; the flag differs by API level and the
            // returned PackageInfo is discarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ctx.packageManager.getPackageInfo(WX_PACKAGE_NAME, PackageManager.MATCH_DEFAULT_ONLY)
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(WX_PACKAGE_NAME, PackageManager.GET_ACTIVITIES)
            }
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error checking WeChat installation", e)
            false
        }
    }
    
    /**
     * 检查微信是否安装
     */
    fun isWeChatInstalled(): Boolean {
        val ctx = context ?: run {
            Log.w(TAG, "Context is null, cannot check WeChat installation")
            return false
        }
        
        // 优先使用SDK的方法检查
        val installedBySdk = wxApi?.isWXAppInstalled == true
        if (installedBySdk) {
            Log.d(TAG, "WeChat installed (SDK check)")
            return true
        }
        
        // 如果SDK检查失败，尝试使用PackageManager检查（作为备选方案）
        val installedByPackageManager = isWeChatInstalledByPackageManager(ctx)
        if (installedByPackageManager) {
            Log.d(TAG, "WeChat installed (PackageManager check), but SDK returned false")
            // 如果PackageManager能检测到但SDK不行，可能是SDK初始化问题，尝试重新初始化
            if (wxApi == null) {
                Log.w(TAG, "WXAPI is null, reinitializing...")
                // Re-running init repeats registration with the stored application context; its
                // result is ignored.
                init(ctx)
            }
            // Returns true here even though the SDK check just said false.
            return installedByPackageManager
        }
        
        Log.d(TAG, "WeChat not installed (both checks)")
        return false
    }
    
    /**
     * 检查微信是否支持API
     * 通过检查SDK是否已初始化且微信已安装来判断
     */
    fun isWeChatSupported(): Boolean {
        val api = wxApi ?: return false
        return api.isWXAppInstalled
    }
    
    /**
     * 微信授权登录
     * 打开微信并引导用户完成授权
     */
    fun login(): Boolean {
        val api = wxApi ?: return false
        
        // 检查微信是否安装（使用isWeChatInstalled方法，提供备选检查）
        if (!isWeChatInstalled()) {
            Log.e(TAG, "WeChat is not installed")
            return false
        }
        
        // 检查API是否支持
        if (!isWeChatSupported()) {
            // This second check has no PackageManager fallback, so login fails whenever the SDK
            // reports WeChat missing, even if the package lookup found it.
            Log.e(TAG, "WeChat SDK is not supported")
            return false
        }
        
        // 发送授权请求，请求用户基本信息权限
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo" // 授权用户信息
        req.state = "wechat_sdk_demo_test" // 用户自定义状态，用于验证
        
        // 通过SDK发送请求到微信客户端
        val sent = api.sendReq(req)
        // True means only that the request was handed to the WeChat client, not that the user
        // authorized.
        Log.d(TAG, "Send WeChat login request: $sent")
        return sent
    }
    
    /**
     * 获取WXAPI实例
     */
    fun getWXAPI(): IWXAPI? = wxApi
}
