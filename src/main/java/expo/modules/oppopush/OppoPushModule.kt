/*
 * Bridges the OPPO push SDK (HeytapPushManager) to JavaScript as an Expo module named
 * OppoPushModule. Most JS functions only start an SDK call and resolve with no value. Results come
 * back later through the ICallBackResultService object that registerPush installs, and each
 * callback becomes a JS event. The companion `instance` is set in OnCreate and cleared in
 * OnDestroy. sendEventSafe checks it, sending to the live module or caching in OppoPushEventCache,
 * and OnCreate replays that cache.
 */
package expo.modules.oppopush

import android.util.Log
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * OPPO Push Expo 模块
 *
 * 功能：
 * - 推送注册/反注册
 * - 推送状态管理
 * - 通知控制
 * - 事件回调
 */
class OppoPushModule : Module() {

    /**
     * Callbacks can outlive the module object that registered them, so they find the current
     * module through this static slot rather than through the object that created them.
     */
    companion object {
        private const val TAG = "OppoPushModule"

        // 模块实例（用于事件发送）
        var instance: OppoPushModule? = null
            /**
             * Only the OnCreate and OnDestroy handlers write this, so its value tracks the
             * module's lifecycle.
             */
            private set
    }

    override fun definition() = ModuleDefinition {
        Name("OppoPushModule")

        // 定义事件
        Events(
            "onRegister",
            "onUnRegister",
            "onError",
            "onGetPushStatus",
            "onGetNotificationStatus",
            "onSetPushTime",
            "onMessage"
        )

        // 模块创建时
        OnCreate {
            // Assigned before the replay, so any event raised from this point goes straight to
            // this module instead of joining the cache being drained.
            instance = this@OppoPushModule
            Log.d(TAG, "OppoPushModule 已创建")
            // 重播事件缓存中的待发送事件（事件回调可能在模块创建前到达）
            OppoPushEventCache.replayPendingEvents()
        }

        // 模块销毁时
        OnDestroy {
            // From here on, sendEventSafe finds null and caches events until a new module instance
            // is created.
            instance = null
            Log.d(TAG, "OppoPushModule 已销毁")
        }

        // ==================== 初始化相关 ====================

        /**
         * 初始化推送 SDK
         * @param enableLog 是否启用日志
         */
        AsyncFunction("initPush") { enableLog: Boolean ->
            val context = appContext.reactContext
                ?: throw Exception("Context 不可用")

            // Throws above, rejecting the JS promise, when no React context exists.
            HeytapPushManager.init(context, enableLog)
            Log.d(TAG, "initPush 已调用, enableLog=$enableLog")
        }

        /**
         * 检查设备是否支持推送
         * @return 是否支持
         */
        Function("isSupportPush") {
            // Unlike the async functions, this returns false instead of throwing when the context
            // is missing.
            val context = appContext.reactContext ?: return@Function false
            val support = HeytapPushManager.isSupportPush(context)
            Log.d(TAG, "isSupportPush=$support")
            support
        }

        // ==================== 注册相关 ====================

        /**
         * 注册推送
         * @param appKey OPPO 推送 AppKey
         * @param appSecret OPPO 推送 AppSecret
         */
        AsyncFunction("registerPush") { appKey: String, appSecret: String ->
            val context = appContext.reactContext
                ?: throw Exception("Context 不可用")

            // A new callback object is created on every call; all its events go through
            // sendEventSafe, so they reach whichever module is current, not necessarily this one.
            HeytapPushManager.register(context, appKey, appSecret, createCallbackService())
            Log.d(TAG, "registerPush 已调用, appKey=$appKey")
        }

        /**
         * 取消注册推送
         */
        AsyncFunction("unRegisterPush") {
            // Resolves at once with no value; the outcome arrives only if the SDK invokes
            // onUnRegister, which emits the onUnRegister event.
            HeytapPushManager.unRegister()
            Log.d(TAG, "unRegisterPush 已调用")
        }

        /**
         * 获取注册状态
         */
        AsyncFunction("getRegister") {
            // The promise carries no result; anything the SDK reports comes back only as one of
            // the declared events.
            HeytapPushManager.getRegister()
            Log.d(TAG, "getRegister 已调用")
        }

        /**
         * 获取 RegistrationId
         * @return RegistrationId，可能为空字符串
         */
        AsyncFunction("getRegisterID") {
            // Null is mapped to "", so JS always receives a string and must treat "" as "no ID
            // yet".
            val id = HeytapPushManager.getRegisterID() ?: ""
            Log.d(TAG, "getRegisterID=$id")
            id
        }

        // ==================== 推送状态管理 ====================

        /**
         * 暂停推送
         */
        AsyncFunction("pausePush") {
            HeytapPushManager.pausePush()
            Log.d(TAG, "pausePush 已调用")
        }

        /**
         * 恢复推送
         */
        AsyncFunction("resumePush") {
            HeytapPushManager.resumePush()
            Log.d(TAG, "resumePush 已调用")
        }

        /**
         * 获取推送状态
         */
        AsyncFunction("getPushStatus") {
            // No status is returned here; the value arrives in the onGetPushStatus event as
            // {responseCode, status}.
            HeytapPushManager.getPushStatus()
            Log.d(TAG, "getPushStatus 已调用")
        }

        /**
         * 清除所有通知
         */
        AsyncFunction("clearNotifications") {
            HeytapPushManager.clearNotifications()
            Log.d(TAG, "clearNotifications 已调用")
        }

        // ==================== 通知控制 ====================

        /**
         * 设置通知类型
         * @param type 通知类型
         */
        AsyncFunction("setNotificationType") { type: Int ->
            HeytapPushManager.setNotificationType(type)
            // The integer is passed through unchecked; this code does not validate its meaning or
            // range.
            Log.d(TAG, "setNotificationType 已调用, type=$type")
        }

        /**
         * 清除通知类型
         */
        AsyncFunction("clearNotificationType") {
            HeytapPushManager.clearNotificationType()
            Log.d(TAG, "clearNotificationType 已调用")
        }

        /**
         * 请求通知权限
         */
        AsyncFunction("requestNotificationPermission") {
            HeytapPushManager.requestNotificationPermission()
            Log.d(TAG, "requestNotificationPermission 已调用")
        }

        /**
         * 打开通知设置
         */
        AsyncFunction("openNotificationSetting") {
            HeytapPushManager.openNotificationSettings()
            Log.d(TAG, "openNotificationSettings 已调用")
        }

        /**
         * 获取通知状态
         */
        AsyncFunction("getNotificationStatus") {
            // Like getPushStatus, the result arrives later as the onGetNotificationStatus event.
            HeytapPushManager.getNotificationStatus()
            Log.d(TAG, "getNotificationStatus 已调用")
        }

        // ==================== 推送时间控制 ====================

        /**
         * 设置推送时间段
         * @param weekDays 星期几
         * @param startHour 开始小时
         * @param startMin 开始分钟
         * @param endHour 结束小时
         * @param endMin 结束分钟
         */
        AsyncFunction("setPushTime") { weekDays: List<Int>,
                                       startHour: Int,
                                       startMin: Int,
                                       endHour: Int,
                                       endMin: Int ->
            HeytapPushManager.setPushTime(
                weekDays,
                startHour,
                startMin,
                endHour,
                endMin
            )
            // The list and hour/minute values are forwarded unchanged with no range checks here;
            // the SDK's answer comes back as the onSetPushTime event.
            Log.d(TAG, "setPushTime 已调用")
        }

        /**
         * 获取 SDK 版本号
         * @return SDK 版本号
         */
        Function("getSDKVersion") {
            // A synchronous Function, so JS gets the SDK version value directly rather than
            // through a promise.
            HeytapPushManager.getSDKVersionCode()
        }
    }

