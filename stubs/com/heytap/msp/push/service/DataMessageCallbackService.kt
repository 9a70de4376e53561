/*
 * Replacement for OPPO's push SDK services (com.heytap.msp.push.service); see HeytapPushManager.kt.
 * The server's data messages reach processMessage.
 */
package com.heytap.msp.push.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.heytap.msp.push.mode.DataMessage

open class DataMessageCallbackService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun processMessage(context: Context?, dataMessage: DataMessage?) {}
}

open class CompatibleDataMessageCallbackService : DataMessageCallbackService()
