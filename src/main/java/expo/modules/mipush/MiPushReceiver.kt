/*
 * Turns push SDK callbacks (notification clicks and arrivals, command results and registration
 * results) into named events with string-keyed maps, and forwards them to MiPushModule.instance
 * for JavaScript. While that instance is null, events are held in a shared, lock-guarded list.
 * replayPendingEvents must run once the module exists, to deliver that list in arrival order and
 * then empty it. Nullable SDK text fields are mostly replaced with empty strings.
 */
package expo.modules.mipush

import android.content.Context
import android.util.Log
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/**
 * 小米推送消息接收器。
 * 继承 PushMessageReceiver 处理推送相关回调。
 */
class MiPushReceiver : PushMessageReceiver() {

    companion object {
        private const val TAG = "MiPushReceiver"
        private const val MAX_PENDING_EVENTS = 50
        /**
         * Shared by all receiver instances and threads, and every access is inside
         * synchronized(pendingEvents).
         */
        private val pendingEvents = mutableListOf<Pair<String, Map<String, Any?>>>()

        /**
         * 若 Module 已初始化，重放并清空缓存事件。
         */
        fun replayPendingEvents() {
            // With no module yet, this returns without touching the cache, so the events stay
            // queued for a later call.
            val module = MiPushModule.instance ?: return
            val events: List<Pair<String, Map<String, Any?>>>
            // The list is copied and cleared under the lock and then sent outside it, so slow
            // delivery does not block sendEvent callers, and events cached in the meantime wait
            // for the next replay.
            synchronized(pendingEvents) {
                events = pendingEvents.toList()
                pendingEvents.clear()
            }
            events.forEach { (eventName, data) ->
                module.sendEventToJS(eventName, data)
            }
            if (events.isNotEmpty()) {
                Log.d(TAG, "已重放 ${events.size} 个缓存事件")
            }
        }

        /**
         * 统一发送事件：若 Module 已初始化则直接发送，否则缓存。
         */
        private fun sendEvent(eventName: String, data: Map<String, Any?>) {
            val module = MiPushModule.instance
            if (module != null) {
                module.sendEventToJS(eventName, data)
            } else {
                synchronized(pendingEvents) {
                    // Once 50 events are queued, new ones are dropped instead of replacing old
                    // ones: the 51st is discarded and the first 50 are kept.
                    if (pendingEvents.size < MAX_PENDING_EVENTS) {
                        pendingEvents.add(eventName to data)
                        Log.d(TAG, "事件已缓存: $eventName (共 ${pendingEvents.size} 个)")
                    } else {
                        Log.w(TAG, "缓存事件已满，丢弃: $eventName")
                    }
                }
            }
        }
    }

    /**
     * 消息被点击时回调（用户点击通知或穿透消息）。
     */
    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        Log.d(TAG, "通知被点击: messageId=${message.messageId}, title=${message.title}")

        val data = buildNotificationData(message)
        sendEvent("onNotificationClicked", data)
    }

    /**
     * 消息到达时回调（通知已到达设备）。
     */
    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        Log.d(TAG, "通知到达: messageId=${message.messageId}, title=${message.title}")

        val data = buildNotificationData(message)
        sendEvent("onNotificationArrived", data)
    }

    /**
     * 命令结果回调（如设置别名、设置标签等操作的结果）。
     */
    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        val command = message.command
        val resultCode = message.resultCode
        val reason = message.reason
        // Null arguments become an empty list, so the map and the regId lookup never see null.
        val commandArguments = message.commandArguments?.toList() ?: emptyList()

        Log.d(TAG, "命令结果: command=$command, resultCode=$resultCode, reason=$reason")

        val data = mapOf(
            "command" to command,
            "resultCode" to resultCode,
            "reason" to (reason ?: ""),
            "commandArguments" to commandArguments
        )
        sendEvent("onCommandResult", data)
    }

    /**
     * 注册结果回调。
     * resultCode == 0 表示注册成功。
     */
    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        val command = message.command
        val resultCode = message.resultCode
        val reason = message.reason
        val commandArguments = message.commandArguments?.toList() ?: emptyList()

        Log.d(TAG, "注册结果: command=$command, resultCode=$resultCode, reason=$reason")

        val data = mapOf(
            "command" to command,
            "resultCode" to resultCode,
            "reason" to (reason ?: ""),
            "commandArguments" to commandArguments,
            "regId" to if (resultCode == 0L && commandArguments.isNotEmpty()) commandArguments[0] else ""
        )
        sendEvent("onRegisterResult", data)
    }

    /**
     * 将 MiPushMessage 转换为可序列化的 Map。
     */
    private fun buildNotificationData(message: MiPushMessage): Map<String, Any?> = mapOf(
        "messageId" to (message.messageId ?: ""),
        "title" to (message.title ?: ""),
        "content" to (message.content ?: ""),
        "description" to (message.description ?: ""),
        "topic" to (message.topic ?: ""),
        "alias" to (message.alias ?: ""),
        "userAccount" to (message.userAccount ?: ""),
        "extra" to (message.extra ?: emptyMap<String, String>()),
        "isNotified" to message.isNotified,
        "notifyType" to message.notifyType
    )
}