    // ==================== 事件回调处理 ====================

    private fun createCallbackService(): ICallBackResultService {
        // Each override flattens its arguments into a map. Null strings become "" because
        // sendEventSafe only accepts non-null values.
        return object : ICallBackResultService {
            override fun onRegister(
                responseCode: Int,
                registerID: String?,
                packageName: String?,
                miniProgramPkg: String?
            ) {
                Log.d(TAG, "onRegister: code=$responseCode, regId=$registerID")
                // For example, onRegister(0, null, "pkg", null) emits {responseCode: 0,
                // registerID: "", packageName: "pkg", miniProgramPkg: ""}.
                sendEventSafe("onRegister", mapOf(
                    "responseCode" to responseCode,
                    "registerID" to (registerID ?: ""),
                    "packageName" to (packageName ?: ""),
                    "miniProgramPkg" to (miniProgramPkg ?: "")
                ))
            }

            /**
             * Carries no registration ID, only the response code and package fields.
             */
            override fun onUnRegister(
                responseCode: Int,
                packageName: String?,
                miniProgramPkg: String?
            ) {
                Log.d(TAG, "onUnRegister: code=$responseCode")
                sendEventSafe("onUnRegister", mapOf(
                    "responseCode" to responseCode,
                    "packageName" to (packageName ?: ""),
                    "miniProgramPkg" to (miniProgramPkg ?: "")
                ))
            }

            /**
             * Uses the key errorCode rather than responseCode, so JS listeners must read a
             * different field for errors.
             */
            override fun onError(
                errorCode: Int,
                message: String?,
                packageName: String?,
                miniProgramPkg: String?
            ) {
                // Logged at error level, unlike the other callbacks, so SDK failures stand out in
                // logcat.
                Log.e(TAG, "onError: code=$errorCode, msg=$message")
                sendEventSafe("onError", mapOf(
                    "errorCode" to errorCode,
                    "message" to (message ?: ""),
                    "packageName" to (packageName ?: ""),
                    "miniProgramPkg" to (miniProgramPkg ?: "")
                ))
            }

            /**
             * Both values are plain Ints and are sent without any nulls to replace.
             */
            override fun onGetPushStatus(
                responseCode: Int,
                status: Int
            ) {
                Log.d(TAG, "onGetPushStatus: code=$responseCode, status=$status")
                sendEventSafe("onGetPushStatus", mapOf(
                    "responseCode" to responseCode,
                    "status" to status
                ))
            }

            /**
             * Same shape as onGetPushStatus: {responseCode, status}.
             */
            override fun onGetNotificationStatus(
                responseCode: Int,
                status: Int
            ) {
                Log.d(TAG, "onGetNotificationStatus: code=$responseCode, status=$status")
                sendEventSafe("onGetNotificationStatus", mapOf(
                    "responseCode" to responseCode,
                    "status" to status
                ))
            }

            /**
             * The pushTime string is forwarded as received, or "" when null.
             */
            override fun onSetPushTime(
                responseCode: Int,
                pushTime: String?
            ) {
                Log.d(TAG, "onSetPushTime: code=$responseCode, pushTime=$pushTime")
                sendEventSafe("onSetPushTime", mapOf(
                    "responseCode" to responseCode,
                    "pushTime" to (pushTime ?: "")
                ))
            }
        }
    }

    /**
     * 安全发送事件（模块已创建则通过当前实例发送，否则缓存）
     */
    private fun sendEventSafe(eventName: String, data: Map<String, Any>) {
        // Copied to a local because `instance` is a mutable property that OnDestroy can clear.
        // Kotlin will not smart-cast it, and the local keeps the null check and the call on the
        // same value.
        val module = instance
        if (module != null) {
            // Calls the current instance, which may be a different object from the one whose
            // callback produced the event.
            module.sendEventToJS(eventName, data)
        } else {
            // 模块尚未创建，缓存事件等待后续发送
            OppoPushEventCache.cacheEvent(eventName, data)
        }
    }

    /**
     * 发送事件到 JavaScript
     */
    fun sendEventToJS(eventName: String, data: Map<String, Any?>) {
        // Exceptions are caught and only logged, so the failing event is lost rather than cached
        // or rethrown into the SDK's callback.
        try {
            sendEvent(eventName, data)
            Log.d(TAG, "事件已发送: $eventName")
        } catch (e: Exception) {
            Log.e(TAG, "发送事件失败: $eventName", e)
        }
    }
}
