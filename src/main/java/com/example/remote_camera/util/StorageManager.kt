package com.example.remote_camera.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson

/**
 * 本地键值存储，与服务器上本设备的存储（deviceStorage，按设备 ID）同步。
 * All values live in one JSON object (the same text as the server's storage_data); numbers read
 * back from JSON are Doubles, so the getters convert any Number.
 */
object StorageManager {

    private const val TAG = "StorageManager"
    private const val PREFS_NAME = "storage_manager"
    private const val KEY_STORAGE_DATA = "storage_data"

    private val gson = Gson()
    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    private val data = HashMap<String, Any>()

    fun init(context: Context) {
        appContext = context.applicationContext
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        synchronized(this) {
            data.clear()
            data.putAll(parse(p.getString(KEY_STORAGE_DATA, null)))
        }
    }

    fun getString(key: String, defaultValue: String = ""): String = synchronized(this) { data[key] as? String } ?: defaultValue

    fun putString(key: String, value: String) = put(key, value)

    fun getInt(key: String, defaultValue: Int): Int = synchronized(this) { (data[key] as? Number)?.toInt() } ?: defaultValue

    fun putInt(key: String, value: Int) = put(key, value)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = synchronized(this) { data[key] as? Boolean } ?: defaultValue

    fun putBoolean(key: String, value: Boolean) = put(key, value)

    fun getFloat(key: String, defaultValue: Float): Float = synchronized(this) { (data[key] as? Number)?.toFloat() } ?: defaultValue

    fun putFloat(key: String, value: Float) = put(key, value)

    /**
     * Syncs with the server's storage of this device both ways: keys only the server has come down
     * (e.g. after a reinstall), values set on this device win over the server's (so a count kept
     * here, like the monthly export count, is never rolled back), and the merged data goes up.
     */
    suspend fun syncFromServer() {
        val context = appContext ?: return
        val deviceId = LogHelper.getDeviceId(context)
        val remote = parse(APIService.getDeviceStorage(deviceId))
        val merged = synchronized(this) {
            remote.forEach { (key, value) -> data.putIfAbsent(key, value) }
            save()
            HashMap(data)
        }
        if (merged != remote && !APIService.updateDeviceStorage(deviceId, gson.toJson(merged))) {
            Log.w(TAG, "syncFromServer: upload failed")
        }
    }

    private fun put(key: String, value: Any) {
        synchronized(this) {
            data[key] = value
            save()
        }
    }

    private fun save() {
        prefs?.edit()?.putString(KEY_STORAGE_DATA, gson.toJson(data))?.apply()
    }

    private fun parse(json: String?): Map<String, Any> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            @Suppress("UNCHECKED_CAST")
            (gson.fromJson(json, Map::class.java) as? Map<String, Any>) ?: emptyMap()
        } catch (e: Exception) {
            Log.w(TAG, "Unreadable storage data", e)
            emptyMap()
        }
    }
}
