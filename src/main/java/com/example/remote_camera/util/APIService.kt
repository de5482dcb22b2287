/*
 * Wraps a backend JSON-over-HTTP API for sign-in, membership, device sessions, feedback, payments,
 * app versions, server time, remote configuration and per-device storage. Each public suspend
 * function moves to Dispatchers.IO, builds its endpoint from the base URL resolved at that moment,
 * and serializes a payload map with the shared Gson instance. It then sends the request through
 * get or post, which block and return the status code and the whole body as an HttpResponse. The
 * status is then mapped to a result type: 200 bodies are decoded into untyped maps or model
 * classes, and some error statuses go through parseErrorInfo, which reads a nested "detail"
 * object. Functions differ in how network exceptions surface, from failed results, null, "" or
 * false to plain propagation, and no mutable state is kept between calls.
 */
package com.example.remote_camera.util

import com.example.remote_camera.model.Order
import com.example.remote_camera.model.Product
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * API 服务类 - 与后端 API 交互
 *
 * 功能：发送验证码、验证邮箱等
 */
object APIService {

    /**
     * Setting (a Java system property, else the environment variable REMOTE_CAMERA_API_BASE_URL) that points
     * the API at another server, e.g. the backend stand-in on this machine. Read on every request.
     */
    const val BASE_URL_PROPERTY = "remote_camera.api_base_url"
    /**
     * Precedence is system property first, then the environment variable, then the built-in
     * default, so a property set in a running process overrides an environment value on the next
     * call.
     */
    private val BASE_URL: String
        get() = System.getProperty(BASE_URL_PROPERTY) ?: System.getenv("REMOTE_CAMERA_API_BASE_URL")
            ?: "https://api.service.example/common_service"
    private const val LOG_SERVER_BASE_URL = "https://logserver.service.example"
    /**
     * Sent with the product list query and inside the order-creation body, so both payment calls
     * identify the app with the same key.
     */
    private const val APP_KEY = "YOUR_APP_KEY"
    /**
     * Used by the device-session log calls; the other log calls in this object pass the same text
     * as a literal.
     */
    private const val TAG = "APIService"

    // 共享的 Gson 实例
    internal val gson = Gson()

    /**
     * 发送验证码结果
     */
    data class SendCodeResult(
        val success: Boolean,
        val message: String?
    )

    /**
     * 验证邮箱结果
     */
    data class VerifyResult(
        val success: Boolean,
        val userId: String?,
        val message: String?,
        val errcode: String? = null,
        val nickname: String? = null
    )

