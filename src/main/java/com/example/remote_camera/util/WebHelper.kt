/*
 * Picks legal-page URLs by device language and opens pages or a store listing through ACTION_VIEW
 * intents. Launch failures are caught and either printed or logged, and the caller is never told
 * whether a page opened.
 */
package com.example.remote_camera.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.util.Locale

/**
 * 网页与应用商店跳转辅助类
 */
object WebHelper {

    private const val TAG = "WebHelper"

    /**
     * 获取用户条款URL（根据系统语言）
     */
    fun getUserTermsUrl(): String {
        val locale = Locale.getDefault()
        // Any Chinese locale, such as zh_CN or zh_TW, gets the Chinese page; every other language
        // gets the English page.
        return if (locale.language.startsWith("zh")) {
            "https://app-site.example/user-terms-zh.html"
        } else {
            "https://app-site.example/user-terms-en.html"
        }
    }

    /**
     * 获取隐私协议URL（根据系统语言）
     */
    fun getPrivacyPolicyUrl(): String {
        val locale = Locale.getDefault()
        return if (locale.language.startsWith("zh")) {
            "https://app-site.example/privacy-zh.html"
        } else {
            "https://app-site.example/privacy-en.html"
        }
    }

    /**
     * 打开网页
     */
    fun openWebPage(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK lets this start an activity from a non-Activity context, such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // If no app can handle the URL, the exception is only printed and the call silently
            // does nothing.
            e.printStackTrace()
        }
    }

    /**
     * 在应用商店给出评价
     * @param context 上下文
     * @param packageName 应用包名，默认使用当前包名
     */
    fun openAppStoreForRating(context: Context, packageName: String = "com.example.remote_camera") {
        try {
            // With no app handling the market scheme, startActivity throws, and the catch below
            // retries with a web URL.
            val uri = Uri.parse("market://details?id=${packageName}&th_name=need_comment")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // 如果没有安装应用商店，尝试打开 Google Play
            try {
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=${packageName}")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If the browser fallback also fails, the error is only logged.
                context.startActivity(intent)
            } catch (e2: Exception) {
                android.util.Log.e(TAG, "无法打开应用商店", e2)
            }
        }
    }

    /**
     * 打开官方网站
     */
    fun openOfficialWebsite(context: Context) {
        val url = "https://app-site.example/"
        // Going through openWebPage gives this the same silent failure handling.
        openWebPage(context, url)
    }
}
