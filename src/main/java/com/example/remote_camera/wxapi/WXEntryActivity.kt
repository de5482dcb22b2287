/*
 * Receives WeChat SDK callbacks for sign-in and payment, turns each result into a broadcast
 * limited to this app's own package, and then closes itself. onCreate and onNewIntent hand the
 * delivered intent to the shared API from WeChatManager, which calls back onResp. onResp routes by
 * response type to the auth or pay handler, and each handler builds an intent carrying a success
 * flag, an error message, and either an auth code or a numeric error code. To receive results,
 * listeners register for the two action strings.
 */
package com.example.remote_camera.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.example.remote_camera.util.WeChatManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信登录和支付回调处理 Activity
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    
    /**
     * Action strings and extra keys form the contract with the receivers, so any change here must
     * match the receiving side.
     */
    companion object {
        const val ACTION_WECHAT_LOGIN_RESULT = "com.example.remote_camera.WECHAT_LOGIN_RESULT"
        const val ACTION_WECHAT_PAY_RESULT = "com.example.remote_camera.WECHAT_PAY_RESULT"
        const val EXTRA_CODE = "code"
        const val EXTRA_SUCCESS = "success"
        const val EXTRA_ERROR = "error"
        const val EXTRA_ERR_CODE = "errCode"
    }
    
    /**
     * If this is null, the safe calls skip handleIntent, onResp never runs, and the activity is
     * neither finished nor does it broadcast anything.
     */
    private var wxApi: IWXAPI? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WeChatManager.getWXAPI()
        wxApi?.handleIntent(intent, this)
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this delivery instead of
        // the one that first created the activity.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }
    
    override fun onReq(req: BaseReq?) {
        Log.d("WXEntryActivity", "onReq: ${req?.type}")
    }
    
    override fun onResp(resp: BaseResp?) {
        Log.d("WXEntryActivity", "onResp: ${resp?.type}, errCode: ${resp?.errCode}")
        
        // A null response or an unmatched type broadcasts nothing, but the activity still finishes
        // below.
        when (resp?.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // 登录/授权回调
                val authResp = resp as? SendAuth.Resp
                // The safe cast yields null when the object is not a SendAuth.Resp, which the
                // handler reports as an empty response.
                handleAuthResponse(authResp)
            }
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                // 支付回调
                val payResp = resp as? PayResp
                handlePayResponse(payResp)
            }
        }
        
        // 关闭当前 Activity
        finish()
    }
    
    private fun handleAuthResponse(resp: SendAuth.Resp?) {
        // Every path sends exactly one login broadcast, so a waiting receiver always gets an
        // answer for an auth response.
        if (resp == null) {
            Log.e("WXEntryActivity", "Auth response is null")
            sendBroadcast(createResultIntent(false, null, "微信授权响应为空"))
            return
        }
        
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // 授权成功，获取 code
                val code = resp.code
                Log.d("WXEntryActivity", "WeChat auth success")
                // Only this branch carries a code; every failure branch sends a null code plus a
                // message.
                sendBroadcast(createResultIntent(true, code, null))
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                // 用户取消
                Log.d("WXEntryActivity", "WeChat auth cancelled by user")
                sendBroadcast(createResultIntent(false, null, "用户取消微信登录"))
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                // 授权被拒绝
                Log.d("WXEntryActivity", "WeChat auth denied by user")
                sendBroadcast(createResultIntent(false, null, "用户拒绝微信授权"))
            }
            else -> {
                // 其他错误
                Log.e("WXEntryActivity", "WeChat auth failed, errCode: ${resp.errCode}")
                sendBroadcast(createResultIntent(false, null, "微信登录失败，错误码: ${resp.errCode}"))
            }
        }
    }
    
    private fun handlePayResponse(resp: PayResp?) {
        if (resp == null) {
            Log.e("WXEntryActivity", "Pay response is null")
            // The error codes sent are -1 for a null response, 0 for success, -2 for cancel, and
            // the SDK's own errCode otherwise, so a failure with errCode -1 is indistinguishable
            // from a null response.
            sendBroadcast(createPayResultIntent(false, -1, "微信支付响应为空"))
            return
        }
        
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                Log.d("WXEntryActivity", "WeChat pay success")
                sendBroadcast(createPayResultIntent(true, 0, null))
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Log.d("WXEntryActivity", "WeChat pay cancelled by user")
                sendBroadcast(createPayResultIntent(false, -2, "用户取消支付"))
            }
            else -> {
                Log.e("WXEntryActivity", "WeChat pay failed, errCode: ${resp.errCode}")
                sendBroadcast(createPayResultIntent(false, resp.errCode, "微信支付失败，错误码: ${resp.errCode}"))
            }
        }
    }
    
    private fun createResultIntent(success: Boolean, code: String?, error: String?): Intent {
        return Intent(ACTION_WECHAT_LOGIN_RESULT).apply {
            // Restricting the intent to this package keeps other apps from receiving the code or
            // the payment outcome.
            setPackage(packageName)
            putExtra(EXTRA_SUCCESS, success)
            // A null String is still stored under its key, so receivers read null rather than a
            // missing extra.
            putExtra(EXTRA_CODE, code)
            putExtra(EXTRA_ERROR, error)
        }
    }
    
    private fun createPayResultIntent(success: Boolean, errCode: Int, error: String?): Intent {
        return Intent(ACTION_WECHAT_PAY_RESULT).apply {
            setPackage(packageName)
            putExtra(EXTRA_SUCCESS, success)
            putExtra(EXTRA_ERR_CODE, errCode)
            putExtra(EXTRA_ERROR, error)
        }
    }
}
