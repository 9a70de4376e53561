/*
 * Receives OPPO pass-through push messages and forwards each to JS as an "onMessage" event, or
 * queues it in OppoPushEventCache when no OppoPushModule instance exists yet.
 */
package expo.modules.oppopush

import android.content.Context
import android.util.Log

import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService

/**
 * OPPO 透传消息回调服务
 */
class OppoPushCallbackService : DataMessageCallbackService() {

    companion object {
        private const val TAG = "OppoPushCallback"
    }

    /** 收到透传消息的回调 */
    override fun processMessage(context: Context?, dataMessage: DataMessage?) {
        // A null message gives an empty data string rather than skipping the event.
        val data = dataMessage?.toString() ?: ""
        Log.d(TAG, "收到透传消息: $data")
        // 模块已创建则直接发送，否则缓存透传消息事件
        val event = mapOf("data" to data, "source" to "DataMessageCallbackService")
        OppoPushModule.instance?.sendEventToJS("onMessage", event) ?: OppoPushEventCache.cacheEvent("onMessage", event)
    }
}
