/*
 * Fetches the current local and UTC time for a named timezone and converts both strings to epoch
 * milliseconds in a WorldTimeResult. A non-200 status, a missing field, an unparsable string or an
 * exception yields null, so callers must treat null as time being unavailable.
 */
package com.example.remote_camera.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun APIService.getWorldTime(timezone: String): APIService.WorldTimeResult? {
    
    return withContext(Dispatchers.IO) {
        try {
            val urlString = "https://api.remote-camera.example/common_service/api/v1/utils/worldtime?timezone=${java.net.URLEncoder.encode(timezone, "UTF-8")}"
            
            val response = APIService.get(urlString)
            
            if (response.code == 200) {
                @Suppress("UNCHECKED_CAST")
                val jsonObject = APIService.gson.fromJson(response.body, Map::class.java) as Map<String, Any?>
                val localTimeStr = jsonObject["local_time"] as? String
                val utcTimeStr = jsonObject["utc_time"] as? String
                
                if (localTimeStr != null && utcTimeStr != null) {
                    // Parse time string format "yyyy-MM-dd HH:mm:ss" to timestamp
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // The local string is parsed in the device's default zone. The result is the
                    // epoch value of that wall-clock time as read on this device, not the instant
                    // in the requested zone.
                    val localTimestamp = dateFormat.parse(localTimeStr)?.time ?: return@withContext null
                    // The UTC string is read in UTC, not in the device's zone.
                    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    // The zone is switched only after the local parse, so the same formatter can
                    // serve both strings; swapping the two parses would read the local string in
                    // UTC too.
                    val utcTimestamp = dateFormat.parse(utcTimeStr)?.time ?: return@withContext null
                    
                    APIService.WorldTimeResult(
                        localTime = localTimestamp,
                        utcTime = utcTimestamp
                    )
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("APIService", "getWorldTime failed", e)
            null
        }
    }
}
