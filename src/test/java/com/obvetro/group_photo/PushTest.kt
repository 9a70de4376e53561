/*
 * Tests the five push modules through host calls and through their SDK services and receivers,
 * which the tests create and call directly. Results mostly arrive as events, read with last(name)
 * from the list HostTest records. Events raised while no app is running are queued and delivered
 * when start() runs, and each queue shown keeps the first fifty and drops the rest.
 */
package com.obvetro.group_photo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.mode.DataMessage
import com.hihonor.push.sdk.HonorPushDataMsg
import com.huawei.hms.push.HmsMessaging
import com.huawei.hms.push.RemoteMessage
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import expo.modules.honorpush.HonorPushMessageService
import expo.modules.huaweipush.HuaweiPushService
import expo.modules.oppopush.OppoPushCallbackService
import expo.modules.oppopush.OppoPushCompatService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class PushTest : HostTest() {
  private val notifications get() = context.getSystemService(NotificationManager::class.java)

  private fun notify(vararg ids: Int) = ids.forEach { notifications.notify(it, Notification.Builder(context, "push").build()) }

  /**
   * The newest event of that name; throws if there is none or if its body is null.
   */
  private fun last(name: String) = events(name).last()!!

  @Test
  fun honorTokenAndNotificationSwitch() {
    start()
    await("HonorPushModule", "getToken")
    // Before initialize, getToken reports an empty token along with an error entry.
    assertEquals("", last("onTokenReceived")["token"])
    assertTrue("error" in last("onTokenReceived"))
    await("HonorPushModule", "initialize")
    await("HonorPushModule", "getToken")
    val token = last("onTokenReceived")["token"] as String
    await("HonorPushModule", "getToken")
    // A repeated getToken gives the same token with no error key; after deleteToken the next token
    // differs.
    assertEquals(mapOf("token" to token), last("onTokenReceived"))
    await("HonorPushModule", "deleteToken")
    await("HonorPushModule", "getToken")
    assertNotEquals(token, last("onTokenReceived")["token"])
    for (state in listOf(false, true)) {
      await("HonorPushModule", if (state) "turnOnNotificationCenter" else "turnOffNotificationCenter")
      await("HonorPushModule", "getNotificationCenterStatus")
      // Each switch shows up in the next status event, with success true.
      assertEquals(mapOf("enabled" to state, "success" to true), last("onNotificationCenterStatus"))
    }
    assertEquals(false, call("HonorPushModule", "isSupportPush"))
    ShadowBuild.setManufacturer("HONOR")
    // isSupportPush is synchronous and false until ShadowBuild sets the manufacturer the module
    // checks for.
    assertEquals(true, call("HonorPushModule", "isSupportPush"))
  }

  @Test
  fun honorServiceEventsWaitForTheModule() {
    // The service is built with no app running, so its 51 tokens are queued; only t1 to t50 are
    // delivered on start.
    val service = Robolectric.setupService(HonorPushMessageService::class.java)
    (1..51).forEach { service.onNewToken("t$it") }
    start()
    assertEquals((1..50).map { mapOf("token" to "t$it") }, events("onTokenReceived"))
    // A null message emits nothing; this data message keeps its type and data and is flagged
    // isVoIP.
    service.onMessageReceived(null)
    service.onMessageReceived(HonorPushDataMsg(2, "call"))
    assertEquals(listOf(mapOf("type" to 2, "data" to "call", "isVoIP" to true)), events("onMessageReceived"))
  }

  @Test
  fun huaweiTokenSwitchAndService() {
    start()
    // getToken resolves with the token itself, not an event, and is empty until the manufacturer
    // is set.
    assertEquals("", await("HuaweiPushModule", "getToken"))
    ShadowBuild.setManufacturer("HUAWEI")
    val token = await("HuaweiPushModule", "getToken") as String
    assertEquals(token, await("HuaweiPushModule", "getToken"))
    await("HuaweiPushModule", "deleteToken")
    assertNotEquals(token, await("HuaweiPushModule", "getToken"))
    for (function in listOf("initPush", "turnOffPush", "turnOnPush")) {
      await("HuaweiPushModule", function)
      // initPush and turnOnPush leave SDK auto-init enabled; turnOffPush disables it.
      assertEquals(function != "turnOffPush", HmsMessaging.getInstance(context).isAutoInitEnabled)
    }
    val service = Robolectric.setupService(HuaweiPushService::class.java)
    service.onNewToken("new")
    service.onTokenError(Exception("no network"))
    service.onMessageReceived(RemoteMessage("{\"k\":1}", RemoteMessage.Notification("Hi", "there")))
    // Compared with the whole events list, so none of the module calls above may emit events; only
    // the three service callbacks do.
    assertEquals(
      listOf(
        "onHuaweiToken" to mapOf("token" to "new"),
        "onHuaweiError" to mapOf("code" to -1, "message" to "no network"),
        "onHuaweiMessage" to mapOf("title" to "Hi", "content" to "there", "data" to "{\"k\":1}")
      ),
      events
    )
  }

  @Test
  fun xiaomiRegisterSetsAndNotifications() {
    start()
    assertEquals("", await("MiPushModule", "getRegId"))
    await("MiPushModule", "setAlias", "early")
    // A command before registerPush fails with resultCode 1; result codes are Longs, hence 1L and
    // 0L.
    assertEquals(1L, last("onCommandResult")["resultCode"])
    await("MiPushModule", "registerPush", "app", "key")
    val registered = last("onRegisterResult")
    assertEquals(0L, registered["resultCode"])
    assertEquals(registered["regId"], await("MiPushModule", "getRegId"))
    listOf("setAlias" to "a", "setAlias" to "b", "unsetAlias" to "a", "setUserAccount" to "u", "setUserAccount" to "v",
      "unsetUserAccount" to "v", "subscribe" to "news", "subscribe" to "sport", "unsubscribe" to "news")
      .forEach { (function, value) -> await("MiPushModule", function, value) }
    // Each list follows the calls in order: aliases a, b minus a; accounts u, v minus v; topics
    // news, sport minus news.
    assertEquals(listOf("b"), await("MiPushModule", "getAllAlias"))
    assertEquals(listOf("u"), await("MiPushModule", "getAllUserAccount"))
    assertEquals(listOf("sport"), await("MiPushModule", "getAllTopic"))
    assertEquals(mapOf("command" to "unsubscribe-topic", "resultCode" to 0L, "reason" to "", "commandArguments" to listOf("news")),
      last("onCommandResult"))
    notify(1, 2, 3)
    // The id arrives as a JavaScript number, 2.0, and cancels only notification 2.
    await("MiPushModule", "clearNotification", 2.0)
    assertEquals(listOf(1, 3), notifications.activeNotifications.map { it.id }.sorted())
    await("MiPushModule", "clearAllNotifications")
    assertEquals(0, shadowOf(notifications).size())
    await("MiPushModule", "unregisterPush")
    assertEquals("", await("MiPushModule", "getRegId"))
  }

  @Test
  fun xiaomiMessagesWaitForTheModuleFiftyAtMost() {
    val message = MiPushMessage().apply {
      messageId = "m1"
      title = "Hi"
      extra = mapOf("k" to "v")
    }
    // Fifty-one broadcasts with no app running: 49 arrivals, one click, then one more arrival.
    for (type in List(49) { PushMessageReceiver.TYPE_ARRIVED } + PushMessageReceiver.TYPE_CLICKED + PushMessageReceiver.TYPE_ARRIVED) {
      context.sendBroadcast(Intent(PushMessageReceiver.ACTION).setPackage(context.packageName)
        .putExtra(PushMessageReceiver.EXTRA_TYPE, type).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message))
    }
    idle()
    start()
    // Only the first fifty are delivered; the 51st, an arrival, is dropped.
    assertEquals(List(49) { "onNotificationArrived" } + "onNotificationClicked", events.map { it.first })
    // Fields the message leaves unset come through as empty strings, false and 0.
    assertEquals(
      mapOf("messageId" to "m1", "title" to "Hi", "content" to "", "description" to "", "topic" to "", "alias" to "",
        "userAccount" to "", "extra" to mapOf("k" to "v"), "isNotified" to false, "notifyType" to 0),
      last("onNotificationClicked")
    )
  }

  @Test
  fun oppoRegisterAndStatusCalls() {
    start()
    await("OppoPushModule", "registerPush", "key", "secret")
    // registerPush before initPush reports errorCode -1.
    assertEquals(-1, last("onError")["errorCode"])
    await("OppoPushModule", "initPush", false)
    await("OppoPushModule", "registerPush", "key", "secret")
    val regId = last("onRegister")["registerID"]
    assertEquals(regId, await("OppoPushModule", "getRegisterID"))
    for ((function, status) in listOf("pausePush" to 1, "resumePush" to 0)) {
      await("OppoPushModule", function)
      await("OppoPushModule", "getPushStatus")
      assertEquals(mapOf("responseCode" to 0, "status" to status), last("onGetPushStatus"))
    }
    await("OppoPushModule", "getNotificationStatus")
    assertEquals(0, last("onGetNotificationStatus")["status"])
    await("OppoPushModule", "setPushTime", listOf(1.0, 2.0), 8.0, 0.0, 22.0, 30.0)
    // Days are joined by commas and times zero-padded: days 1 and 2 from 8:00 to 22:30 give "1,2
    // 08:00-22:30".
    assertEquals("1,2 08:00-22:30", last("onSetPushTime")["pushTime"])
    notify(1)
    await("OppoPushModule", "clearNotifications")
    assertEquals(0, shadowOf(notifications).size())
    await("OppoPushModule", "openNotificationSetting")
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(context).nextStartedActivity.action)
    await("OppoPushModule", "unRegisterPush")
    assertEquals(0, last("onUnRegister")["responseCode"])
    assertEquals("", await("OppoPushModule", "getRegisterID"))
    await("OppoPushModule", "getRegister")
    // After unRegisterPush the register ID is empty and getRegister reports errorCode -2.
    assertEquals(-2, last("onError")["errorCode"])
    assertEquals(false, call("OppoPushModule", "isSupportPush"))
    ShadowBuild.setManufacturer("OPPO")
    assertEquals(true, call("OppoPushModule", "isSupportPush"))
  }

  @Test
  fun oppoResultsAndDataMessagesWaitForTheModuleFiftyAtMost() {
    start()
    await("OppoPushModule", "initPush", false)
    await("OppoPushModule", "registerPush", "key", "secret")
    stopApp()
    HeytapPushManager.getPushStatus()
    Robolectric.setupService(OppoPushCallbackService::class.java).processMessage(context, DataMessage("1", "t", "c"))
    val compat = Robolectric.setupService(OppoPushCompatService::class.java)
    // One status result, one data message and 49 null compat messages make 51 queued events.
    repeat(49) { compat.processMessage(context, null) }
    // Drops the events from the first start so only the replay is compared.
    events.clear()
    start()
    // All share one queue: after start the first fifty arrive in order and the last compat message
    // is dropped; a null message still yields empty data.
    assertEquals(
      listOf(
        "onGetPushStatus" to mapOf("responseCode" to 0, "status" to 0),
        "onMessage" to mapOf("data" to DataMessage("1", "t", "c").toString(), "source" to "DataMessageCallbackService")
      ) + List(48) { "onMessage" to mapOf("data" to "", "source" to "CompatibleDataMessageCallbackService") },
      events
    )
    events.clear()
    Robolectric.setupService(OppoPushCallbackService::class.java).processMessage(context, null)
    compat.processMessage(context, null)
    // With the app running, each service's message, even a null one, is delivered at once with its
    // source name.
    assertEquals(listOf("DataMessageCallbackService", "CompatibleDataMessageCallbackService").map { "onMessage" to mapOf("data" to "", "source" to it) }, events)
  }

  @Test
  fun vivoTurnOnRegIdAndClicks() {
    val click = Intent(OpenClientPushMessageReceiver.ACTION).setPackage(context.packageName)
    // Fifty-one clicks with no message extra; after start fifty are delivered, each with empty
    // defaults.
    repeat(51) { context.sendBroadcast(click) }
    idle()
    start()
    val empty = mapOf("title" to "", "content" to "", "skipType" to 0, "skipContent" to "", "params" to emptyMap<String, Any>())
    assertEquals(List(50) { "onNotificationClicked" to empty }, events)
    await("VivoPushModule", "turnOnPush")
    // Before initialize, turnOnPush reports a nonzero state; after it, state 0.
    assertNotEquals(0, last("onTurnOnResult")["state"])
    await("VivoPushModule", "initialize", true)
    await("VivoPushModule", "turnOnPush")
    assertEquals(mapOf("state" to 0), last("onTurnOnResult"))
    await("VivoPushModule", "getRegId")
    val regId = last("onRegIdReceived")["regId"]
    assertEquals(mapOf("regId" to regId, "success" to true), last("onRegIdReceived"))
    context.sendBroadcast(Intent(click).putExtra(OpenClientPushMessageReceiver.EXTRA_MESSAGE,
      UPSNotificationMessage("Hi", "there", 1, "app://open", mapOf("k" to "v"))))
    idle()
    // A click carrying a message passes its title, content, skip type, skip content and params
    // through unchanged.
    assertEquals(
      mapOf("title" to "Hi", "content" to "there", "skipType" to 1, "skipContent" to "app://open", "params" to mapOf("k" to "v")),
      last("onNotificationClicked")
    )
    events.clear()
    start()
    // A restart alone delivers the stored regId once as a successful onRegIdReceived event.
    assertEquals(listOf("onRegIdReceived" to mapOf("regId" to regId, "success" to true)), events)
    await("VivoPushModule", "turnOffPush")
    await("VivoPushModule", "getRegId")
    // After turnOffPush, getRegId reports success false.
    assertEquals(false, last("onRegIdReceived")["success"])
  }
}
