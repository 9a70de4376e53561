/*
 * Receives vivo push callbacks and turns them into the event maps the module emits to JS. RegId
 * callbacks always go to VivoPushEventCache. Notification clicks go straight to
 * VivoPushModule.instance when one exists and are cached otherwise. This class never calls the
 * SDK's initialize.
 */
package expo.modules.vivopush

import android.content.Context
import android.util.Log

import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

/**
 * VivoPushReceiver 接收器
 *
 * 继承 vivo SDK 的 OpenClientPushMessageReceiver，接收推送消息回调。
 * 只接收推送消息回调，不调用 SDK initialize（由 VivoPushModule 统一管理）。
 */
class VivoPushReceiver : OpenClientPushMessageReceiver() {

  companion object {
    private const val TAG = "VivoPushReceiver"
  }

  /**
   * 接收 RegId 回调
   *
   * 当设备成功绑定推送服务后，vivo SDK 会回调此方法返回 RegId。
   */
  override fun onReceiveRegId(context: Context?, regId: String?) {
    // This callback caches the event even when a module is live, and it reports success=true even
    // if a null regId became "".
    Log.d(TAG, "收到 regId: $regId")

    // 缓存 RegId 事件，确保 JS 侧能收到
    VivoPushEventCache.cacheEvent("onRegIdReceived", mapOf(
      "regId" to (regId ?: ""),
      "success" to true
    ))
  }

  /**
   * 接收通知点击回调
   *
   * 当用户点击推送通知时回调。
   */
  override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
    Log.d(TAG, "通知被点击: title=${msg?.title}, content=${msg?.content}")

    val data = buildNotificationData(msg)

    // 尝试发送事件，如果模块未初始化则缓存
    val moduleInstance = VivoPushModule.instance
    // This repeats sendEventSafe's check because that method is private to the module.
    if (moduleInstance != null) {
      moduleInstance.sendEventToJS("onNotificationClicked", data)
    } else {
      VivoPushEventCache.cacheEvent("onNotificationClicked", data)
    }
  }

  /**
   * 构建通知数据 Map
   *
   * @param msg UPS 通知消息
   * @return 通知数据 Map
   */
  private fun buildNotificationData(msg: UPSNotificationMessage?): Map<String, Any> {
    // A null message still yields all five keys with empty defaults, so JS always sees the same
    // shape.
    if (msg == null) {
      return mapOf(
        "title" to "",
        "content" to "",
        "skipType" to 0,
        "skipContent" to "",
        "params" to emptyMap<String, Any>()
      )
    }

    // 提取自定义参数
    val params = mutableMapOf<String, String>()
    // Keys and values are stringified. If reading throws, the map keeps whatever entries were
    // copied before the failure.
    try {
      msg.getParams()?.forEach { (key, value) ->
        params[key.toString()] = value.toString()
      }
    } catch (e: Exception) {
      Log.w(TAG, "提取自定义参数失败", e)
    }

    // Null text fields become "", while skipType is passed through as is.
    return mapOf(
      "title" to (msg.title ?: ""),
      "content" to (msg.content ?: ""),
      "skipType" to msg.skipType,
      "skipContent" to (msg.skipContent ?: ""),
      "params" to params
    )
  }
}
