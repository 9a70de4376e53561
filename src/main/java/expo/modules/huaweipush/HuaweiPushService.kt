/*
 * Receives HMS push callbacks and forwards new tokens, token errors and incoming messages to JS as
 * events through the static HuaweiPushModule.instance. When that instance is null, because the
 * module is not created yet or was destroyed, events are only logged and dropped. Upstream send
 * results are only logged.
 */
package expo.modules.huaweipush

import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

/**
 * Huawei Push Service
 *
 * 负责接收华为推送的回调事件，并转发到 JS 端
 */
class HuaweiPushService : HmsMessageService() {

  companion object {
    private const val TAG = "HuaweiPushService"
  }

  /**
   * Token 更新回调
   * 当获取到新 Token 或 Token 变化时触发
   */
  override fun onNewToken(token: String?) {
    super.onNewToken(token)
    Log.d(TAG, "收到新 Token: $token")

    // 转发到 JS 端
    token?.let { tokenStr ->
      HuaweiPushModule.instance?.sendEventToJS("onHuaweiToken", mapOf("token" to tokenStr))
    }
  }

  /**
   * Token 获取失败回调
   */
  override fun onTokenError(e: Exception?) {
    super.onTokenError(e)
    Log.e(TAG, "Token 获取失败", e)

    // The code is always -1; the message falls back to a default text when the exception or its
    // message is null.
    HuaweiPushModule.instance?.sendEventToJS("onHuaweiError", mapOf(
      "code" to -1,
      "message" to (e?.message ?: "Token 获取失败")
    ))
  }

  /**
   * 消息到达回调，转发 title、content、data
   */
  override fun onMessageReceived(remoteMessage: RemoteMessage?) {
    super.onMessageReceived(remoteMessage)
    Log.d(TAG, "收到推送消息")

    // A null message sends no event.
    remoteMessage?.let { message ->
      val data = message.data
      val title = message.notification?.title
      val content = message.notification?.body

      Log.d(TAG, "消息标题: $title, 内容: $content, 数据: $data")

      // Missing title, content or data become empty strings, since Map<String, Any> cannot hold
      // nulls.
      HuaweiPushModule.instance?.sendEventToJS("onHuaweiMessage", mapOf(
        "title" to (title ?: ""),
        "content" to (content ?: ""),
        "data" to (data ?: "")
      ))
    }
  }

  /**
   * 消息发送状态回调（上行消息）
   */
  override fun onMessageSent(msgId: String?) {
    super.onMessageSent(msgId)
    Log.d(TAG, "消息已发送: $msgId")
  }

  /**
   * 消息发送失败回调（上行消息）
   */
  override fun onSendError(msgId: String?, exception: Exception?) {
    super.onSendError(msgId, exception)
    Log.e(TAG, "消息发送失败: $msgId", exception)
  }
}
