/*
 * Forwards the result of the token request to JS as onTokenReceived, the same event the message
 * service sends for new tokens.
 */
package expo.modules.honorpush

import android.util.Log
import com.hihonor.push.sdk.HonorPushCallback

/**
 * 获取 Token 的异步回调
 */
class HonorPushTokenCallback(
    private val owner: HonorPushModule
) : HonorPushCallback<String> {

    override fun onSuccess(token: String?) {
        Log.d("HonorPushModule", "getToken 成功: token=$token")
        owner.sendEventSafe("onTokenReceived", mapOf("token" to (token ?: "")))
    }

    override fun onFailure(errorCode: Int, errorString: String?) {
        // Failure still sends onTokenReceived, with an empty token plus error fields, so listeners
        // must check for error.
        Log.e("HonorPushModule", "getToken 失败: code=$errorCode, msg=$errorString")
        // 发送错误事件，让 JS 端知道获取失败
        owner.sendEventSafe(
            "onTokenReceived", mapOf(
            "token" to "",
            "error" to (errorString ?: "未知错误"),
            "errorCode" to errorCode
        )
        )
    }
}
