/*
 * Requests a user's membership status on the IO dispatcher and hands the raw response to
 * parseMembershipStatusResponse, which builds the ApiResponse.
 */
package com.example.remote_camera.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the user's membership status.
 * GET /api/v1/membership/status?app_key=remote_snap&user_id=xxx
 */
suspend fun APIService.getMembershipStatus(userId: String): APIService.ApiResponse<APIService.MembershipStatus> {
    return withContext(Dispatchers.IO) {
        try {
            val url = "https://api.remote-camera.example/common_service/api/v1/membership/status?app_key=remote_snap&user_id=${userId}"
            val response = get(url)
            parseMembershipStatusResponse(response)
        } catch (e: Exception) {
            // Exceptions from the request or from parsing become a failed ApiResponse that carries
            // the exception's message.
            Log.e("APIService", "getMembershipStatus failed", e)
            APIService.ApiResponse(success = false, data = null, message = e.message, errorCode = null)
        }
    }
}
