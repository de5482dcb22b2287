/*
 * Keeps the signed-in user, nickname and membership details in one app-wide object, exposing them
 * as read-only state flows and mirroring them into one private preferences file. init restores the
 * saved state and then starts a membership refresh. The email and WeChat login paths share one
 * sequence: store the new user, drop membership cached for a different user, persist, register the
 * device session in the background and refresh membership. Membership is cached together with the
 * user id it was fetched for, so a restart only reuses it for that same user. Network calls
 * started from the internal scope run without being awaited.
 */
package com.example.remote_camera.util

import android.content.Context
import android.util.Log
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 认证管理器
 * 管理用户登录状态、设备ID、会员状态等
 */
object AuthManager {

    private const val TAG = "AuthManager"
    private const val PREFS_NAME = "auth_prefs"
    private const val KEY_USER_ID = "user_id"
    /**
     * Tags the cached membership with its owner; loadState ignores the cached VIP fields when this
     * differs from the stored user id.
     */
    private const val KEY_MEMBERSHIP_USER_ID = "membership_user_id"
    private const val KEY_IS_VIP = "is_vip"
    private const val KEY_VIP_EXPIRE_TIME = "vip_expire_time"
    private const val KEY_INVITATION_CODE = "invitation_code"
    private const val KEY_NICKNAME = "nickname"

    /**
     * Result of restoreCachedMembership; expire time stays as epoch millis so the check can be
     * called without building a Date.
     */
    data class CachedMembershipState(
        val isVip: Boolean,
        val vipExpireTimeMillis: Long?,
        val invitationCode: String?
    )

    /**
     * Set only by init; any method that reads preferences before init throws because this is still
     * uninitialized.
     */
    private lateinit var context: Context
    /**
     * SupervisorJob keeps one failed background call from cancelling the others; the scope itself
     * is never cancelled here.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 状态流
    private val _userId = MutableStateFlow<String?>(null)
    val userId: StateFlow<String?> = _userId.asStateFlow()

    private val _isVip = MutableStateFlow(false)
    val isVip: StateFlow<Boolean> = _isVip.asStateFlow()

    private val _vipExpireDate = MutableStateFlow<Date?>(null)
    val vipExpireDate: StateFlow<Date?> = _vipExpireDate.asStateFlow()

    private val _invitationCode = MutableStateFlow<String?>(null)
    val invitationCode: StateFlow<String?> = _invitationCode.asStateFlow()

    private val _nickname = MutableStateFlow<String?>(null)
    val nickname: StateFlow<String?> = _nickname.asStateFlow()

    /**
     * Derived only from the user id, so clearing the id is what logs the user out.
     */
    val isLoggedIn: Boolean
        get() = _userId.value != null

    /**
     * 初始化
     */
    fun init(appContext: Context) {
        // The application context is kept so no activity is held; loadState must run first so the
        // refresh sees the restored user id.
        context = appContext.applicationContext
        loadState()
        refreshMembershipStatus()
    }

    /**
     * 加载本地状态
     */
    private fun loadState() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _userId.value = prefs.getString(KEY_USER_ID, null)
        _nickname.value = prefs.getString(KEY_NICKNAME, null)
        // getLong needs a default, so contains() separates a missing expire time (null) from a
        // stored one.
        val cachedState = restoreCachedMembership(
            currentUserId = _userId.value,
            cachedUserId = prefs.getString(KEY_MEMBERSHIP_USER_ID, null),
            cachedIsVip = prefs.getBoolean(KEY_IS_VIP, false),
            cachedExpireTimeMillis = if (prefs.contains(KEY_VIP_EXPIRE_TIME)) prefs.getLong(KEY_VIP_EXPIRE_TIME, 0L) else null,
            cachedInvitationCode = prefs.getString(KEY_INVITATION_CODE, null)
        )
        _isVip.value = cachedState.isVip
        _vipExpireDate.value = cachedState.vipExpireTimeMillis?.let { Date(it) }
        _invitationCode.value = cachedState.invitationCode

