package com.example.remote_camera.util

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks if there is a new version available by fetching the latest version from the server
 * 
 * API: GET /api/v1/app/latest-version
 * Query parameters:
 *   - app_key: The application key
 *   - lang: Language code - "zh" (Chinese) or "en" (English)
 *   - current_version (optional): Current version code to check against latest
 * 
 * @param lang Language code for the comment ("zh" for Chinese, "en" for English)
 * @param currentVersion Optional current version code to check against latest
 * @return LatestVersionResult containing the latest version string, its comment, 
 *         update timestamp, and comment in Chinese and English, or null if request fails
 */
suspend fun APIService.getLatestVersion(
    lang: String,
    currentVersion: String?
): APIService.LatestVersionResult? {
    
    return withContext(Dispatchers.IO) {
        try {
            // This endpoint uses app_key camfusion_android, unlike the remote_snap calls.
            var urlString = "https://api.remote-camera.example/common_service/api/v1/app/latest-version?app_key=camfusion_android&lang=$lang"
            
            // Add current_version parameter if provided
            if (currentVersion != null) {
                val encodedVersion = URLEncoder.encode(currentVersion, "UTF-8")
                urlString += "&current_version=$encodedVersion"
            }
            
            val response = get(urlString)
            
            // A non-200 code, a missing latest_version and any exception all return null, so
            // callers cannot tell them apart.
            if (response.code == 200) {
                @Suppress("UNCHECKED_CAST")
                val jsonObject = gson.fromJson(response.body, Map::class.java) as Map<String, Any?>
                // Gson reads JSON numbers as Double; toInt truncates any fraction, and a missing
                // app_id becomes 0.
                val appId = (jsonObject["app_id"] as? Number)?.toInt() ?: 0
                // latest_version is the only required field; the other strings default to "".
                val latestVersion = jsonObject["latest_version"] as? String ?: return@withContext null
                val comment = jsonObject["comment"] as? String ?: ""
                val commentZh = jsonObject["comment_zh"] as? String ?: ""
                val commentEn = jsonObject["comment_en"] as? String ?: ""
                val updatedAt = jsonObject["updated_at"] as? String ?: ""
                val versionHistory = ArrayList<APIService.VersionHistoryItem>()
                @Suppress("UNCHECKED_CAST")
                val versionHistoryArray = jsonObject["version_history"] as? List<Map<String, Any?>>
                // Entries keep server order; fields missing from an entry become "".
                versionHistoryArray?.forEach { item ->
                    val resultItem = APIService.VersionHistoryItem(
                        version = item["version"] as? String ?: "",
                        comment = item["comment"] as? String ?: "",
                        commentZh = item["comment_zh"] as? String ?: "",
                        commentEn = item["comment_en"] as? String ?: "",
                        createdAt = item["created_at"] as? String ?: ""
                    )
                    versionHistory.add(resultItem)
                }
                
                APIService.LatestVersionResult(
                    appId = appId,
                    latestVersion = latestVersion,
                    comment = comment,
                    commentZh = commentZh,
                    commentEn = commentEn,
                    updatedAt = updatedAt,
                    versionHistory = versionHistory
                )
            } else {
                Log.e("APIService", "getLatestVersion failed with HTTP code: ${response.code}")
                null
            }
        } catch (e: Exception) {
            Log.e("APIService", "getLatestVersion failed", e)
            null
        }
    }
}
