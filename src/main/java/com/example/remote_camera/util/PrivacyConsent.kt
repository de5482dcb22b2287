/*
 * Stores whether the user accepted the privacy terms as one boolean in app preferences, where a
 * missing value means not agreed. grant writes synchronously with commit and returns whether the
 * write succeeded.
 */
package com.example.remote_camera.util

import android.content.Context

object PrivacyConsent {
    private const val PREFERENCES_NAME = "app_preferences"
    private const val AGREED_KEY = "has_agreed_privacy"

    fun hasAgreed(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(AGREED_KEY, false)
    }

    fun grant(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(AGREED_KEY, true)
            .commit()
    }
}
