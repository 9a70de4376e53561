/* Replacement for vivo's push SDK notification message (com.vivo.push.model); see PushClient.kt. */
package com.vivo.push.model

import java.io.Serializable

class UPSNotificationMessage(
  val title: String?,
  val content: String?,
  val skipType: Int,
  val skipContent: String?,
  private val params: Map<String, String>?
) : Serializable {
  fun getParams() = params
}