    /**
     * 发送验证码到邮箱
     * 注意：必须在协程中调用
     *
     * @param email 邮箱地址
     * @return SendCodeResult 结果
     */
    suspend fun sendVerificationCode(email: String): SendCodeResult = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/email/send-code"
        val payload = mapOf("email" to email)
        // Neither post nor this function catches network exceptions, so a timeout or unreachable
        // host propagates to the caller rather than becoming a SendCodeResult.
        val response = post(endpoint, gson.toJson(payload))
        // Only 400 has its body inspected; any other non-200 status, for example 500, becomes
        // "Server error (500)" without reading the body.
        when (response.code) {
            200 -> SendCodeResult(true, null)
            400 -> {
                // 解析错误信息
                val message = parseErrorMessage(response.body) ?: "Invalid request"
                // The fallback applies when the 400 body is not JSON or carries no string
                // detail.message.
                SendCodeResult(false, message)
            }
            else -> SendCodeResult(false, "Server error (${response.code})")
        }
    }

    /**
     * 验证邮箱验证码
     * 注意：必须在协程中调用
     *
     * @param email 邮箱地址
     * @param code 验证码
     * @param deviceId 设备ID
     * @return VerifyResult 结果
     */
    suspend fun verifyEmail(email: String, code: String, deviceId: String): VerifyResult = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/email/verify"
        val payload = mapOf(
            "email" to email,
            "code" to code,
            "deviceId" to deviceId
        )
        // Like sendVerificationCode, this call lets network exceptions propagate to the caller.
        val response = post(endpoint, gson.toJson(payload))
        when (response.code) {
            200 -> {
                // 解析响应获取 userId
                val responseMap = gson.fromJson(response.body, Map::class.java) as? Map<*, *>
                // A 200 body without a string userId still counts as success, just with userId
                // null, so callers cannot rely on userId being present on success.
                val userId = responseMap?.get("userId") as? String
                // nickname and errcode keep their null defaults here; only the 401 branch fills
                // errcode.
                VerifyResult(true, userId, null)
            }
            401 -> {
                // On 401 both message and errcode come from the body's detail object; if the body
                // is not JSON, errorInfo is null and the result has neither.
                val errorInfo = parseErrorInfo(response.body)
                VerifyResult(false, null, errorInfo?.message, errorInfo?.errcode)
            }
            else -> VerifyResult(false, null, "Server error (${response.code})")
        }
    }

    /**
     * 微信登录
     * 注意：必须在协程中调用
     *
     * @param code 微信授权码
     * @param deviceId 设备ID
     * @return VerifyResult 结果
     */
    suspend fun weChatLogin(code: String, deviceId: String): VerifyResult = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/wechat/login"
        val payload = mapOf(
            "code" to code,
            "deviceId" to deviceId
        )
        val response = post(endpoint, gson.toJson(payload))
        // The status mapping matches verifyEmail exactly: 200 reads userId, 401 reads
        // detail.errcode and detail.message, anything else gives "Server error (code)".
        when (response.code) {
            200 -> {
                // 解析响应获取 userId
                val responseMap = gson.fromJson(response.body, Map::class.java) as? Map<*, *>
                val userId = responseMap?.get("userId") as? String
                VerifyResult(true, userId, null)
            }
            401 -> {
                val errorInfo = parseErrorInfo(response.body)
                VerifyResult(false, null, errorInfo?.message, errorInfo?.errcode)
            }
            else -> VerifyResult(false, null, "Server error (${response.code})")
        }
    }

    /**
     * 通用 API 响应结果
     */
    data class ApiResponse<T>(
        val success: Boolean,
        val data: T? = null,
        val message: String? = null,
        val errorCode: String? = null
    )

    /**
     * 会员状态信息
     */
    data class MembershipStatus(
        val isMember: Boolean,
        val expireTime: String?,
        val invitationCode: String?
    )

    /**
     * 获取用户会员状态
     * 注意：必须在协程中调用
     *
     * @param userId 用户ID
     * @return ApiResponse<MembershipStatus> 结果
     */
    suspend fun getMembershipStatus(userId: String): ApiResponse<MembershipStatus> = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/membership/status?userId=$userId"
        // As FetchMembershipStatus.kt: a network failure is a failed response, so the caller keeps its state.
        val response = try { get(endpoint) } catch (e: Exception) { return@withContext ApiResponse(false, message = e.message) }
        /**
         * Status mapping and body decoding live in parseMembershipStatusResponse, which takes an
         * HttpResponse directly and so needs no network.
         */
        parseMembershipStatusResponse(response)
    }

    /**
     * 解析会员状态响应；非 200 时解析错误信息
     */
    internal fun parseMembershipStatusResponse(response: HttpResponse): ApiResponse<MembershipStatus> {
        // Any non-200 status takes this path; a body without a detail object leaves both message
        // and errorCode null while success stays false.
        if (response.code != 200) {
            val errorInfo = parseErrorInfo(response.body)
            return ApiResponse(false, message = errorInfo?.message, errorCode = errorInfo?.errcode)
        }
        // Gson decodes every JSON number in an untyped map as Double, which is why the fields
        // below check for Double. For example, is_member 1 arrives as 1.0 and toInt gives 1, so
        // true, while 0.5 truncates to 0 and gives false. " YES " trims and lowercases to "yes",
        // so true. A missing key or any other type gives false.
        val responseMap = gson.fromJson(response.body, Map::class.java) as Map<String, Any>
        // 解析 isMember（支持 Boolean / Double / String）
        val isMemberValue = when (val v = responseMap["is_member"]) {
            is Boolean -> v
            is Double -> v.toInt() != 0
            is String -> v.trim().lowercase() == "1" || v.trim().lowercase() == "true" || v.trim().lowercase() == "yes"
            else -> false
        }
        // A string expire_time is kept as is; a number falls through to Double text, so 1700000000
        // becomes "1.7E9". A missing key gives null.
        val expireTimeValue = (responseMap["expire_time"] as? String) ?: (responseMap["expire_time"]?.toString())
        // A numeric code such as 123456 arrives as 123456.0, and the toInt step yields "123456"
        // instead of "123456.0".
        val invitationCodeValue = when (val v = responseMap["invitation_code"]) {
            is String -> v
            is Double -> v.toInt().toString()
            else -> v?.toString()
        }

        val status = MembershipStatus(
            isMember = isMemberValue,
            expireTime = expireTimeValue,
            invitationCode = invitationCodeValue
        )
        // Success always carries a MembershipStatus, even when every field fell back to false or
        // null.
        return ApiResponse(true, data = status)
    }

    /**
     * 注册设备会话
     */
    suspend fun registerDeviceSession(userId: String, deviceId: String, deviceName: String, os: String): Any? = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/session/register-device"
        val payload = mapOf(
            "userId" to userId,
            "deviceId" to deviceId,
            "deviceName" to deviceName,
            "os" to os
        )
        // The raw HttpResponse is returned as Any?, so callers have to cast it to read the status.
        // Callers fire and forget it, so a network failure is logged, not thrown into their scope.
        try { post(endpoint, gson.toJson(payload)) } catch (e: Exception) { android.util.Log.e(TAG, "registerDeviceSession failed", e); null }
    }

    /**
     * 注销设备会话
     */
    suspend fun logoutDeviceSession(userId: String, deviceId: String): Any? = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/session/logout-device"
        // Only userId and deviceId identify the session to end; unlike registration, no device
        // name or OS is sent.
        val payload = mapOf(
            "userId" to userId,
            "deviceId" to deviceId
        )
        // As LogoutDeviceSession.kt: a network failure is logged, not thrown into the caller's scope.
        try { post(endpoint, gson.toJson(payload)) } catch (e: Exception) { android.util.Log.e(TAG, "logoutDeviceSession failed", e) }
    }

    /**
     * 设备会话信息
     */
    data class DeviceSessionItem(
        val deviceId: String,
        val deviceName: String,
        val osVersion: String,
        val createdAt: String
    )

    /**
     * 获取用户的设备会话列表
     */
    suspend fun listDeviceSessions(userId: String): List<DeviceSessionItem> = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/session/list?userId=$userId"
        val response = get(endpoint)
        /**
         * A non-200 status and an unparsable body both give an empty list, the same as a user with
         * no sessions. Network exceptions from get still propagate: the device list shows them as
         * a failed load.
         */
        if (response.code != 200) return@withContext emptyList()

        try {
            // The TypeToken keeps the full Array<Map<String, Any>> type for Gson, and the body
            // must be a top-level JSON array. An object body throws and lands in the catch below.
            val sessions = gson.fromJson<Array<Map<String, Any>>>(response.body, object : com.google.gson.reflect.TypeToken<Array<Map<String, Any>>>() {}.type)
            // Each field missing or not a string becomes "", so items with blank ids or dates can
            // appear in the list.
            sessions.map { session ->
                DeviceSessionItem(
                    deviceId = (session["deviceId"] as? String) ?: "",
                    deviceName = (session["deviceName"] as? String) ?: "",
                    osVersion = (session["osVersion"] as? String) ?: "",
                    createdAt = (session["createdAt"] as? String) ?: ""
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 添加反馈
     */
    suspend fun addFeedback(advice: String, os: String, deviceName: String): Boolean = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/feedback/add"
        // The parameters are sent under different names, os as "platform" and deviceName as
        // "deviceModel". appId goes out as a JSON number, unlike updateDeviceStorage, which sends
        // it as a string.
        val payload = mapOf(
            "appId" to 8,
            "platform" to os,
            "deviceModel" to deviceName,
            "advice" to advice
        )
        val response = try { post(endpoint, gson.toJson(payload)) } catch (e: Exception) { return@withContext false }
        // Only exactly 200 counts as success. Other statuses and network failures (as in
        // AddFeedbackCoroutine.kt) give false.
        response.code == 200
    }

    /**
     * 获取商品列表
     */
    suspend fun fetchProducts(): ApiResponse<List<Product>> = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/payment-service/product/list?appKey=$APP_KEY"
        val response = try { get(endpoint) } catch (e: Exception) { return@withContext ApiResponse(false, message = e.message) }
        // Non-200 statuses do not read the error body here, unlike createOrder; every failure
        // status gets the same message.
        when (response.code) {
            200 -> {
                try {
                    // Gson fills Product from a top-level JSON array. An empty or "null" body
                    // makes fromJson return null, toList then throws, and the result is "Parse
                    // error" even with status 200.
                    val productList = gson.fromJson(response.body, Array<Product>::class.java).toList()
                    ApiResponse(true, data = productList)
                } catch (e: Exception) {
                    ApiResponse(false, message = "Parse error")
                }
            }
            else -> ApiResponse(false, message = "Failed to fetch products")
        }
    }

    /**
     * 创建订单
     */
    suspend fun createOrder(userId: String, productId: String, payChannel: String): ApiResponse<Order> = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/payment-service/pay/create"
        val payload = mapOf(
            "userId" to userId,
            "productId" to productId,
            "payChannel" to payChannel,
            "appKey" to APP_KEY
        )

        // Network exceptions are caught here and returned as a failed ApiResponse with a "Network
        // error" message. The sign-in calls in this object let them propagate.
        try {
            // post logs and rethrows on failure; the exception is turned into a failed ApiResponse
            // by the catch at the end of this block.
            val response = post(endpoint, gson.toJson(payload))

            // Log raw response for debugging
            android.util.Log.d("APIService", "Order API response code: ${response.code}")
            android.util.Log.d("APIService", "Order API response body: ${response.body}")

            when (response.code) {
                200 -> {
                    // Parse response as raw Map to debug field mapping
                    val rawMap = gson.fromJson(response.body, Map::class.java) as? Map<*, *>
                    android.util.Log.d("APIService", "Parsed rawMap keys: ${rawMap?.keys}")

                    // Which JSON keys fill orderNo and wxPrepayId depends on Order's own Gson
                    // field mapping, so a key name change on the server shows up as the
                    // missing-field failures below.
                    val order = gson.fromJson(response.body, Order::class.java)

                    // Validate required fields
                    if (order.orderNo.isNullOrEmpty()) {
                        android.util.Log.e("APIService", "Missing orderNo in response! Raw map: $rawMap")
                        return@withContext ApiResponse(false, message = "Missing order number in response")
                    }
                    // Both fields must be non-empty. The order-number check runs first, so when
                    // both are missing the caller sees the order-number message.
                    if (order.wxPrepayId.isNullOrEmpty()) {
                        android.util.Log.e("APIService", "Missing prepayId in response! Raw map: $rawMap")
                        return@withContext ApiResponse(false, message = "Missing prepay ID in response")
                    }

                    ApiResponse(true, data = order)
                }
                else -> {
                    // Any non-200 status is decoded for detail fields; for example, a 403 with no
                    // detail object gives "Server error (403)" and a null errorCode.
                    val errorInfo = parseErrorInfo(response.body)
                    ApiResponse(false, message = errorInfo?.message ?: "Server error (${response.code})", errorCode = errorInfo?.errcode)
                }
            }
        } catch (e: Exception) {
            // Any exception in the block, from the request or from decoding, ends here, so this
            // function never throws to its caller.
            android.util.Log.e("APIService", "Exception in createOrder", e)
            ApiResponse(false, message = "Network error: ${e.message}")
        }
    }

    /**
     * 获取订单状态
     */
    suspend fun getOrderStatus(orderNo: String): ApiResponse<Map<String, Any>> = withContext(Dispatchers.IO) {
        // The query parameter is named orderId but carries the orderNo value passed in.
        val endpoint = "$BASE_URL/api/v1/payment-service/order/status?orderId=$orderNo"
        val response = try { get(endpoint) } catch (e: Exception) { return@withContext ApiResponse(false, message = e.message) }
        when (response.code) {
            200 -> {
                // The whole decoded object is returned untouched, so any numeric fields in it
                // arrive as Double.
                val status = gson.fromJson(response.body, Map::class.java) as Map<String, Any>
                ApiResponse(true, data = status)
            }
            else -> ApiResponse(false, message = "Failed to get order status")
        }
    }

    /**
     * 最新版本信息结果
     */
    data class LatestVersionResult(
        val appId: Int,
        val latestVersion: String,
        val comment: String,              // 保留原始 comment
        val commentZh: String,            // 中文版本注释
        val commentEn: String,            // 英文版本注释
        val updatedAt: String,
        val versionHistory: List<VersionHistoryItem> = emptyList()
    )

    /**
     * 版本历史记录项
     */
    data class VersionHistoryItem(
        val version: String,
        val comment: String,              // 保留原始 comment
        val commentZh: String,            // 中文注释
        val commentEn: String,            // 英文注释
        val createdAt: String
    )

    /**
     * 世界时间结果
     */
    data class WorldTimeResult(
        val localTime: Long,              // 本地时间戳（毫秒）
        val utcTime: Long                 // UTC时间戳（毫秒）
    )

    /**
     * 获取最新版本信息
     * 注意：必须在协程中调用
     *
     * @param currentVersion 当前版本号（保留参数）
     * @param lang 语言代码 (zh 或 en)
     * @return LatestVersionResult 版本信息；失败时为 null
     */
    suspend fun getLatestVersion(currentVersion: String? = null, lang: String = "zh"): LatestVersionResult? = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/app/latest-version?appId=8&lang=$lang"

        /**
         * Network failures give null, the same value as a non-200 status or a decode failure, so
         * callers cannot tell these cases apart.
         */
        val response = try { get(endpoint) } catch (e: Exception) { return@withContext null }
        when (response.code) {
            200 -> {
                try {
                    val result = gson.fromJson(response.body, Map::class.java) as Map<*, *>

                    // A missing or non-list version_history gives an empty list rather than null.
                    val historyList = (result["version_history"] as? List<*>)?.map { item ->
                        val historyItem = item as Map<*, *>
                        // Every history field missing or not a string becomes "", so each item is
                        // always complete.
                        VersionHistoryItem(
                            version = (historyItem["version"] as? String) ?: "",
                            comment = (historyItem["comment"] as? String) ?: "",
                            commentZh = (historyItem["comment_zh"] as? String) ?: "",
                            commentEn = (historyItem["comment_en"] as? String) ?: "",
                            createdAt = (historyItem["created_at"] as? String) ?: ""
                        )
                    } ?: emptyList()

                    // app_id arrives as a Double such as 8.0 and is truncated to 8; when it is
                    // missing or not a number, 8 is used.
                    LatestVersionResult(
                        appId = (result["app_id"] as? Double)?.toInt() ?: 8,
                        latestVersion = (result["latest_version"] as? String) ?: "",
                        comment = (result["comment"] as? String) ?: "",
                        commentZh = (result["comment_zh"] as? String) ?: "",
                        commentEn = (result["comment_en"] as? String) ?: "",
                        updatedAt = (result["updated_at"] as? String) ?: "",
                        versionHistory = historyList
                    )
                } catch (e: Exception) {
                    // Parse failures, non-200 statuses and network failures all give null, as in
                    // FetchLatestVersion.kt.
                    null
                }
            }
            else -> null
        }
    }

    /**
     * 获取世界时间戳
     * 注意：必须在协程中调用
     *
     * @param timezone 时区（如 "Asia/Shanghai" 或 "UTC"）
     * @return WorldTimeResult 世界时间结果；失败时为 null
     */
    suspend fun getWorldTime(timezone: String): WorldTimeResult? = withContext(Dispatchers.IO) {
        // The timezone is URL-encoded, so "Asia/Shanghai" goes out as "Asia%2FShanghai".
        val endpoint = "$BASE_URL/api/world/time?timezone=${java.net.URLEncoder.encode(timezone, "UTF-8")}"
        val response = try { get(endpoint) } catch (e: Exception) { return@withContext null }
        when (response.code) {
            200 -> {
                // A string timestamp must be plain digits such as "1700000000000"; "1.7e12" fails
                // toLongOrNull and gives null. localTime is read before utcTime, and either return
                // abandons the whole call, so a half-filled result is never built.
                val responseMap = gson.fromJson(response.body, Map::class.java) as Map<*, *>
                // Numbers arrive as Double. Millisecond timestamps around 1.7e12 are far below
                // 2^53 (about 9.0e15), so the conversion to Long is exact. Unparsable strings,
                // missing values, non-200 statuses and network failures all give null (as in
                // FetchWorldTime.kt), which SystemTimeChecker reads as "no time obtained".
                WorldTimeResult(
                    localTime = when (val lt = responseMap["localTime"]) {
                        is Double -> lt.toLong()
                        is Number -> lt.toLong()
                        is String -> lt.toLongOrNull() ?: return@withContext null
                        else -> return@withContext null
                    },
                    utcTime = when (val ut = responseMap["utcTime"]) {
                        is Double -> ut.toLong()
                        is Number -> ut.toLong()
                        is String -> ut.toLongOrNull() ?: return@withContext null
                        else -> return@withContext null
                    }
                )
            }
            else -> null
        }
    }

    /**
     * 动态配置响应：包含 key/value 文本。
     * value 存储为字符串，调用方可按需转换（布尔、数字或 JSON 字符串）。
     */
    data class DynamicConfig(
        val key: String,
        val value: String
    )

    /**
     * 获取动态配置（GET /dynamic-config/get）。
     * @param key 配置键
     * @return ApiResponse<DynamicConfig> 包含键与字符串化值，便于上层统一处理
     */
    suspend fun getDynamicConfig(key: String): ApiResponse<DynamicConfig> = withContext(Dispatchers.IO) {
        /**
         * The key is URL-encoded, so keys with spaces or '&' reach the server intact.
         */
        val endpoint = "$BASE_URL/api/v1/user-service/dynamic-config/get?app_id=8&key=${java.net.URLEncoder.encode(key, "UTF-8")}"
        val response = try { get(endpoint) } catch (e: Exception) { return@withContext ApiResponse(false, message = e.message) }
        when (response.code) {
            200 -> {
                val map = gson.fromJson(response.body, Map::class.java) as Map<*, *>
                // A missing "value" key and an explicit JSON null both read as null here.
                val rawValue = map["value"]
                // 统一转为字符串，避免上层重复处理类型
                val valueStr = when (rawValue) {
                    // The value is normalized to text. null gives "", true gives "true", a JSON
                    // number 1 gives "1.0" because Gson decoded it as Double, and an object such
                    // as {"a":1} is re-serialized as {"a":1.0}.
                    null -> ""
                    is String -> rawValue
                    is Number, is Boolean -> rawValue.toString()
                    else -> (try { gson.toJson(rawValue) } catch (_: Exception) { rawValue.toString() })
                }
                // The key in the result is the one passed in, not one read from the response.
                ApiResponse(true, data = DynamicConfig(key = key, value = valueStr))
            }
            else -> ApiResponse(false, message = "getDynamicConfig failed")
        }
    }

    /**
     * 动态布尔配置封装，减少调用方样板代码。
     * - 空值、null 字符串或请求失败默认返回 true
     * - "false" / "0" 视为 false，其他视为 true
     */
    suspend fun getBooleanDynamicConfig(key: String): Boolean = withContext(Dispatchers.IO) {
        // Any failure from getDynamicConfig leaves data null, since that call turns network errors
        // and non-200 statuses into a failed response.
        val config = getDynamicConfig(key).data
        val valueStr = config?.value?.trim()
        // The value is trimmed before both tests, and only the "false" test ignores case. " FALSE
        // " gives false and "0" gives false. A failed request gives null, which equals neither
        // string, so the result is true. "" and "no" also give true.
        valueStr?.lowercase() != "false" && valueStr != "0"
    }

    /**
     * 是否允许跳转到 iOS（对应配置键 redirect_to_ios）。
     * 请求失败时默认允许跳转。
     */
    suspend fun redirectToIOSAllowed(): Boolean = withContext(Dispatchers.IO) {
        // A value of "false" or "0" for redirect_to_ios turns the redirect off; every other
        // outcome, including a failed request, allows it.
        getBooleanDynamicConfig("redirect_to_ios")
    }

    /**
     * 是否允许读取 Android ID（对应配置键 get_android_id）。
     * 请求失败时默认允许读取。
     */
    suspend fun getAndroidIDAllowed(): Boolean = withContext(Dispatchers.IO) {
        // Same default-true rule as redirectToIOSAllowed, for the get_android_id key.
        getBooleanDynamicConfig("get_android_id")
    }

    /**
     * 获取设备存储数据
     * 注意：必须在协程中调用
     *
     * @param deviceId 设备ID
     * @return 存储数据JSON字符串，如果失败返回空字符串
     */
    suspend fun getDeviceStorage(deviceId: String): String = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/deviceStorage/get?appid=8&deviceId=$deviceId"

        // Network errors, non-200 statuses and undecodable bodies all give "", the same as a
        // device with no stored data.
        try {
            val response = get(endpoint)
            if (response.code == 200) {
                // storage_data must be a JSON string. A nested object or array is not a String, so
                // the cast fails and the result is "".
                val responseMap = gson.fromJson(response.body, Map::class.java) as Map<*, *>
                (responseMap["storage_data"] as? String) ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 更新设备存储数据
     * 注意：必须在协程中调用
     *
     * @param deviceId 设备ID
     * @param storageData 存储数据JSON字符串
     * @return true 更新成功，false 更新失败
     */
    suspend fun updateDeviceStorage(deviceId: String, storageData: String): Boolean = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/deviceStorage/update"
        val payload = mapOf(
            "appid" to "8",
            "deviceId" to deviceId,
            "storage_data" to storageData
        )

        try {
            val response = post(endpoint, gson.toJson(payload))
            // Only exactly 200 counts; a 201 or 204 returns false.
            response.code == 200
        } catch (e: Exception) {
            false
        }
    }

    /**
     * App上报
     * 注意：必须在协程中调用
     *
     * @param report 上报内容
     * @param deviceId 设备ID
     * @return true 上报成功，false 上报失败
     */
    suspend fun appReport(report: String, deviceId: String): Boolean = withContext(Dispatchers.IO) {
        val endpoint = "$BASE_URL/api/v1/user-service/app/report"
        val payload = mapOf(
            "report" to report,
            "deviceId" to deviceId,
            "appId" to 8
        )
        // No try here, so network exceptions from post propagate to the caller instead of becoming
        // false.
        val response = post(endpoint, gson.toJson(payload))
        response.code == 200
    }

    /**
     * 解析后端返回的错误信息
     */
    private fun parseErrorMessage(jsonStr: String): String? {
        // Only sendVerificationCode's 400 branch uses this shortcut; it drops the errcode.
        return parseErrorInfo(jsonStr)?.message
    }

    /**
     * 解析后端返回的错误信息（包含错误码与消息）
     */
    internal fun parseErrorInfo(jsonStr: String): ErrorInfo? {
        return try {
            // An empty body makes fromJson return null, and the cast then throws, giving null
            // through the catch. A body that is a JSON array fails the same way.
            val result = gson.fromJson(jsonStr, Map::class.java) as Map<String, Any>
            // The expected shape is {"detail":{"errcode":"...","message":"..."}}. If detail is a
            // plain string, as in {"detail":"Not found"}, this is null and the result is an
            // ErrorInfo with both fields null, not null itself.
            val detail = result["detail"] as? Map<*, *>
            // A numeric errcode arrives as Double and fails the String cast, leaving errcode null.
            val errcode = detail?.get("errcode") as? String
            val message = detail?.get("message") as? String
            ErrorInfo(errcode, message)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 解析后的错误信息
     */
    data class ErrorInfo(
        val errcode: String?,
        val message: String?
    )

    /**
     * 发送 GET 请求
     *
     * @param urlStr 请求 URL
     * @return HttpResponse 响应结果
     */
    internal fun get(urlStr: String): HttpResponse {
        val url = URL(urlStr)
        /**
         * openConnection returns an HttpURLConnection for http and https URLs; no network traffic
         * happens until responseCode is read.
         */
        val conn = url.openConnection() as HttpURLConnection

        conn.requestMethod = "GET"
        /**
         * Both limits are 10 seconds; exceeding either throws a SocketTimeoutException, which get
         * does not catch.
         */
        conn.connectTimeout = 10000
        conn.readTimeout = 10000

        /**
         * Reading responseCode sends the request and blocks until the status line arrives.
         */
        val responseCode = conn.responseCode
        /**
         * A 2xx body is read from inputStream and any other status from errorStream, because
         * inputStream throws for error statuses. errorStream can be null when there is no body.
         */
        val inputStream = if (responseCode in 200..299) {
            conn.inputStream
        } else {
            conn.errorStream
        }

        if (inputStream == null) {
            // A missing stream becomes an empty body, which the JSON decoders in this object treat
            // as undecodable.
            return HttpResponse(responseCode, "")
        }

        /**
         * No charset is given, so the platform default decodes the body; post names UTF-8
         * explicitly.
         */
        val reader = BufferedReader(InputStreamReader(inputStream))
        val response = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            // readLine strips line endings and the lines are joined directly; JSON strings cannot
            // hold raw newlines, so decoding is unaffected.
            response.append(line)
        }
        reader.close()

        return HttpResponse(responseCode, response.toString())
    }

    /**
     * 发送 POST 请求
     *
     * @param urlStr 请求 URL
     * @param jsonBody JSON 请求体
     * @return HttpResponse 响应结果
     */
    internal fun post(urlStr: String, jsonBody: String?): HttpResponse {
        try {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection

            conn.requestMethod = "POST"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // Input is on by default; setting it also makes the intent explicit next to doOutput.
            conn.doInput = true
            conn.setRequestProperty("Content-Type", "application/json")

            // With a null body nothing is written and the POST goes out without content; every
            // caller here passes a serialized map.
            if (jsonBody != null) {
                conn.doOutput = true
                // Getting outputStream opens the connection, so connection failures can surface
                // here before any status is read.
                val writer = OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8)
                writer.write(jsonBody)
                writer.flush()
                writer.close()
            }

            // The request body is already written and closed, so reading the status completes the
            // exchange.
            val responseCode = conn.responseCode

            // Log response code for debugging
            android.util.Log.d("APIService", "post: HTTP ${conn.requestMethod} $urlStr, responseCode=$responseCode")

            // Same stream choice as in get: 2xx reads inputStream and other statuses read
            // errorStream, so error bodies stay available for parseErrorInfo.
            val inputStream = if (responseCode in 200..299) {
                conn.inputStream
            } else {
                // 对于错误状态码（如 400、401、500 等），使用 errorStream 读取响应体
                conn.errorStream
            }

            if (inputStream == null) {
                android.util.Log.w("APIService", "post: No response stream available for code=$responseCode")
                return HttpResponse(responseCode, "")
            }

            // The body is decoded as UTF-8, matching the encoding used for the request body.
            val reader = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8))
            val response = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
            reader.close()

            val responseBody = response.toString()
            // The log shows at most the first 200 characters of the body.
            android.util.Log.d("APIService", "post: Response body length=${responseBody.length}, preview=${responseBody.take(200)}")

            // Reaching here means the exchange finished; any status, including 4xx and 5xx, is
            // returned rather than thrown.
            return HttpResponse(responseCode, responseBody)
        } catch (e: Exception) {
            // The exception is logged and rethrown. Of the POST callers, createOrder, addFeedback,
            // registerDeviceSession, logoutDeviceSession and updateDeviceStorage catch it; the others
            // pass it to their caller.
            android.util.Log.e("APIService", "post: Exception in HTTP request to $urlStr", e)
            throw e
        }
    }

    /**
     * HTTP 响应数据类
     */
    data class HttpResponse(
        val code: Int,
        val body: String
    )
}
