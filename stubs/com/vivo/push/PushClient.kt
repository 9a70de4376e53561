/*
 * Replacement for vivo's push SDK (com.vivo.push): no registry here serves it and its servers can't
 * be reached. It does the SDK's work on the device, kept in SharedPreferences: the client works once
 * initialized with the privacy statement agreed; turning push on issues a regId, handed to the app's
 * OpenClientPushMessageReceiver (the one in the manifest), which stays until push is turned off.
 */
package com.vivo.push

import android.content.Context
import android.content.Intent
import com.vivo.push.listener.IPushQueryActionListener
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import java.util.UUID

interface IPushActionListener {
  fun onStateChanged(state: Int)
}

class PushConfig private constructor(val agreePrivacyStatement: Boolean) {
  class Builder {
    private var agreePrivacyStatement = false

    fun agreePrivacyStatement(agree: Boolean) = apply { agreePrivacyStatement = agree }

    fun build() = PushConfig(agreePrivacyStatement)
  }
}

class PushClient private constructor(private val context: Context) {
  private val prefs = context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE)

  fun initialize(config: PushConfig) = prefs.edit().putBoolean(INITIALIZED, config.agreePrivacyStatement).apply()

  fun turnOnPush(listener: IPushActionListener) {
    if (!prefs.getBoolean(INITIALIZED, false)) return listener.onStateChanged(ERROR_NOT_INITIALIZED)
    val regId = prefs.getString(REG_ID, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(REG_ID, it).apply() }
    listener.onStateChanged(0)
    context.sendBroadcast(
      Intent(OpenClientPushMessageReceiver.ACTION).setPackage(context.packageName)
        .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, regId)
    )
  }

  fun turnOffPush(listener: IPushActionListener) {
    if (!prefs.getBoolean(INITIALIZED, false)) return listener.onStateChanged(ERROR_NOT_INITIALIZED)
    prefs.edit().remove(REG_ID).apply()
    listener.onStateChanged(0)
  }

  fun getRegId(listener: IPushQueryActionListener) {
    val regId = prefs.getString(REG_ID, null) ?: return listener.onFail(ERROR_NO_REG_ID)
    listener.onSuccess(regId)
  }

  companion object {
    private const val INITIALIZED = "initialized"
    private const val REG_ID = "regId"
    private const val ERROR_NOT_INITIALIZED = 101
    private const val ERROR_NO_REG_ID = 102

    fun getInstance(context: Context) = PushClient(context.applicationContext)
  }
}
