package com.example.remote_camera.ui.mine

import android.content.Context
import com.example.remote_camera.R

/**
 * The user's text for a backend errcode (the `detail.errcode` of an error answer); an unknown or
 * missing errcode gives the generic message.
 */
fun getLocalizedErrorMessage(context: Context, errcode: String?): String = context.getString(
    when (errcode) {
        "device_limit_reached" -> R.string.api_device_limit_reached
        "invalid_code" -> R.string.api_invalid_code
        "invalid_response" -> R.string.api_invalid_response
        else -> R.string.unknown_error
    }
)
