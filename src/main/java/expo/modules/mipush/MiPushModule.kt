/*
 * Bridges JavaScript calls to the static MiPushClient SDK and sends SDK results back to JavaScript
 * as events. Each AsyncFunction first resolves the React context, rejecting the promise with an
 * exception when it is null, and then forwards its arguments to MiPushClient. The getters turn
 * null SDK results into an empty string or an empty list. The companion's instance is set in
 * OnCreate and cleared in OnDestroy, so code outside the module, such as MiPushReceiver, can reach
 * the live module through sendEventToJS.
 */
package expo.modules.mipush

import android.util.Log
import com.xiaomi.mipush.sdk.MiPushClient
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * 小米推送 Expo Module
 * 
 * 功能：
 * - 注册推送服务
 * - 向 JS 层转发推送事件
 * - 管理别名、话题、用户账号
 * - 控制推送开关和通知清除
 */
class MiPushModule : Module() {

    companion object {
        private const val TAG = "MiPushModule"

        // 当前模块实例，供 MiPushReceiver 使用
        var instance: MiPushModule? = null
            /**
             * Only this class's lifecycle hooks change the reference; other classes can only read
             * it, and must handle null before creation and after destruction.
             */
            private set
    }

    override fun definition() = ModuleDefinition {
        Name("MiPushModule")

        // 定义事件类型
        Events("onNotificationClicked", "onNotificationArrived", "onCommandResult", "onRegisterResult")

        // 模块创建时
        OnCreate {
            // Assigned before replayPendingEvents runs, so anything that call forwards through
            // instance finds this module rather than null.
            instance = this@MiPushModule
            Log.d(TAG, "MiPushModule 已创建")
            // 回放暂存事件
            MiPushReceiver.replayPendingEvents()
        }

        // 模块销毁时
        OnDestroy {
            // Cleared so that later readers of instance see null instead of holding on to a
            // destroyed module.
            instance = null
            Log.d(TAG, "MiPushModule 已销毁")
        }

        // 注册推送
        AsyncFunction("registerPush") { appId: String, appKey: String ->
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            // The promise only shows that the call reached the SDK; the registration outcome is
            // not returned here.
            MiPushClient.registerPush(context, appId, appKey)
            Log.d(TAG, "registerPush 已调用, appId=$appId")
        }

        // 取消注册推送
        AsyncFunction("unregisterPush") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            MiPushClient.unregisterPush(context)
            Log.d(TAG, "unregisterPush 已调用")
        }

        // 开启推送
        AsyncFunction("enablePush") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            MiPushClient.enablePush(context)
            Log.d(TAG, "enablePush 已调用")
        }

        // 关闭推送
        AsyncFunction("disablePush") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            MiPushClient.disablePush(context)
            Log.d(TAG, "disablePush 已调用")
        }

        // 设置别名
        AsyncFunction("setAlias") { alias: String ->
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            // The third argument is passed as null here and in the alias, account and topic calls
            // below.
            MiPushClient.setAlias(context, alias, null)
            Log.d(TAG, "setAlias 已调用, alias=$alias")
        }

        // 取消别名
        AsyncFunction("unsetAlias") { alias: String ->
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            MiPushClient.unsetAlias(context, alias, null)
            Log.d(TAG, "unsetAlias 已调用, alias=$alias")
        }

        // 设置用户账号
        AsyncFunction("setUserAccount") { account: String ->
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            MiPushClient.setUserAccount(context, account, null)
            Log.d(TAG, "setUserAccount 已调用, account=$account")
        }

        // 取消用户账号
        AsyncFunction("unsetUserAccount") { account: String ->
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            MiPushClient.unsetUserAccount(context, account, null)
            Log.d(TAG, "unsetUserAccount 已调用, account=$account")
        }

        // 订阅话题
        AsyncFunction("subscribe") { topic: String ->
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            MiPushClient.subscribe(context, topic, null)
            Log.d(TAG, "subscribe 已调用, topic=$topic")
        }

        // 取消订阅话题
        AsyncFunction("unsubscribe") { topic: String ->
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            MiPushClient.unsubscribe(context, topic, null)
            Log.d(TAG, "unsubscribe 已调用, topic=$topic")
        }

        // 暂停推送
        AsyncFunction("pausePush") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            // As with resumePush, the second argument is passed as null.
            MiPushClient.pausePush(context, null)
            Log.d(TAG, "pausePush 已调用")
        }

        // 恢复推送
        AsyncFunction("resumePush") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            MiPushClient.resumePush(context, null)
            Log.d(TAG, "resumePush 已调用")
        }

        // 清除通知
        AsyncFunction("clearNotification") { notifyId: Int ->
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            // This overload takes an id and clears one notification; clearAllNotifications below
            // calls the overload without an id.
            MiPushClient.clearNotification(context, notifyId)
            Log.d(TAG, "clearNotification 已调用, notifyId=$notifyId")
        }

        // 获取 regId
        AsyncFunction("getRegId") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            val regId = MiPushClient.getRegId(context)
            Log.d(TAG, "getRegId=$regId")
            // A null regId becomes an empty string, so JavaScript always receives a string, and an
            // empty string means the SDK returned no id.
            regId ?: ""
        }

        // 获取所有别名
        AsyncFunction("getAllAlias") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            val aliases = MiPushClient.getAllAlias(context)
            // toList copies the SDK collection into a list, and null becomes an empty list, so
            // JavaScript always receives an array; getAllTopic and getAllUserAccount work the same
            // way.
            aliases?.toList() ?: emptyList<String>()
        }

        // 获取所有话题
        AsyncFunction("getAllTopic") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            val topics = MiPushClient.getAllTopic(context)
            topics?.toList() ?: emptyList<String>()
        }

        // 获取所有用户账号
        AsyncFunction("getAllUserAccount") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            val accounts = MiPushClient.getAllUserAccount(context)
            accounts?.toList() ?: emptyList<String>()
        }

        // 清除所有通知
        AsyncFunction("clearAllNotifications") {
            val context = appContext.reactContext ?: throw Exception("Context 不可用")
            // The call without a notifyId is the overload that clears all notifications, not just
            // one.
            MiPushClient.clearNotification(context)
            Log.d(TAG, "clearAllNotifications 已调用")
        }
    }

    /**
     * 发送事件到 JS 层
     */
    fun sendEventToJS(eventName: String, data: Map<String, Any?>) {
        // Failures are logged and swallowed rather than thrown, so a caller delivering an event is
        // not interrupted when sendEvent fails.
        try {
            sendEvent(eventName, data)
            Log.d(TAG, "事件已发送: $eventName")
        } catch (e: Exception) {
            Log.e(TAG, "发送事件失败: $eventName", e)
        }
    }
}
