/*
 * Receives callbacks from the Honor push SDK's message service and forwards new tokens and
 * pass-through messages to JS as events. sendEventSafe sends through the registered module, or
 * stores the event in HonorPushEventCache until the module's OnCreate replays it.
 */
package expo.modules.honorpush

import android.util.Log
import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg

/**
 * 荣耀推送消息服务
 * 继承 HonorMessageService，处理 Token 回调和消息接收。
 */
class HonorPushMessageService : HonorMessageService() {

    companion object {
        private const val TAG = "HonorPushMsgService"
        private const val MSG_TYPE_VOIP = 2
    }

    /**
     * Token 回调
     * 当 Token 成功获取或更新时触发
     */
    override fun onNewToken(token: String?) {
        Log.d(TAG, "收到新 Token: $token")
        // A null token goes out as an empty string, so listeners always get a string.
        val data = mapOf("token" to (token ?: ""))
        sendEventSafe("onTokenReceived", data)
    }

    /**
     * 收到透传消息
     * 当收到服务端透传消息时触发
     */
    override fun onMessageReceived(msg: HonorPushDataMsg?) {
        if (msg == null) {
            Log.w(TAG, "收到空消息")
            return
        }

        val msgType = msg.type
        // Null data becomes an empty string; isVoIP below is true only when type is 2.
        val data = msg.data ?: ""

        Log.d(TAG, "收到透传消息: type=$msgType, data=$data")

        // 构建事件数据
        val eventData = mapOf(
            "type" to msgType,
            "data" to data,
            "isVoIP" to (msgType == MSG_TYPE_VOIP)
        )
        sendEventSafe("onMessageReceived", eventData)
    }

    /**
     * 安全地发送事件到 JS 端
     * 如果模块未创建，则缓存事件
     */
    private fun sendEventSafe(eventName: String, data: Map<String, Any?>) {
        val module = HonorPushModule.instance
        if (module != null) {
            module.sendEventToJS(eventName, data)
        } else {
            // 模块未创建，缓存事件
            HonorPushEventCache.cacheEvent(eventName, data)
        }
    }
}
