/*
 * Fetches the devices a user is logged in on and maps each JSON entry to a DeviceSessionItem. Any
 * non-200 status or exception returns an empty list, so callers cannot tell a failure from having
 * no sessions.
 */
package com.example.remote_camera.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the list of devices logged in for the user.
 * GET /api/v1/devices/list?app_key=remote_snap&user_id=xxx
 */
suspend fun APIService.listDeviceSessions(userId: String): List<APIService.DeviceSessionItem> {
    return withContext(Dispatchers.IO) {
        try {
            val url = "https://api.remote-camera.example/common_service/api/v1/devices/list?app_key=remote_snap&user_id=${userId}"
            val response = get(url)
            if (response.code == 200) {
                @Suppress("UNCHECKED_CAST")
                val map = gson.fromJson(response.body, Map::class.java) as Map<String, Any?>
                // A missing or non-list devices field is treated as no devices.
                val devicesList = (map["devices"] as? List<Map<String, Any?>>) ?: emptyList()
                // Entries without a device_id are skipped
                devicesList.mapNotNull { d ->
                    val deviceId = d["device_id"] as? String ?: return@mapNotNull null
                    // Absent fields default to empty strings, and the "os" key feeds osVersion.
                    APIService.DeviceSessionItem(
                        deviceId = deviceId,
                        deviceName = (d["device_name"] as? String) ?: "",
                        osVersion = (d["os"] as? String) ?: "",
                        createdAt = (d["created_at"] as? String) ?: ""
                    )
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("APIService", "listDeviceSessions failed", e)
            emptyList()
        }
    }
}
