/*
 * Handles OPPO pass-through messages from the compatible callback service, sending them to JS as
 * "onMessage" or caching them until the module exists.
 */
package expo.modules.oppopush

import android.content.Context
import android.util.Log

import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService

/**
 * OPPO 兼容消息回调服务
 */
class OppoPushCompatService : CompatibleDataMessageCallbackService() {

    companion object {
        private const val TAG = "OppoPushCompat"
    }

    override fun processMessage(context: Context?, dataMessage: DataMessage?) {
        val data = dataMessage?.toString() ?: ""
        Log.d(TAG, "收到透传消息(compat): $data")
        // 模块已创建则直接发送，否则缓存透传消息事件
        val event = mapOf("data" to data, "source" to "CompatibleDataMessageCallbackService")
        OppoPushModule.instance?.sendEventToJS("onMessage", event) ?: OppoPushEventCache.cacheEvent("onMessage", event)
    }
}
