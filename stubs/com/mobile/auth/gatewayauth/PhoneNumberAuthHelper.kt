/*
 * Stand-in for the carrier one-tap login SDK (com.mobile.auth.gatewayauth), a sign-in service that no
 * registry here serves. It agrees once its secret is set. Results reach the listener set at that
 * moment, as JSON; with no listener nothing answers. The login page is shown over the activity: the
 * registered layouts, a login button, the switch link and the protocol links.
 */
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import org.json.JSONObject
import java.util.UUID

interface TokenResultListener {
  fun onTokenSuccess(s: String?)

  fun onTokenFailed(s: String?)
}

interface PreLoginResultListener {
  fun onTokenSuccess(vendor: String?)

  fun onTokenFailed(vendor: String?, errorCode: String?)
}

interface AuthUIControlClickListener {
  fun onClick(code: String?, context: Context?, jsonObj: String?)
}

class PnsReporter {
  fun setLoggerEnable(enable: Boolean) {}
}

class AuthRegisterXmlConfig private constructor(val layoutId: Int, val delegate: AbstractPnsViewDelegate) {
  class Builder {
    private var layoutId = 0
    private var delegate: AbstractPnsViewDelegate? = null

    fun setLayout(layoutId: Int, delegate: AbstractPnsViewDelegate) = apply {
      this.layoutId = layoutId
      this.delegate = delegate
    }

    fun build() = AuthRegisterXmlConfig(layoutId, delegate!!)
  }
}

/** Only what the plain login page shows is kept; the other settings style the vendor's page. */
class AuthUIConfig private constructor(internal val builder: Builder) {
  class Builder {
    internal var logBtnText = ""
    internal var logBtnBackground: Drawable? = null
    internal var switchAccText = ""
    internal val privacy = arrayOfNulls<Pair<String, String>>(2)
    internal var protocolAction = ""
    internal var packageName: String? = null

    fun setAppPrivacyOne(name: String, url: String) = apply { privacy[0] = name to url }
    fun setAppPrivacyTwo(name: String, url: String) = apply { privacy[1] = name to url }
    fun setAppPrivacyColor(base: Int, color: Int) = this
    fun setNumberColor(color: Int) = this
    fun setNumberSizeDp(size: Int) = this
    fun setNumFieldOffsetY(offset: Int) = this
    fun setLogoHidden(hidden: Boolean) = this
    fun setLogBtnText(text: String) = apply { logBtnText = text }
    fun setLogBtnTextSizeDp(size: Int) = this
    fun setLogBtnOffsetY(offset: Int) = this
    fun setLogBtnBackgroundDrawable(drawable: Drawable) = apply { logBtnBackground = drawable }
    fun setSloganHidden(hidden: Boolean) = this
    fun setSloganTextColor(color: Int) = this
    fun setSloganTextSize(size: Int) = this
    fun setSloganOffsetY(offset: Int) = this
    fun setPrivacyAlertIsNeedShow(show: Boolean) = this
    fun setPrivacyAlertIsNeedAutoLogin(autoLogin: Boolean) = this
    fun setPrivacyAlertPageBackgroundDrawable(drawable: Drawable) = this
    fun setPrivacyAlertWidth(width: Int) = this
    fun setPrivacyAlertHeight(height: Int) = this
    fun setPrivacyAlertTitleTextSize(size: Int) = this
    fun setPrivacyAlertTitleColor(color: Int) = this
    fun setPrivacyAlertTitleOffsetY(offset: Int) = this
    fun setPrivacyAlertCloseImgWidth(width: Int) = this
    fun setPrivacyAlertCloseImgHeight(height: Int) = this
    fun setPrivacyAlertCloseScaleType(scaleType: ImageView.ScaleType) = this
    fun setPrivacyAlertContentTextSize(size: Int) = this
    fun setPrivacyAlertContentHorizontalMargin(margin: Int) = this
    fun setPrivacyAlertContentVerticalMargin(margin: Int) = this
    fun setPrivacyAlertBtnBackgroundImgDrawable(drawable: Drawable) = this
    fun setPrivacyAlertBtnTextSize(size: Int) = this
    fun setPrivacyAlertBtnTextColor(color: Int) = this
    fun setPrivacyAlertBtnWidth(width: Int) = this
    fun setPrivacyAlertBtnHeigth(height: Int) = this
    fun setPrivacyAlertBtnVerticalMargin(margin: Int) = this
    fun setSwitchAccHidden(hidden: Boolean) = this
    fun setSwitchAccText(text: String) = apply { switchAccText = text }
    fun setSwitchAccTextSize(size: Int) = this
    fun setSwitchAccTextColor(color: Int) = this
    fun setSwitchOffsetY(offset: Int) = this
    fun setLogBtnToastHidden(hidden: Boolean) = this
    fun setNavHidden(hidden: Boolean) = this
    fun setStatusBarColor(color: Int) = this
    fun setLightColor(light: Boolean) = this
    fun setProtocolAction(action: String) = apply { protocolAction = action }
    fun setPackageName(name: String) = apply { packageName = name }
    fun setVendorPrivacyPrefix(prefix: String) = this
    fun setVendorPrivacySuffix(suffix: String) = this
    fun setScreenOrientation(orientation: Int) = this
    fun create() = AuthUIConfig(this)
  }
}

