package expo.modules.huaweipush

import android.util.Log
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.huawei.hms.push.HmsMessaging
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Huawei Push Expo Module
 *
 * 核心功能：
 * - 初始化推送 (initPush)
 * - 获取推送 Token (getToken)
 * - 删除推送 Token (deleteToken)
 * - 打开推送开关 (turnOnPush)
 * - 关闭推送开关 (turnOffPush)
 *
 * 事件监听：
 * - onHuaweiToken: Token 获取成功
 * - onHuaweiMessage: 收到推送消息
 * - onHuaweiError: Token 获取失败
 */
class HuaweiPushModule : Module() {

  companion object {
    private const val TAG = "HuaweiPushModule"

    /**
     * 全局单例实例，供 HuaweiPushService 发送事件使用
     */
    var instance: HuaweiPushModule? = null
  }

  override fun definition() = ModuleDefinition {
    Name("HuaweiPushModule")

    // 定义可监听的事件
    Events("onHuaweiToken", "onHuaweiMessage", "onHuaweiError")

    // 模块创建时的生命周期回调
    OnCreate {
      // Stored so HuaweiPushService, which has no reference to the module, can emit events through
      // it. Only the most recently created module is held.
      instance = this@HuaweiPushModule
      Log.d(TAG, "HuaweiPushModule 已创建")
    }

    // 模块销毁时的生命周期回调
    OnDestroy {
      // Cleared so that service callbacks after teardown skip their events instead of emitting
      // through a destroyed module.
      instance = null
      Log.d(TAG, "HuaweiPushModule 已销毁")
    }

    /**
     * 初始化推送服务
     * 对应 JS 方法: initPush()
     */
    AsyncFunction("initPush") {
      // With no React context this throws, and the JS promise rejects rather than resolving.
      val context = appContext.reactContext ?: throw Exception("Context 不可用")

      // 开启推送服务
      HmsMessaging.getInstance(context).isAutoInitEnabled = true
      Log.d(TAG, "initPush 已调用")
    }

    /**
     * 获取推送 Token
     * 对应 JS 方法: getToken()
     *
     * @return String - 推送 Token 字符串，失败返回空字符串
     */
    AsyncFunction("getToken") {
      val context = appContext.reactContext ?: throw Exception("Context 不可用")
      // Only ApiException is caught and turned into an empty string. A null token also gives an
      // empty string, so JS cannot tell the two apart. Any other exception rejects the promise.
      try {
        val token = HmsInstanceId.getInstance(context).getToken(
          context.packageName, "HCM"
        )
        Log.d(TAG, "getToken=" + (token ?: ""))
        token ?: ""
      } catch (e: ApiException) {
        Log.e(TAG, "获取 Token 失败", e)
        ""
      }
    }

    /**
     * 删除推送 Token
     * 对应 JS 方法: deleteToken()
     */
    AsyncFunction("deleteToken") {
      val context = appContext.reactContext ?: throw Exception("Context 不可用")
      // Failure is only logged, and the JS promise resolves either way.
      try {
        HmsInstanceId.getInstance(context).deleteToken(
          context.packageName, "HCM"
        )
        Log.d(TAG, "deleteToken 已调用")
      } catch (e: ApiException) {
        Log.e(TAG, "删除 Token 失败", e)
      }
    }

    /**
     * 打开推送开关
     * 对应 JS 方法: turnOnPush()
     */
    AsyncFunction("turnOnPush") {
      val context = appContext.reactContext ?: throw Exception("Context 不可用")
      // This sets the same flag as initPush, so the two calls have the same effect.
      HmsMessaging.getInstance(context).isAutoInitEnabled = true
      Log.d(TAG, "turnOnPush 已调用")
    }

    /**
     * 关闭推送开关
     * 对应 JS 方法: turnOffPush()
     */
    AsyncFunction("turnOffPush") {
      val context = appContext.reactContext ?: throw Exception("Context 不可用")
      HmsMessaging.getInstance(context).isAutoInitEnabled = false
      Log.d(TAG, "turnOffPush 已调用")
    }
  }

  /**
   * 发送事件到 JS 端
   * 供 HuaweiPushService 调用
   *
   * @param eventName 事件名称
   * @param data 事件数据（Map 类型，用于序列化到 JS）
   */
  fun sendEventToJS(eventName: String, data: Map<String, Any>) {
    // Errors are caught so that a failed emit never escapes into the service callbacks that call
    // this.
    try {
      sendEvent(eventName, data)
      Log.d(TAG, "事件已发送: $eventName")
    } catch (e: Exception) {
      Log.e(TAG, "发送事件失败: $eventName", e)
    }
  }
}
