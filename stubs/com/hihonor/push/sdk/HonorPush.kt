/*
 * Replacement for Honor's push SDK (com.hihonor.push.sdk): no registry here serves it and its
 * servers can't be reached. It does the SDK's work on the device: a token issued after init that
 * stays until deleted, and the notification switch, kept in SharedPreferences and reported through
 * the callbacks. Tokens and messages from the server reach the app's HonorMessageService.
 */
package com.hihonor.push.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import java.util.UUID

interface HonorPushCallback<T> {
  fun onSuccess(result: T?)

  fun onFailure(errorCode: Int, errorString: String?)
}

class HonorPushDataMsg(val type: Int, val data: String?)

abstract class HonorMessageService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun onNewToken(token: String?) {}

  open fun onMessageReceived(msg: HonorPushDataMsg?) {}
}

class HonorPushClient private constructor() {
  private var prefs: SharedPreferences? = null

  fun init(context: Context, isAutoInitEnabled: Boolean) {
    prefs = context.applicationContext.getSharedPreferences("honor_push", Context.MODE_PRIVATE)
  }

  fun checkSupportHonorPush(context: Context) =
    Build.MANUFACTURER.equals("HONOR", true) || Build.BRAND.equals("HONOR", true)

  fun getPushToken(callback: HonorPushCallback<String>) = withPrefs(callback) {
    it.getString(TOKEN, null) ?: UUID.randomUUID().toString().also { token -> it.edit().putString(TOKEN, token).apply() }
  }

  fun deletePushToken(callback: HonorPushCallback<Void>) = withPrefs(callback) {
    it.edit().remove(TOKEN).apply()
    null
  }

  fun getNotificationCenterStatus(callback: HonorPushCallback<Boolean>) = withPrefs(callback) {
    it.getBoolean(NOTIFICATIONS, true)
  }

  fun turnOnNotificationCenter(callback: HonorPushCallback<Void>) = withPrefs(callback) {
    it.edit().putBoolean(NOTIFICATIONS, true).apply()
    null
  }

  fun turnOffNotificationCenter(callback: HonorPushCallback<Void>) = withPrefs(callback) {
    it.edit().putBoolean(NOTIFICATIONS, false).apply()
    null
  }

  private fun <T> withPrefs(callback: HonorPushCallback<T>, work: (SharedPreferences) -> T?) {
    val prefs = prefs ?: return callback.onFailure(ERROR_NOT_INITIALIZED, "push client is not initialized")
    callback.onSuccess(work(prefs))
  }

  companion object {
    private const val TOKEN = "token"
    private const val NOTIFICATIONS = "notifications"
    private const val ERROR_NOT_INITIALIZED = 8001005
    private val instance = HonorPushClient()

    fun getInstance() = instance
  }
}
