/*
 * Exposes the Honor push client to JS as an Expo module. Most async functions only start an SDK
 * call and return; results come back later through callback classes as events such as
 * onTokenReceived. The companion instance, set in OnCreate and cleared in OnDestroy, decides
 * whether events go straight to JS or into HonorPushEventCache.
 */
package expo.modules.honorpush

import android.util.Log
import com.hihonor.push.sdk.HonorPushClient
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * 荣耀推送 Expo 模块
 * 提供 Token 管理、查询是否支持官方推送、删除Token、通知开关控制 功能
 * 与 JS 端通过事件进行通信
 */
class HonorPushModule : Module() {

    companion object {
        private const val TAG = "HonorPushModule"

        // Module 实例引用，供消息服务和事件缓存使用
        var instance: HonorPushModule? = null
            /**
             * Only the lifecycle blocks below assign it; other classes just read it.
             */
            private set
    }

    override fun definition() = ModuleDefinition {
        Name("HonorPushModule")

        // 定义事件名称
        Events("onTokenReceived", "onMessageReceived", "onNotificationClicked", "onNotificationCenterStatus")

        // 模块生命周期
        OnCreate {
            // Set before replaying, since replayPendingEvents returns early while instance is null
            // and would leave cached events in place.
            instance = this@HonorPushModule
            Log.d(TAG, "HonorPushModule 已创建")
            // 重放缓存的事件
            HonorPushEventCache.replayPendingEvents()
        }
        OnDestroy {
            // After this, events from the message service and callbacks are cached again instead
            // of sent.
            instance = null
            Log.d(TAG, "HonorPushModule 已销毁")
        }

        // 初始化 SDK
        AsyncFunction("initialize") { ->
            val context = appContext.reactContext ?: throw Exception("Context 不可用")

            try {
                // Errors are logged and rethrown so the JS call rejects.
                HonorPushClient.getInstance().init(context, false)
                Log.d(TAG, "initialize 已调用")
            } catch (e: Exception) {
                Log.e(TAG, "initialize 失败", e)
                throw e
            }
        }

        // 获取 Token，结果通过 onTokenReceived 事件返回
        AsyncFunction("getToken") { ->
            if (appContext.reactContext == null) {
                throw Exception("Context 不可用")
            }

            // Returns once the request is made; the token or error arrives later as
            // onTokenReceived.
            HonorPushClient.getInstance().getPushToken(
                HonorPushTokenCallback(this@HonorPushModule)
            )
            Log.d(TAG, "getToken 已调用")
        }

        // 删除 Token
        AsyncFunction("deleteToken") { ->
            if (appContext.reactContext == null) {
                throw Exception("Context 不可用")
            }

            // No event reports the outcome; HonorPushDeleteTokenCallback only logs it.
            HonorPushClient.getInstance().deletePushToken(
                HonorPushDeleteTokenCallback()
            )
            Log.d(TAG, "deleteToken 已调用")
        }

        // 是否支持荣耀推送
        Function("isSupportPush") { ->
            val context = appContext.reactContext
            // Without a context the answer is false rather than an error, unlike the async
            // functions.
            if (context == null) return@Function false
            val isSupport = HonorPushClient.getInstance().checkSupportHonorPush(context)
            Log.d(TAG, "isSupportPush=$isSupport")
            isSupport
        }

        // 查询通知开关状态，结果通过 onNotificationCenterStatus 事件返回
        AsyncFunction("getNotificationCenterStatus") { ->
            if (appContext.reactContext == null) {
                throw Exception("Context 不可用")
            }

            // The result arrives later as onNotificationCenterStatus with enabled and success
            // fields.
            HonorPushClient.getInstance().getNotificationCenterStatus(
                HonorPushNotificationStatusCallback(this@HonorPushModule)
            )
            Log.d(TAG, "getNotificationCenterStatus 已调用")
        }

        // 开启通知
        AsyncFunction("turnOnNotificationCenter") { ->
            if (appContext.reactContext == null) {
                throw Exception("Context 不可用")
            }

            // The outcome is only logged by HonorPushTurnOnCallback; no event is sent, and the
            // same holds for turning off below.
            HonorPushClient.getInstance().turnOnNotificationCenter(
                HonorPushTurnOnCallback()
            )
            Log.d(TAG, "turnOnNotificationCenter 已调用")
        }

        // 关闭通知
        AsyncFunction("turnOffNotificationCenter") { ->
            if (appContext.reactContext == null) {
                throw Exception("Context 不可用")
            }

            HonorPushClient.getInstance().turnOffNotificationCenter(
                HonorPushTurnOffCallback()
            )
            Log.d(TAG, "turnOffNotificationCenter 已调用")
        }
    }

    /**
     * 安全地发送事件到 JS 端
     * 如果模块未创建，则缓存事件
     */
    internal fun sendEventSafe(eventName: String, data: Map<String, Any?>) {
        // Goes through the companion instance rather than this object, so a callback holding a
        // destroyed module caches its event instead.
        val module = instance
        if (module != null) {
            module.sendEventToJS(eventName, data)
        } else {
            HonorPushEventCache.cacheEvent(eventName, data)
        }
    }

    /**
     * 发送事件到 JS 端
     */
    fun sendEventToJS(eventName: String, data: Map<String, Any?>) {
        try {
            // Send errors are logged and swallowed, so neither the caller nor the event cache sees
            // them.
            sendEvent(eventName, data)
            Log.d(TAG, "事件已发送: $eventName")
        } catch (e: Exception) {
            Log.e(TAG, "发送事件失败: $eventName", e)
        }
    }

}
