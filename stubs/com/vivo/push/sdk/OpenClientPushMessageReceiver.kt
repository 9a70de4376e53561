/*
 * Replacement for vivo's push SDK receiver (com.vivo.push.sdk); see PushClient.kt. The SDK's regId
 * and the server's notification taps reach it as broadcasts.
 */
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val regId = intent.getStringExtra(EXTRA_REG_ID)
    if (regId != null) {
      onReceiveRegId(context, regId)
    } else {
      onNotificationMessageClicked(context, intent.getSerializableExtra(EXTRA_MESSAGE) as UPSNotificationMessage?)
    }
  }

  open fun onReceiveRegId(context: Context?, regId: String?) {}

  open fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {}

  companion object {
    const val ACTION = "com.vivo.push.sdk.RECEIVE"
    const val EXTRA_REG_ID = "regId"
    const val EXTRA_MESSAGE = "message"
  }
}