class PhoneNumberAuthHelper private constructor(private var listener: TokenResultListener?) {
  val reporter = PnsReporter()
  private var secret: String? = null
  private val xmlConfigs = mutableListOf<AuthRegisterXmlConfig>()
  private var uiConfig: AuthUIConfig? = null
  private var clickListener: AuthUIControlClickListener? = null
  private var page: View? = null
  private val ready get() = !secret.isNullOrBlank()

  fun setAuthSDKInfo(secret: String?) {
    this.secret = secret
  }

  fun setAuthListener(listener: TokenResultListener?) {
    this.listener = listener
  }

  fun checkEnvAvailable(type: Int) {
    if (ready) report(true, CODE_SUCCESS, "environment available") else report(false, CODE_FAILED, "SDK info not set")
  }

  fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) {
    if (ready) listener.onTokenSuccess(VENDOR) else listener.onTokenFailed(VENDOR, CODE_FAILED)
  }

  fun addAuthRegisterXmlConfig(config: AuthRegisterXmlConfig) {
    xmlConfigs += config
  }

  fun removeAuthRegisterXmlConfig() = xmlConfigs.clear()

  fun removeAuthRegisterViewConfig() {}

  fun setAuthUIConfig(config: AuthUIConfig) {
    uiConfig = config
  }

  fun setUIClickListener(listener: AuthUIControlClickListener) {
    clickListener = listener
  }

  fun prohibitUseUtdid() {}

  fun keepAuthPageLandscapeFullSreen(keep: Boolean) {}

  fun userControlAuthPageCancel() {}

  /** Shows the login page; only its login button gives a token. */
  fun getLoginToken(context: Context, timeout: Int) {
    if (!ready) return report(false, CODE_FAILED, "SDK info not set")
    val activity = context as Activity
    val ui = uiConfig?.builder ?: AuthUIConfig.Builder()
    quitLoginPage()
    val page = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.WHITE)
    }
    xmlConfigs.forEach {
      val view = LayoutInflater.from(activity).inflate(it.layoutId, page, false)
      page.addView(view)
      it.delegate.onViewCreated(view)
    }
    page.addView(Button(activity).apply {
      text = ui.logBtnText
      background = ui.logBtnBackground
      setTextColor(Color.WHITE)
      setOnClickListener { report(true, CODE_SUCCESS, "success", UUID.randomUUID().toString()) }
    })
    page.addView(link(activity, ui.switchAccText) { clickListener?.onClick(CODE_SWITCH, activity, null) })
    ui.privacy.filterNotNull().forEach { (name, url) ->
      page.addView(link(activity, name) {
        activity.startActivity(Intent(ui.protocolAction).setPackage(ui.packageName).putExtra("name", name).putExtra("url", url))
      })
    }
    activity.addContentView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    this.page = page
    report(true, CODE_PAGE_SHOWN, "login page shown")
  }

  fun quitLoginPage() {
    page?.let { (it.parent as? ViewGroup)?.removeView(it) }
    page = null
  }

  private fun link(activity: Activity, text: String, onClick: () -> Unit) = TextView(activity).apply {
    this.text = text
    setTextColor(Color.BLUE)
    setOnClickListener { onClick() }
  }

  private fun report(success: Boolean, code: String, msg: String, token: String? = null) {
    val listener = listener ?: return
    val json = JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString()
    if (success) listener.onTokenSuccess(json) else listener.onTokenFailed(json)
  }

  companion object {
    const val SERVICE_TYPE_LOGIN = 2
    private const val VENDOR = "stand-in"
    private const val CODE_SUCCESS = "600000"
    private const val CODE_PAGE_SHOWN = "600001"
    private const val CODE_FAILED = "600011"
    private const val CODE_SWITCH = "700001"

    fun getInstance(context: Context, listener: TokenResultListener?) = PhoneNumberAuthHelper(listener)
  }
}
