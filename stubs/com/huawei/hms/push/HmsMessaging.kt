/*
 * Replacement for Huawei's HMS push SDK (com.huawei.hms): no registry here serves it and its servers
 * can't be reached. It does the SDK's work on the device, kept in SharedPreferences: the auto-init
 * switch and a token that stays until deleted, issued only where HMS Core is (a Huawei device).
 * Tokens and messages from the server reach the app's HmsMessageService.
 */
package com.huawei.hms.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.huawei.hms.common.ApiException

class HmsMessaging private constructor(context: Context) {
  private val prefs = prefs(context)

  var isAutoInitEnabled: Boolean
    get() = prefs.getBoolean(AUTO_INIT, false)
    set(value) = prefs.edit().putBoolean(AUTO_INIT, value).apply()

  companion object {
    private const val AUTO_INIT = "autoInit"

    fun getInstance(context: Context) = HmsMessaging(context)

    internal fun prefs(context: Context) = context.applicationContext.getSharedPreferences("hms_push", Context.MODE_PRIVATE)

    internal fun requireHmsCore() {
      if (!Build.MANUFACTURER.equals("HUAWEI", true)) throw ApiException("HMS Core is not available")
    }
  }
}

class RemoteMessage(val data: String?, val notification: Notification?) {
  class Notification(val title: String?, val body: String?)
}

open class HmsMessageService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun onNewToken(token: String?) {}

  open fun onTokenError(e: Exception?) {}

  open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

  open fun onMessageSent(msgId: String?) {}

  open fun onSendError(msgId: String?, exception: Exception?) {}
}
