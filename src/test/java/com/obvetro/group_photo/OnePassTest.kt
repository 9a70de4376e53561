/*
 * Plays JavaScript calls into OnePassModule with Robolectric shadows setting the telephony
 * feature, SIM state and network. It checks the answers before initSDK, what checkEnvAvailable
 * needs, that each requestToken settles once for every way the login page closes, and how
 * PrivacyActivity opens and goes back.
 */
package com.obvetro.group_photo

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import android.webkit.WebView
import expo.modules.kotlin.HostPromise
import expo.modules.onepass.PrivacyActivity
import expo.modules.onepass.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

class OnePassTest : HostTest() {

  /**
   * Returns the promise without asserting it settled, because a login request stays open while its
   * page shows.
   */
  private fun result(vararg args: Any?) = promise("OnePassModule", "requestToken", *args)

  private fun views(text: String) = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

  /**
   * single() requires exactly one view with that text, and idle runs what the click posts.
   */
  private fun click(text: String) = views(text).single().performClick().also { idle() }

  @Test
  fun everyCallWaitsForInitSDK() {
    start()
    assertEquals(false, await("OnePassModule", "checkEnvAvailable"))
    assertEquals(false, await("OnePassModule", "prefetchNumber", 3000.0))
    assertEquals(false, await("OnePassModule", "cancelLoginFlow"))
    // Before initSDK, requestToken resolves with code -1 and does not reject.
    assertEquals(mapOf("code" to "-1", "msg" to "SDK 未初始化"), result().value)
  }

  @Test
  fun environmentNeedsTelephonySimCellularInternetAndTheSdk() {
    start()
    assertEquals(true, await("OnePassModule", "initSDK", "secret"))
    // Each missing condition keeps the check false: no telephony feature, an absent SIM, then a
    // ready SIM with no cellular network that has internet.
    assertEquals(false, await("OnePassModule", "checkEnvAvailable"))
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
    telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
    assertEquals(false, await("OnePassModule", "checkEnvAvailable"))
    telephony.setSimState(TelephonyManager.SIM_STATE_READY)
    assertEquals(false, await("OnePassModule", "checkEnvAvailable"))
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val cellular = ShadowNetworkCapabilities.newInstance()
    shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
    shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, cellular)
    // Made with call, not await; once 60 seconds of main-looper time pass it resolves with code
    // -1.
    val timedOut = call("OnePassModule", "requestToken") as HostPromise
    assertEquals(true, await("OnePassModule", "checkEnvAvailable"))
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    assertEquals(mapOf("code" to "-1", "msg" to "等待超时"), timedOut.value)
    assertEquals(true, await("OnePassModule", "prefetchNumber", 3000.0))
    await("OnePassModule", "initSDK", "")
    assertEquals(false, await("OnePassModule", "checkEnvAvailable"))
    assertEquals(false, await("OnePassModule", "prefetchNumber", 3000.0))
  }

  @Test
  fun requestTokenSettlesOnceForEachWayOut() {
    start()
    await("OnePassModule", "initSDK", "secret")
    val login = result()
    assertFalse(login.isSettled)
    // A second request while one is open resolves at once with code -1 and leaves the first open.
    assertEquals(mapOf("code" to "-1", "msg" to "已有进行中的一键登录请求"), result().value)
    click("一键登录")
    val success = login.value as Map<*, *>
    // The 一键登录 button resolves the open request with code 600000, msg success and a non-empty
    // token.
    assertEquals("600000", success["code"])
    assertEquals("success", success["msg"])
    assertTrue((success["token"] as String).isNotEmpty())

    val back = result()
    activity.findViewById<View>(R.id.ll_back).performClick()
    // The page's back button gives code 700000; the switch link below gives 700001.
    assertEquals("700000", (back.value as Map<*, *>)["code"])

    val switch = result()
    click("切换其他登录方式")
    assertEquals(mapOf("code" to "700001", "msg" to "用户切换登录方式"), switch.value)

    val cancelled = result()
    // cancelLoginFlow resolves true, answers the open request with -2 and closes the page.
    assertEquals(true, await("OnePassModule", "cancelLoginFlow"))
    assertEquals(mapOf("code" to "-2", "msg" to "登录流程已取消"), cancelled.value)
    assertTrue(views("一键登录").isEmpty())

    val slow = result()
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    // While the page shows, 60 seconds of looper time do not end the request; only a choice on the
    // page does.
    assertFalse(slow.isSettled)
    click("一键登录")
    assertEquals("600000", (slow.value as Map<*, *>)["code"])
  }

  @Test
  fun privacyPageShowsTheProtocolAndWalksBack() {
    start()
    await("OnePassModule", "initSDK", "secret")
    // Opens the login page, which carries the privacy link.
    result()
    click("《隐私政策》")
    val intent = shadowOf(activity).nextStartedActivity
    // The started intent must resolve through the manifest to PrivacyActivity, whose title is then
    // the link text.
    assertEquals(PrivacyActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    val page = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
    assertEquals("《隐私政策》", page.findViewById<TextView>(R.id.tv_title).text)
    val web = shadowOf(page.findViewById<WebView>(R.id.wv_content))
    assertEquals("https://docs.example/app/privacy_zhcn.html", web.lastLoadedUrl)
    web.setCanGoBack(true)
    page.findViewById<View>(R.id.ll_back).performClick()
    // While the web view has history, back steps back once in it and keeps the page; without
    // history, back finishes the page.
    assertEquals(1, web.goBackInvocations)
    assertFalse(page.isFinishing)
    web.setCanGoBack(false)
    page.onBackPressed()
    assertTrue(page.isFinishing)

    // An intent with this action and url and title extras shows the title extra.
    val titled = Intent("expo.modules.onepass.privacyactivity").putExtra("url", "https://docs.example/terms").putExtra("title", "Terms")
    val terms = Robolectric.buildActivity(PrivacyActivity::class.java, titled).setup().get()
    assertEquals("Terms", terms.findViewById<TextView>(R.id.tv_title).text)
  }
}
