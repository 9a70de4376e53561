/* Replacement for vivo's push SDK query listener (com.vivo.push.listener); see PushClient.kt. */
package com.vivo.push.listener

interface IPushQueryActionListener {
  fun onSuccess(regId: String?)

  fun onFail(errorCode: Int)
}
