/*
 * Exposes phone-number one-tap login to JavaScript as an Expo module built on
 * PhoneNumberAuthHelper. initSDK must run first because it stores the helper, and every other
 * function returns false or a code -1 map while the helper is null. checkEnvAvailable and
 * prefetchNumber turn SDK callbacks into return values by blocking on a CountDownLatch with a
 * timeout. requestToken instead parks its promise in a lock-guarded slot, and later SDK callbacks,
 * UI clicks, a 60 s timer or cancelLoginFlow resolve it through settlePendingRequest. The custom
 * page layout and AuthUIConfig are built once on the main looper and reused until isUIConfigured
 * is cleared by an outcome.
 */
package expo.modules.onepass

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class OnePassModule : Module() {

    companion object {
        private const val TAG = "OnePassModule"
        /**
         * ARGB colour used as the normal fill of the privacy alert button; createRoundRectDrawable
         * derives the pressed fill from the same RGB with a new alpha.
         */
        private const val THEME_COLOR = 0xFF5B6FED.toInt()
    }

    /**
     * Assigned only by initSDK. Each JavaScript function reads it first and bails out with false
     * or a code -1 map while it is null.
     */
    private var authHelper: PhoneNumberAuthHelper? = null
    /**
     * True while the helper holds the custom layout, UI config and click listener built in
     * requestToken. Every terminal outcome and cancelLoginFlow reset it to false. The next
     * requestToken then removes the old configs and builds them again; while it is true,
     * requestToken goes straight to getLoginToken.
     */
    var isUIConfigured = false
    /**
     * At most one requestToken promise waits here at a time. It is read and written only under
     * requestStateLock and is cleared by settlePendingRequest before it is resolved, so each
     * promise is resolved once.
     */
    private var pendingRequestPromise: Promise? = null
    /**
     * The 60 s timeout task for the pending promise, posted on mainHandler. It is stored beside
     * the promise so whichever path settles the request can also unpost it.
     */
    private var pendingRequestTimeoutRunnable: Runnable? = null
    /**
     * Main-looper handler that runs the UI configuration, getLoginToken, the cancel cleanup and
     * the request timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards pendingRequestPromise and pendingRequestTimeoutRunnable together, so the two are
     * always swapped as a pair.
     */
    private val requestStateLock = Any()

    /**
     * Registers five JavaScript functions. Each reads authHelper at call time, so calls made
     * before initSDK take their null path.
     */
    override fun definition() = ModuleDefinition {
        Name("OnePassModule")

        // 初始化 SDK
        AsyncFunction("initSDK") { secret: String ->
            val context = appContext.currentActivity 
                ?: appContext.reactContext 
                ?: throw Exception("Context 不可用")

            // Context falls back from the current activity to the react context; with neither, the
            // exception thrown above fails the call instead of returning false. Each initSDK call
            // replaces authHelper with the result of a new getInstance call.
            try {
                // 设置全局 listener
                authHelper = PhoneNumberAuthHelper.getInstance(context, object : TokenResultListener {
                    // The global listener only logs. Flows that need results install their own
                    // listener with setAuthListener.
                    override fun onTokenSuccess(s: String?) {
                        Log.d(TAG, "SDK 全局回调 onTokenSuccess: $s")
                    }

                    override fun onTokenFailed(s: String?) {
                        Log.w(TAG, "SDK 全局回调 onTokenFailed: $s")
                    }
                })
                
                // An exception from getInstance, setAuthSDKInfo or the logger switch is caught
                // below and reported to JavaScript as false.
                authHelper?.setAuthSDKInfo(secret)
                
                // 设置日志开关
                authHelper?.reporter?.setLoggerEnable(true)
                
                Log.d(TAG, "SDK 初始化成功")
                true
            } catch (e: Exception) {
                Log.e(TAG, "SDK 初始化失败", e)
                false
            }
        }

        // 检查环境可用性
        AsyncFunction("checkEnvAvailable") {
            // Returns false without touching the SDK when initSDK has not run or no context
            // exists.
            val helper = authHelper ?: return@AsyncFunction false
            val context = appContext.currentActivity ?: appContext.reactContext ?: return@AsyncFunction false

            // Local device checks run first, so the SDK is asked only when a ready SIM and a
            // cellular network with internet are present.
            if (!isAndroidCarrierEnvAvailable(context)) {
                return@AsyncFunction false
            }

            // An SDK callback writes result, and the latch makes this function wait for that write
            // or for 5 s, whichever comes first. After a timeout result is still false.
            var result = false
            val latch = CountDownLatch(1)
            
            try {
                // This replaces whatever auth listener is installed, including a requestToken
                // listener if a login is in progress.
                helper.setAuthListener(object : TokenResultListener {
                    override fun onTokenSuccess(s: String?) {
                        Log.d(TAG, "环境检测成功: $s")
                        result = true
                        latch.countDown()
                    }

                    override fun onTokenFailed(s: String?) {
                        Log.w(TAG, "环境检测失败: $s")
                        result = false
                        latch.countDown()
                    }
                })
                
                helper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN)
                // The boolean from await is ignored, so a timeout and onTokenFailed both return
                // false.
                latch.await(5000, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                Log.e(TAG, "环境检测异常", e)
            }
            
            result
        }

        // 预取号
        AsyncFunction("prefetchNumber") { timeoutMs: Int ->
            val helper = authHelper ?: return@AsyncFunction false
            // Only the presence of a react context is checked; the value itself is not used.
            appContext.reactContext ?: return@AsyncFunction false

            var result = false
            try {
                val latch = CountDownLatch(1)
                // timeoutMs is handed to the SDK for the prefetch, and either callback sets result
                // and releases the latch. Example: with timeoutMs 3000 the wait below lasts at
                // most 4000 ms, and if no callback arrives by then the function returns false.
                helper.accelerateLoginPage(timeoutMs, object : PreLoginResultListener {
                    override fun onTokenSuccess(vendor: String?) {
                        Log.d(TAG, "预取号成功, vendor: $vendor")
                        result = true
                        latch.countDown()
                    }

                    override fun onTokenFailed(vendor: String?, errorCode: String?) {
                        Log.w(TAG, "预取号失败, vendor: $vendor, errorCode: $errorCode")
                        result = false
                        latch.countDown()
                    }
                })

                // 只等待稍微超过超时时间，避免无限阻塞
                latch.await((timeoutMs + 1000).toLong(), TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                Log.e(TAG, "预取号异常", e)
            }
            
            result
        }

        // 取消登录流程/关闭授权页
        AsyncFunction("cancelLoginFlow") {
            // Returns false only when the helper is missing or an exception escapes. Otherwise it
            // returns true, even if the main-thread cleanup does not finish within the 800 ms
            // wait.
            val helper = authHelper
            if (helper == null) return@AsyncFunction false

            try {
                // Any pending requestToken promise is resolved with code -2 before the page
                // closes. A callback set off by closing the page then finds no pending promise and
                // resolves nothing.
                settlePendingRequest(
                    helper = helper,
                    result = mapOf(
                        "code" to "-2",
                        "msg" to "登录流程已取消"
                    ),
                    shouldQuitLoginPage = false
                )

                val latch = CountDownLatch(1)
                // Page teardown is posted to the main looper, and the latch lets this function
                // wait for it.
                mainHandler.post {
                    try {
                        try {
                            helper.setAuthListener(null)
                            helper.quitLoginPage()
                        } catch (e: Exception) {
                            Log.w(TAG, "cancelLoginFlow 清理授权页失败", e)
                            // If clearing the listener or quitting the page throws, the config
                            // removals are skipped. The finally block still resets isUIConfigured
                            // and releases the latch.
                            return@post
                        }

                        try {
                            helper.removeAuthRegisterXmlConfig()
                        } catch (_: Exception) {
                        }

                        try {
                            helper.removeAuthRegisterViewConfig()
                        } catch (_: Exception) {
                        }
                    } finally {
                        // Reset on every path, so the next requestToken rebuilds the page config
                        // from scratch.
                        isUIConfigured = false
                        latch.countDown()
                    }
                }
                // Waits at most 800 ms. The result stays true whether or not the posted block has
                // finished.
                latch.await(800, TimeUnit.MILLISECONDS)
                true
            } catch (e: Exception) {
                Log.e(TAG, "cancelLoginFlow 异常", e)
                isUIConfigured = false
                false
            }
        }

        // 请求授权页 Token - 完全非阻塞，使用 Promise
        AsyncFunction("requestToken") { promise: Promise ->
            Log.d(TAG, "requestToken 开始执行")
            
            // The promise is only ever resolved: each outcome is a map with a string code and msg,
            // plus token on success. Early failures resolve at once. Otherwise the function
            // returns, and the promise waits for a callback, a click, the timer or
            // cancelLoginFlow.
            val helper = authHelper
            if (helper == null) {
                promise.resolve(mapOf("code" to "-1", "msg" to "SDK 未初始化"))
                return@AsyncFunction
            }
            
            val currentActivity = appContext.currentActivity
            if (currentActivity == null) {
                promise.resolve(mapOf("code" to "-1", "msg" to "Activity 不可用"))
                return@AsyncFunction
            }

            // The check and the store share one lock, so two concurrent calls cannot both become
            // pending. Example: calling requestToken again while the page is open resolves only
            // the second call with code -1 and leaves the first pending.
            synchronized(requestStateLock) {
                if (pendingRequestPromise != null) {
                    promise.resolve(mapOf("code" to "-1", "msg" to "已有进行中的一键登录请求"))
                    return@AsyncFunction
                }
                pendingRequestPromise = promise
                // The runnable captures this call's helper. It is posted below and removed either
                // on code 600001 or by settlePendingRequest.
                pendingRequestTimeoutRunnable = Runnable {
                    Log.e(TAG, "requestToken 等待超时，回调未触发")
                    settlePendingRequest(
                        helper = helper,
                        result = mapOf("code" to "-1", "msg" to "等待超时"),
                        shouldQuitLoginPage = false
                    )
                }
            }
            // This 60 s guard is separate from the 8000 ms passed to getLoginToken below. It
            // settles the promise with code -1 if no callback ever arrives; 600001 removes it.
            pendingRequestTimeoutRunnable?.let { mainHandler.postDelayed(it, 60000) }

            try {
                // Installed before the page is requested, so no callback from getLoginToken is
                // missed; settlePendingRequest clears it on every outcome.
                helper.setAuthListener(object : TokenResultListener {
                    override fun onTokenSuccess(resultJson: String?) {
                        Log.d(TAG, "Token 回调 onTokenSuccess")
                        try {
                            // fromJson can throw on malformed JSON, and the catch below turns that
                            // into a code -1 result.
                            val tokenRet = TokenRet.fromJson(resultJson)
                            val code = tokenRet.code

                            // Only 600000 and codes other than 600001 are terminal. 600001 is
                            // logged as the page having opened and leaves the promise pending,
                            // without the 60 s timeout, until the user acts on the page.
                            when (code) {
                                "600000" -> {
                                    // Cleared before settling so that the next request rebuilds
                                    // the page config.
                                    isUIConfigured = false
                                    // The success map carries the SDK token, or an empty string
                                    // when the token is null.
                                    settlePendingRequest(
                                        helper = helper,
                                        result = mapOf(
                                            "code" to tokenRet.code!!,
                                            "token" to (tokenRet.token ?: ""),
                                            "msg" to "success"
                                        ),
                                        shouldQuitLoginPage = false
                                    )
                                    
                                    // 成功后重新预取号
                                    helper.accelerateLoginPage(5000, object : PreLoginResultListener {
                                        // This re-prefetch runs after the promise has already been
                                        // resolved, so its outcome is only logged.
                                        override fun onTokenSuccess(vendor: String?) {
                                            Log.d(TAG, "Token 成功后重新预取号成功, vendor: $vendor")
                                        }
                                        override fun onTokenFailed(vendor: String?, errorCode: String?) {
                                            Log.w(TAG, "Token 成功后重新预取号失败, vendor: $vendor, errorCode: $errorCode")
                                        }
                                    })
                                }
                                
                                "600001" -> {
                                    Log.d(TAG, "授权页拉起成功")
                                    // 授权页已拉起，由用户操作结束请求，不再等待超时
                                    synchronized(requestStateLock) { pendingRequestTimeoutRunnable }?.let { mainHandler.removeCallbacks(it) }
                                }
                                
                                else -> {
                                    // Any other code on the success channel is terminal and is
                                    // passed through with the SDK message, or a fallback text when
                                    // msg is null.
                                    isUIConfigured = false
                                    settlePendingRequest(
                                        helper = helper,
                                        result = mapOf(
                                            "code" to (tokenRet.code ?: "-1"),
                                            "msg" to (tokenRet.msg ?: "未知状态")
                                        ),
                                        shouldQuitLoginPage = false
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            // A parse failure on the success channel also ends the request, with
                            // code -1 and the exception message.
                            Log.e(TAG, "解析 Token 结果失败", e)
                            isUIConfigured = false
                            settlePendingRequest(
                                helper = helper,
                                result = mapOf("code" to "-1", "msg" to "解析结果失败: ${e.message}"),
                                shouldQuitLoginPage = false
                            )
                        }
                    }

                    // Failures keep the SDK code and msg. If the JSON cannot be parsed, the raw
                    // string becomes msg with code -1.
                    override fun onTokenFailed(resultJson: String?) {
                        Log.d(TAG, "Token 回调 onTokenFailed: $resultJson")
                        val resultMap = try {
                            val tokenRet = TokenRet.fromJson(resultJson)
                            mapOf(
                                "code" to (tokenRet.code ?: "-1"),
                                "msg" to (tokenRet.msg ?: "获取Token失败")
                            )
                        } catch (e: Exception) {
                            mapOf("code" to "-1", "msg" to (resultJson ?: "获取Token失败"))
                        }
                        
                        isUIConfigured = false
                        settlePendingRequest(
                            helper = helper,
                            result = resultMap,
                            shouldQuitLoginPage = false
                        )
                    }
                })

                // Configuration and getLoginToken run on the main looper. An exception there
                // settles the promise with code -1 instead of escaping the handler.
                mainHandler.post {
                    try {
                        Log.d(TAG, "mainHandler.post 开始执行, isUIConfigured=$isUIConfigured")
                        
                        // 根据 isUIConfigured 状态决定是否配置 UI
                        if (!isUIConfigured) {
                            Log.d(TAG, "第一次配置 UI")
                            
                            // 移除旧的配置
                            try {
                                helper.removeAuthRegisterXmlConfig()
                            } catch (e: Exception) {
                                // 忽略
                            }
                            
                            try {
                                helper.removeAuthRegisterViewConfig()
                            } catch (e: Exception) {
                                // 忽略
                            }
                            
                            // The layout delegate sizes the status-bar placeholder for the
                            // activity, paints the title area white and wires the back row to
                            // settle with code 700000.
                            helper.addAuthRegisterXmlConfig(
                                AuthRegisterXmlConfig.Builder()
                                    .setLayout(R.layout.onepass_custom_layout, object : AbstractPnsViewDelegate() {
                                        override fun onViewCreated(view: View) {
                                            Log.d(TAG, "自定义布局创建成功")
                                            
                                            val vStatus = view.findViewById<View>(R.id.v_status)
                                            if (vStatus != null) {
                                                // The height comes from getStatusBarHeight and is 0
                                                // when the platform dimension is not found.
                                                val statusBarHeight = getStatusBarHeight(currentActivity)
                                                val layoutParams = vStatus.layoutParams
                                                layoutParams.height = statusBarHeight
                                                vStatus.layoutParams = layoutParams
                                                vStatus.setBackgroundColor(Color.WHITE)
                                            }
                                            
                                            val rlTitle = view.findViewById<View>(R.id.rl_title)
                                            if (rlTitle != null) {
                                                rlTitle.setBackgroundColor(Color.WHITE)
                                            }
                                            
                                            val llBack = view.findViewById<LinearLayout>(R.id.ll_back)
                                            if (llBack != null) {
                                                // This back row settles the request directly with
                                                // 700000, while the system back key, reported as
                                                // 700000 to the click listener below, only logs.
                                                llBack.setOnClickListener(object : View.OnClickListener {
                                                    override fun onClick(v: View?) {
                                                        Log.d(TAG, "点击返回按钮")
                                                        isUIConfigured = false
                                                        settlePendingRequest(
                                                            helper = helper,
                                                            result = mapOf("code" to "700000", "msg" to "用户取消"),
                                                            shouldQuitLoginPage = false
                                                        )
                                                    }
                                                })
                                            }
                                        }
                                    })
                                    .build()
                            )
                            
                            // 计算屏幕尺寸
                            val dm = currentActivity.resources.displayMetrics
                            // Pixels are converted to dp, and unit is a tenth of the height minus
                            // 50, with integer division throughout. Example: 2400 px at density
                            // 3.0 gives height 800 and unit 75. The number then sits at 300, the
                            // slogan at 37 + 225 = 262, the login button at 300 + 56 = 356 and the
                            // switch text at 375 + 56 = 431.
                            val density = dm.density
                            val width = (dm.widthPixels / density).toInt()
                            val height = (dm.heightPixels / density).toInt()
                            val unit = (height - 50) / 10
                            
                            Log.d(TAG, "屏幕尺寸: width=$width, height=$height, unit=$unit")
                            
                            // Loads the login button background from the module's gradient_button
                            // drawable, with no theme.
                            val buttonDrawable = currentActivity.resources.getDrawable(R.drawable.gradient_button, null)
                            
                            // Exactly API 26 gets SCREEN_ORIENTATION_BEHIND; every other version
                            // gets sensor portrait.
                            val screen = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                                ActivityInfo.SCREEN_ORIENTATION_BEHIND
                            } else {
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            }
                            
                            // Offsets and sizes are in dp from the values above. The privacy alert
                            // dialog and its button are width - 60 and width - 80 wide, for
                            // example 300 and 280 on a 360 dp screen. Their corner radii of 20 dp
                            // are converted to pixels with density.
                            val authUIConfig = AuthUIConfig.Builder()
                                .setAppPrivacyOne("《用户协议》", "https://docs.example/app/EULA_zhcn.html")
                                .setAppPrivacyTwo("《隐私政策》", "https://docs.example/app/privacy_zhcn.html")
                                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#60A5FA"))
                                .setNumberColor(Color.BLACK)
                                .setNumberSizeDp(24)
                                .setNumFieldOffsetY(unit * 4)
                                
                                .setLogoHidden(true)
                                .setLogBtnText("一键登录")
                                .setLogBtnTextSizeDp(17)
                                .setLogBtnOffsetY(4 * unit + (unit * 3 / 4))
                                .setLogBtnBackgroundDrawable(buttonDrawable)
                                
                                .setSloganHidden(false)
                                .setSloganTextColor(Color.parseColor("#999999"))
                                .setSloganTextSize(12)
                                .setSloganOffsetY(unit / 2 + unit * 3)
                                
                                .setPrivacyAlertIsNeedShow(true)
                                .setPrivacyAlertIsNeedAutoLogin(true)
                                .setPrivacyAlertPageBackgroundDrawable(createSolidRoundRec(Color.WHITE, 20 * density))
                                .setPrivacyAlertWidth(width - 60)
                                .setPrivacyAlertHeight(220)
                                .setPrivacyAlertTitleTextSize(16)
                                .setPrivacyAlertTitleColor(Color.BLACK)
                                .setPrivacyAlertTitleOffsetY(20)
                                .setPrivacyAlertCloseImgWidth(30)
                                .setPrivacyAlertCloseImgHeight(12)
                                .setPrivacyAlertCloseScaleType(ImageView.ScaleType.CENTER_INSIDE)
                                .setPrivacyAlertContentTextSize(15)
                                .setPrivacyAlertContentHorizontalMargin(20)
                                .setPrivacyAlertContentVerticalMargin(20)
                                .setPrivacyAlertBtnBackgroundImgDrawable(createRoundRectDrawable(THEME_COLOR, 0.1f, 20 * density))
                                .setPrivacyAlertBtnTextSize(15)
                                .setPrivacyAlertBtnTextColor(Color.WHITE)
                                .setPrivacyAlertBtnWidth(width - 80)
                                .setPrivacyAlertBtnHeigth(40)
                                .setPrivacyAlertBtnVerticalMargin(0)
                                
                                .setSwitchAccHidden(false)
                                .setSwitchAccText("切换其他登录方式")
                                .setSwitchAccTextSize(14)
                                .setSwitchAccTextColor(Color.parseColor("#999999"))
                                .setSwitchOffsetY(5 * unit + (unit * 3 / 4))
                                
                                .setLogBtnToastHidden(true)
                                .setNavHidden(true)
                                .setStatusBarColor(Color.TRANSPARENT)
                                .setLightColor(true)
                                .setProtocolAction("expo.modules.onepass.privacyactivity")
                                .setPackageName(currentActivity.packageName)
                                .setVendorPrivacyPrefix("《")
                                .setVendorPrivacySuffix("》")
                                .setScreenOrientation(screen)
                                
                                .create()
                            
                            // The finished config is applied before the click listener and the
                            // helper switches below.
                            helper.setAuthUIConfig(authUIConfig)

                            // Only 700001 (switch login method) settles the promise here. Code
                            // 700000 only logs, and other codes are ignored.
                            helper.setUIClickListener(object : AuthUIControlClickListener {
                                override fun onClick(code: String?, context: Context?, jsonObj: String?) {
                                    when (code) {
                                        "700001" -> {
                                            Log.d(TAG, "用户点击切换其他登录方式")
                                            isUIConfigured = false
                                            settlePendingRequest(
                                                helper = helper,
                                                result = mapOf("code" to "700001", "msg" to "用户切换登录方式"),
                                                shouldQuitLoginPage = false
                                            )
                                        }
                                        "700000" -> {
                                            // A system back press leaves the promise pending. It
                                            // is then settled by a later SDK callback or a
                                            // cancelLoginFlow call.
                                            Log.d(TAG, "用户点击系统返回键")
                                            // 不在这里返回 Promise
                                        }
                                    }
                                }
                            })
                            
                            // These helper switches are applied once per config build, before the
                            // flag is set.
                            helper.prohibitUseUtdid()
                            helper.keepAuthPageLandscapeFullSreen(true)
                            helper.userControlAuthPageCancel()
                            
                            // Set only after every config call has succeeded. An exception above
                            // skips it, so the next attempt rebuilds.
                            isUIConfigured = true
                            Log.d(TAG, "UI 配置完成")
                        } else {
                            Log.d(TAG, "UI 已配置，跳过")
                        }
                        
                        // Opens the login page with an 8000 ms SDK timeout. Results arrive through
                        // the listener installed above, and code 600001 then cancels the 60 s
                        // guard.
                        helper.getLoginToken(currentActivity, 8000)
                        Log.d(TAG, "授权页已拉起")
                        
                    } catch (e: Exception) {
                        // A failure during configuration or getLoginToken resets the flag and
                        // resolves the promise with code -1 and the exception message.
                        Log.e(TAG, "拉起授权页异常", e)
                        isUIConfigured = false
                        settlePendingRequest(
                            helper = helper,
                            result = mapOf("code" to "-1", "msg" to "拉起授权页异常: ${e.message}"),
                            shouldQuitLoginPage = false
                        )
                    }
                }
            } catch (e: Exception) {
                // Reached if installing the listener or posting to the handler throws.
                Log.e(TAG, "请求 Token 异常", e)
                isUIConfigured = false
                settlePendingRequest(
                    helper = helper,
                    result = mapOf("code" to "-1", "msg" to "请求异常: ${e.message}"),
                    shouldQuitLoginPage = false
                )
            }
        }
    }

    /**
     * Takes and clears the pending promise and timer under the lock, so only the first caller for
     * a request resolves anything. Later callers, such as a late timeout or a second SDK callback,
     * find null. The timer is unposted and the listener cleared even when nothing was pending. The
     * page is quit only when shouldQuitLoginPage is true. Resolution happens outside the lock,
     * after this cleanup.
     */
    private fun settlePendingRequest(
        helper: PhoneNumberAuthHelper,
        result: Map<String, String>,
        shouldQuitLoginPage: Boolean = true
    ) {
        val promiseToResolve: Promise?
        val timeoutRunnable: Runnable?

        synchronized(requestStateLock) {
            promiseToResolve = pendingRequestPromise
            timeoutRunnable = pendingRequestTimeoutRunnable
            pendingRequestPromise = null
            pendingRequestTimeoutRunnable = null
        }

        // Unposting the timer here stops it from firing after the request has already been
        // settled.
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }

        try {
            // Clearing the listener keeps further callbacks from reaching this request's closures.
            // Errors are ignored so that the promise still resolves.
            helper.setAuthListener(null)
        } catch (_: Exception) {
        }

        if (shouldQuitLoginPage) {
            try {
                helper.quitLoginPage()
            } catch (_: Exception) {
            }
        }

        // A null here means another path settled the request first, so the result is dropped.
        promiseToResolve?.resolve(result)
    }

    /**
     * Looks up the platform status-bar height dimension. getIdentifier returns 0 when no such
     * resource exists, and the method then returns 0 pixels.
     */
    private fun getStatusBarHeight(activity: Activity): Int {
        val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) {
            activity.resources.getDimensionPixelSize(resId)
        } else {
            0
        }
    }

    /**
     * Checks run in order and stop at the first failure, each logging why: the telephony feature,
     * a TelephonyManager, SIM_STATE_READY, then any network with both cellular transport and
     * internet capability. An exception while reading the SIM state counts as SIM_STATE_UNKNOWN
     * and fails the check.
     */
    private fun isAndroidCarrierEnvAvailable(context: Context): Boolean {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Log.w(TAG, "环境检测失败: 设备不支持蜂窝通信")
            return false
        }

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (telephonyManager == null) {
            Log.w(TAG, "环境检测失败: 无法获取电话管理器")
            return false
        }

        val simState = try {
            telephonyManager.simState
        } catch (e: Exception) {
            Log.w(TAG, "环境检测失败: 读取 SIM 状态异常", e)
            TelephonyManager.SIM_STATE_UNKNOWN
        }

        if (simState != TelephonyManager.SIM_STATE_READY) {
            Log.w(TAG, "环境检测失败: 未检测到可用 SIM 卡, simState=$simState")
            return false
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) {
            Log.w(TAG, "环境检测失败: 无法获取网络管理器")
            return false
        }

        try {
            // any stops at the first matching network. A network with null capabilities never
            // matches, and an exception while listing falls through to the false return below.
            val hasCellularNetwork = connectivityManager.allNetworks.any { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                capabilities != null &&
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }

            if (hasCellularNetwork) {
                return true
            }
        } catch (e: Exception) {
            Log.w(TAG, "环境检测失败: 读取蜂窝网络状态异常", e)
        }

        Log.w(TAG, "环境检测失败: 未检测到可用蜂窝网络")
        return false
    }

    /**
     * Builds a two-state background: while pressed it shows the RGB of normalColor at
     * pressedAlpha, otherwise normalColor. Example: pressedAlpha 0.1 gives alpha (255 *
     * 0.1).toInt() = 25.
     */
    private fun createRoundRectDrawable(
        normalColor: Int,
        pressedAlpha: Float,
        cornerRadius: Float
    ): StateListDrawable {
        val drawable = StateListDrawable()

        val pressedState = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            this.cornerRadius = cornerRadius
            setColor(changeAlpha(normalColor, pressedAlpha))
        }

        // The pressed entry must be added first. A StateListDrawable uses the first matching
        // entry, and the empty state set added next matches every state.
        drawable.addState(intArrayOf(android.R.attr.state_pressed), pressedState)

        val normalState = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            this.cornerRadius = cornerRadius
            setColor(normalColor)
        }
        drawable.addState(intArrayOf(), normalState)

        return drawable
    }

    /**
     * Single-colour rounded rectangle; cornerRadius is in pixels, as the callers multiply dp by
     * density.
     */
    private fun createSolidRoundRec(color: Int, cornerRadius: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            this.cornerRadius = cornerRadius
            setColor(color)
        }
    }

    /**
     * Keeps the RGB channels and replaces the alpha entirely. The alpha is given as a fraction,
     * and the product is truncated, so 0.5 gives 127.
     */
    private fun changeAlpha(color: Int, alpha: Float): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb((255 * alpha).toInt(), red, green, blue)
    }
}
