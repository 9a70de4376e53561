/*
 * Replacement for Xiaomi's push SDK (com.xiaomi.mipush.sdk): no registry here serves it and its
 * servers can't be reached. It does the SDK's work on the device, kept in SharedPreferences: a
 * regId that stays until unregistered, the alias, account and topic sets, and the push and pause
 * switches. Results reach the app's PushMessageReceiver (the one in the manifest) as broadcasts,
 * as do the messages and notification taps from the server.
 */
package com.xiaomi.mipush.sdk

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.Serializable
import java.util.UUID

class MiPushMessage : Serializable {
  var messageId: String? = null
  var title: String? = null
  var content: String? = null
  var description: String? = null
  var topic: String? = null
  var alias: String? = null
  var userAccount: String? = null
  var extra: Map<String, String>? = null
  var isNotified = false
  var notifyType = 0
}

class MiPushCommandMessage(
  val command: String?,
  val resultCode: Long,
  val reason: String?,
  val commandArguments: List<String>?
) : Serializable

abstract class PushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val message = intent.getSerializableExtra(EXTRA_MESSAGE)
    when (intent.getStringExtra(EXTRA_TYPE)) {
      TYPE_REGISTER -> onReceiveRegisterResult(context, message as MiPushCommandMessage)
      TYPE_COMMAND -> onCommandResult(context, message as MiPushCommandMessage)
      TYPE_ARRIVED -> onNotificationMessageArrived(context, message as MiPushMessage)
      TYPE_CLICKED -> onNotificationMessageClicked(context, message as MiPushMessage)
    }
  }

  open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}

  open fun onCommandResult(context: Context, message: MiPushCommandMessage) {}

  open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {}

  open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}

  companion object {
    const val ACTION = "com.xiaomi.mipush.sdk.RECEIVE"
    const val EXTRA_TYPE = "type"
    const val EXTRA_MESSAGE = "message"
    const val TYPE_REGISTER = "register"
    const val TYPE_COMMAND = "command"
    const val TYPE_ARRIVED = "arrived"
    const val TYPE_CLICKED = "clicked"
  }
}

object MiPushClient {
  private const val REG_ID = "regId"
  private const val ALIAS = "alias"
  private const val ACCOUNT = "account"
  private const val TOPIC = "topic"

  fun registerPush(context: Context, appId: String, appKey: String) {
    val prefs = prefs(context)
    val regId = prefs.getString(REG_ID, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(REG_ID, it).apply() }
    report(context, PushMessageReceiver.TYPE_REGISTER, MiPushCommandMessage("register", 0, null, listOf(regId)))
  }

  /** Unregistering drops the regId and everything set under it. */
  fun unregisterPush(context: Context) = prefs(context).edit().clear().apply()

  fun enablePush(context: Context) = prefs(context).edit().putBoolean("enabled", true).apply()

  fun disablePush(context: Context) = prefs(context).edit().putBoolean("enabled", false).apply()

  fun pausePush(context: Context, category: String?) = prefs(context).edit().putBoolean("paused", true).apply()

  fun resumePush(context: Context, category: String?) = prefs(context).edit().putBoolean("paused", false).apply()

  fun setAlias(context: Context, alias: String, category: String?) = change(context, ALIAS, alias, true, "set-alias")

  fun unsetAlias(context: Context, alias: String, category: String?) = change(context, ALIAS, alias, false, "unset-alias")

  fun setUserAccount(context: Context, account: String, category: String?) = change(context, ACCOUNT, account, true, "set-account")

  fun unsetUserAccount(context: Context, account: String, category: String?) = change(context, ACCOUNT, account, false, "unset-account")

  fun subscribe(context: Context, topic: String, category: String?) = change(context, TOPIC, topic, true, "subscribe-topic")

  fun unsubscribe(context: Context, topic: String, category: String?) = change(context, TOPIC, topic, false, "unsubscribe-topic")

  fun getRegId(context: Context): String? = prefs(context).getString(REG_ID, null)

  fun getAllAlias(context: Context) = set(context, ALIAS).sorted()

  fun getAllTopic(context: Context) = set(context, TOPIC).sorted()

  fun getAllUserAccount(context: Context) = set(context, ACCOUNT).sorted()

  fun clearNotification(context: Context, notifyId: Int) = notifications(context).cancel(notifyId)

  fun clearNotification(context: Context) = notifications(context).cancelAll()

  /** A set changes only while registered; either way the command's result is reported. */
  private fun change(context: Context, key: String, value: String, add: Boolean, command: String) {
    val registered = getRegId(context) != null
    if (registered) prefs(context).edit().putStringSet(key, if (add) set(context, key) + value else set(context, key) - value).apply()
    report(context, PushMessageReceiver.TYPE_COMMAND, MiPushCommandMessage(command, if (registered) 0 else 1, if (registered) null else "not registered", listOf(value)))
  }

  private fun set(context: Context, key: String) = prefs(context).getStringSet(key, null).orEmpty()

  private fun prefs(context: Context) = context.getSharedPreferences("mipush", Context.MODE_PRIVATE)

  private fun notifications(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private fun report(context: Context, type: String, message: MiPushCommandMessage) = context.sendBroadcast(
    Intent(PushMessageReceiver.ACTION).setPackage(context.packageName)
      .putExtra(PushMessageReceiver.EXTRA_TYPE, type).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message)
  )
}
