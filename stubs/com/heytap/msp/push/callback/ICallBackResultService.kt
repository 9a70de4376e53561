/* Replacement for OPPO's push SDK callback (com.heytap.msp.push.callback); see HeytapPushManager.kt. */
package com.heytap.msp.push.callback

interface ICallBackResultService {
  fun onRegister(responseCode: Int, registerID: String?, packageName: String?, miniProgramPkg: String?)

  fun onUnRegister(responseCode: Int, packageName: String?, miniProgramPkg: String?)

  fun onError(errorCode: Int, message: String?, packageName: String?, miniProgramPkg: String?)

  fun onGetPushStatus(responseCode: Int, status: Int)

  fun onGetNotificationStatus(responseCode: Int, status: Int)

  fun onSetPushTime(responseCode: Int, pushTime: String?)
}
