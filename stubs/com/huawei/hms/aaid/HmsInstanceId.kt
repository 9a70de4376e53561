/* Replacement for Huawei's HMS token API (com.huawei.hms.aaid); see HmsMessaging.kt. */
package com.huawei.hms.aaid

import android.content.Context
import com.huawei.hms.common.ApiException
import com.huawei.hms.push.HmsMessaging
import java.util.UUID

class HmsInstanceId private constructor(context: Context) {
  private val prefs = HmsMessaging.prefs(context)

  /** The app's token, the same one until it is deleted. */
  fun getToken(appId: String, scope: String): String {
    HmsMessaging.requireHmsCore()
    return prefs.getString(TOKEN, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(TOKEN, it).apply() }
  }

  fun deleteToken(appId: String, scope: String) {
    HmsMessaging.requireHmsCore()
    prefs.edit().remove(TOKEN).apply()
  }

  companion object {
    private const val TOKEN = "token"

    fun getInstance(context: Context) = HmsInstanceId(context)
  }
}
