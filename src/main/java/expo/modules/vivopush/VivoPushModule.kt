/*
 * Wraps the vivo PushClient for JavaScript through four async functions: initialize, turnOnPush,
 * turnOffPush and getRegId. Only initialize reports its outcome by resolving or rejecting; the
 * other three resolve once the request is issued, and the SDK result comes back later as an event.
 * The companion `instance` refers to the live module between OnCreate and OnDestroy. sendEventSafe
 * uses it to emit an event, or hands the event to VivoPushEventCache.cacheEvent when no module
 * exists.
 */
package expo.modules.vivopush

import android.util.Log

import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * VivoPushModule Expo Module
 *
 * Expo Modules API 模块定义
 * ← JS 方向：暴露 initialize(), turnOnPush(), turnOffPush(), getRegId()
 * → JS 方向：发射 onTurnOnResult, onTurnOffResult, onRegIdReceived, onNotificationClicked, onNotificationArrived
 */
class VivoPushModule : Module() {
  companion object {
    private const val TAG = "VivoPushModule"
    /**
     * This is a shared static handle that VivoPushReceiver also reads. Its private setter means
     * only this class assigns it.
     */
    var instance: VivoPushModule? = null
      private set
  }

  override fun definition() = ModuleDefinition {
    Name("VivoPushModule")

    Events(
      "onTurnOnResult",
      "onTurnOffResult",
      "onRegIdReceived",
      "onNotificationClicked",
      "onNotificationArrived"
    )

    OnCreate {
      // The instance is assigned before the replay call, so any send that reads it during the
      // replay finds it non-null.
      instance = this@VivoPushModule
      Log.d(TAG, "VivoPushModule 已创建")
      // 重放待发送的缓存事件
      VivoPushEventCache.replayPendingEvents()
    }

    OnDestroy {
      // From here on, sendEventSafe and the receiver's click handler cache events instead of
      // sending them.
      instance = null
      Log.d(TAG, "VivoPushModule 已销毁")
    }

    // A missing React context makes the promise reject. SDK exceptions are logged and then
    // rethrown so the caller sees the failure.
    AsyncFunction("initialize") { agreePrivacyStatement: Boolean ->
      val context = appContext.reactContext
        ?: throw Exception("Context 不可用")

      try {
        val pushConfig = PushConfig.Builder()
          .agreePrivacyStatement(agreePrivacyStatement)
          .build()

        PushClient.getInstance(context).initialize(pushConfig)
        Log.d(TAG, "initialize 已调用, agreePrivacy=$agreePrivacyStatement")
      } catch (e: Exception) {
        Log.e(TAG, "initialize 失败", e)
        throw e
      }
    }

    AsyncFunction("turnOnPush") {
      val context = appContext.reactContext
        ?: throw Exception("Context 不可用")

      // The state code arrives later through onStateChanged and is forwarded unchanged as
      // onTurnOnResult.
      PushClient.getInstance(context).turnOnPush(object : IPushActionListener {
        override fun onStateChanged(state: Int) {
          Log.d(TAG, "turnOnPush 结果: state=$state")
          sendEventSafe("onTurnOnResult", mapOf(
            "state" to state
          ))
        }
      })
      Log.d(TAG, "turnOnPush 已调用")
    }

    AsyncFunction("turnOffPush") {
      val context = appContext.reactContext
        ?: throw Exception("Context 不可用")

      // This mirrors turnOnPush, but the state is emitted as onTurnOffResult.
      PushClient.getInstance(context).turnOffPush(object : IPushActionListener {
        override fun onStateChanged(state: Int) {
          Log.d(TAG, "turnOffPush 结果: state=$state")
          sendEventSafe("onTurnOffResult", mapOf(
            "state" to state
          ))
        }
      })
      Log.d(TAG, "turnOffPush 已调用")
    }

    AsyncFunction("getRegId") {
      val context = appContext.reactContext
        ?: throw Exception("Context 不可用")

      // The regId is never returned as the promise value, so JS must listen for onRegIdReceived.
      PushClient.getInstance(context).getRegId(object : IPushQueryActionListener {
        override fun onSuccess(regId: String?) {
          // A null regId becomes an empty string, and success is derived from emptiness, so "abc"
          // gives success=true while null gives success=false.
          val id = regId ?: ""
          Log.d(TAG, "getRegId 成功: regId=$id")
          sendEventSafe("onRegIdReceived", mapOf(
            "regId" to id,
            "success" to id.isNotEmpty()
          ))
        }

        override fun onFail(errorCode: Int) {
          Log.e(TAG, "getRegId 失败: errorCode=$errorCode")
          // Failures reuse the same event name, so listeners tell them apart by success=false and
          // the added errorCode.
          sendEventSafe("onRegIdReceived", mapOf(
            "regId" to "",
            "success" to false,
            "errorCode" to errorCode
          ))
        }
      })
      Log.d(TAG, "getRegId 已调用")
    }
  }

  /**
   * 安全发送事件，如果模块实例为 null 则缓存事件
   */
  private fun sendEventSafe(eventName: String, data: Map<String, Any?>) {
    // The instance is read once into a local, so the null check and the call use the same
    // reference.
    val inst = instance
    if (inst != null) {
      inst.sendEventToJS(eventName, data)
    } else {
      VivoPushEventCache.cacheEvent(eventName, data)
    }
  }

  /**
   * 发送事件到 JS
   *
   * @param eventName 事件名称
   * @param data 事件数据
   */
  fun sendEventToJS(eventName: String, data: Map<String, Any?>) {
    // Errors from sendEvent are only logged. Callers, the receiver included, never see them, and
    // the event is not cached.
    try {
      sendEvent(eventName, data)
      Log.d(TAG, "事件已发送: $eventName")
    } catch (e: Exception) {
      Log.e(TAG, "发送事件失败: $eventName", e)
    }
  }
}