        Log.d(TAG, "Restored userId: ${_userId.value}, nickname: ${_nickname.value}")
    }

    /**
     * 保存认证状态
     */
    private fun saveAuthState() {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            // A null value removes the key, so the next loadState reads null again instead of
            // stale data.
            _userId.value?.let { putString(KEY_USER_ID, it) } ?: remove(KEY_USER_ID)
            _nickname.value?.let { putString(KEY_NICKNAME, it) } ?: remove(KEY_NICKNAME)
            apply()
        }
    }

    private fun saveMembershipState(userId: String?) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            // putString with null removes the key in SharedPreferences, so a null owner leaves the
            // cache unowned.
            putString(KEY_MEMBERSHIP_USER_ID, userId)
            putBoolean(KEY_IS_VIP, _isVip.value)
            // Expire time is stored as epoch millis and rebuilt into a Date by loadState.
            _vipExpireDate.value?.time?.let { putLong(KEY_VIP_EXPIRE_TIME, it) } ?: remove(KEY_VIP_EXPIRE_TIME)
            _invitationCode.value?.let { putString(KEY_INVITATION_CODE, it) } ?: remove(KEY_INVITATION_CODE)
            apply()
        }
    }

    /**
     * Resets the in-memory flows right away and removes the persisted copy asynchronously through
     * apply().
     */
    private fun clearMembershipState() {
        _isVip.value = false
        _vipExpireDate.value = null
        _invitationCode.value = null
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_MEMBERSHIP_USER_ID)
            .remove(KEY_IS_VIP)
            .remove(KEY_VIP_EXPIRE_TIME)
            .remove(KEY_INVITATION_CODE)
            .apply()
    }

    /**
     * 获取设备ID
     */
    private fun getDeviceId(): String {
        return LogHelper.getDeviceId(context)
    }

    /**
     * 发送验证码
     */
    suspend fun sendVerificationCode(email: String): APIService.SendCodeResult {
        return APIService.sendVerificationCode(email)
    }

    /**
     * 验证邮箱并登录
     */
    suspend fun verifyEmailAndLogin(email: String, code: String): APIService.VerifyResult {
        val deviceId = getDeviceId()
        val result = APIService.verifyEmail(email, code, deviceId)
        // A failed result, or a success with no user id, leaves all state untouched and is just
        // returned.
        if (result.success && result.userId != null) {
            val previousUserId = _userId.value
            _userId.value = result.userId
            // Only a switch between two different users clears membership; a first login or the
            // same user keeps the cache until the refresh replaces it.
            if (previousUserId != null && previousUserId != result.userId) {
                clearMembershipState()
            }
            saveAuthState()
            // 注册设备会话
            val deviceBrand = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
            val deviceVersion = "Android " + android.os.Build.VERSION.RELEASE
            // Fire-and-forget: login returns without waiting, and the session call's result is
            // ignored.
            scope.launch {
                APIService.registerDeviceSession(result.userId, deviceId, deviceBrand, deviceVersion)
            }
            // 刷新会员状态
            refreshMembershipStatus()
        }
        return result
    }

    /**
     * 微信登录
     */
    suspend fun weChatLogin(code: String): APIService.VerifyResult {
        Log.d(TAG, "weChatLogin: start, code length=${code.length}")
        val deviceId = getDeviceId()
        Log.d(TAG, "weChatLogin: deviceId=$deviceId")
        val result = APIService.weChatLogin(code, deviceId)
        Log.d(TAG, "weChatLogin: API result, success=${result.success}, userId=${result.userId}, message=${result.message}, errcode=${result.errcode}")
        if (result.success && result.userId != null) {
            val previousUserId = _userId.value
            _userId.value = result.userId
            // Unlike email login, this overwrites the nickname, even with null when the server
            // sends none.
            _nickname.value = result.nickname
            if (previousUserId != null && previousUserId != result.userId) {
                clearMembershipState()
            }
            saveAuthState()
            Log.d(TAG, "weChatLogin: userId updated to ${result.userId}, nickname=${result.nickname}, isLoggedIn=$isLoggedIn")
            // 注册设备会话
            val deviceBrand = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
            val deviceVersion = "Android " + android.os.Build.VERSION.RELEASE
            scope.launch {
                APIService.registerDeviceSession(result.userId, deviceId, deviceBrand, deviceVersion)
            }
            // 刷新会员状态
            refreshMembershipStatus()
            Log.d(TAG, "weChatLogin: success, userId=${result.userId}, nickname=${result.nickname}")
        } else {
            Log.e(TAG, "weChatLogin: failed, success=${result.success}, userId=${result.userId}, message=${result.message}, errcode=${result.errcode}")
        }
        return result
    }

    /**
     * 刷新会员状态
     */
    fun refreshMembershipStatus() {
        Log.d(TAG, "refreshMembershipStatus: start")
        // With no user, membership is cleared both in memory and in preferences.
        val userId = _userId.value ?: run {
            // 未登录状态，清空会员信息
            clearMembershipState()
            return
        }
        // Runs asynchronously on the main dispatcher, so callers return before the flows change.
        scope.launch {
            val response = APIService.getMembershipStatus(userId)
            val membership = response.data
            // A failed call or missing data leaves the previous flow values and cache as they
            // were.
            if (response.success && membership != null) {
                _isVip.value = membership.isMember
                if (membership.expireTime != null) {
                    // Returns null if the text does not parse, which leaves a VIP with no expire
                    // date.
                    _vipExpireDate.value = parseServerDate(membership.expireTime)
                } else {
                    _vipExpireDate.value = null
                }
                _invitationCode.value = membership.invitationCode
                // Tags the cache with the user id captured when the refresh started.
                saveMembershipState(userId)
            } else {
                Log.w(TAG, "refreshMembershipStatus: failed to refresh membership, keep local state")
            }
        }
    }

    /**
     * 退出登录
     */
    fun logout() {
        // Nothing happens when no one is signed in.
        val userId = _userId.value ?: return
        val deviceId = getDeviceId()
        // 注销设备会话
        scope.launch {
            // userId and deviceId were read before the fields are cleared, so this call still
            // targets the signed-out user.
            APIService.logoutDeviceSession(userId, deviceId)
        }
        _userId.value = null
        _nickname.value = null
        clearMembershipState()
        // Both values are null now, so this removes the user id and nickname keys.
        saveAuthState()
    }

    internal fun restoreCachedMembership(
        currentUserId: String?,
        cachedUserId: String?,
        cachedIsVip: Boolean,
        cachedExpireTimeMillis: Long?,
        cachedInvitationCode: String?
    ): CachedMembershipState {
        // Example: current "a" and cached "b" give a non-VIP state with no expiry or code; only
        // matching non-null ids return the cached values.
        if (currentUserId == null || cachedUserId == null || currentUserId != cachedUserId) {
            return CachedMembershipState(
                isVip = false,
                vipExpireTimeMillis = null,
                invitationCode = null
            )
        }

        return CachedMembershipState(
            isVip = cachedIsVip,
            vipExpireTimeMillis = cachedExpireTimeMillis,
            invitationCode = cachedInvitationCode
        )
    }

    /**
     * 解析服务器返回的UTC时间格式
     */
    private fun parseServerDate(dateString: String): Date? {
        return try {
            // 按 "yyyy-MM-dd HH:mm:ss" 格式（UTC时间）解析
            val normalized = dateString.replace("T", " ") // 兼容带 T 分隔符的格式
            // A new formatter is built per call because SimpleDateFormat is not thread-safe.
            val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            format.parse(normalized)
        } catch (e: Exception) {
            // Any parse error is printed and mapped to null instead of being thrown.
            e.printStackTrace()
            null
        }
    }
}
