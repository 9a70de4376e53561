/* Stand-in for the one-tap login SDK's result; see PhoneNumberAuthHelper.kt. */
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet {
  var code: String? = null
  var msg: String? = null
  var token: String? = null

  companion object {
    fun fromJson(json: String?): TokenRet {
      val result = JSONObject(json!!)
      return TokenRet().apply {
        code = result.optString("code", null)
        msg = result.optString("msg", null)
        token = result.optString("token", null)
      }
    }
  }
}
