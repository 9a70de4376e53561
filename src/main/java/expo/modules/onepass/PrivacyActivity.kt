/*
 * Shows a web page in a full-screen activity with its own title bar and back button, taking the
 * page address and title from the launching intent. onCreate lets the window draw behind a
 * transparent status bar, then sizes a spacer view to the status bar height so the title bar sits
 * below it. The WebView field is assigned in onCreate and read by onBackPressed, which steps back
 * through web history before closing the activity.
 */
package expo.modules.onepass

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * 通用WebView页面
 * 用于展示隐私协议或其他网页内容
 */
class PrivacyActivity : AppCompatActivity() {

    private lateinit var wvContent: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android 系统边到边强制适配
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
            // These layout flags let content extend under the status bar, which is why the
            // v_status spacer is later given the status bar height.
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }

        setContentView(R.layout.activity_privacy)

        // 获取传入的URL和标题
        val url = intent.getStringExtra("url")
        // Falls back to the "name" extra when "title" is missing or empty; if both are absent,
        // title is null and the layout's own text stays.
        val title = intent.getStringExtra("title").takeUnless { it.isNullOrEmpty() } ?: intent.getStringExtra("name")

        // 设置状态栏高度
        findViewById<View>(R.id.v_status)?.apply {
            val statusHeight = getStatusBarHeight()
            layoutParams.height = statusHeight
            // Reassigning the same params object makes the view request a new layout with the
            // changed height.
            layoutParams = layoutParams
        }

        // 设置标题
        findViewById<TextView>(R.id.tv_title).apply {
            if (!title.isNullOrEmpty()) {
                text = title
            }
        }

        // 返回按钮
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            onBackPressed()
        }

        // 初始化WebView
        wvContent = findViewById(R.id.wv_content)
        wvContent.settings.apply {
            javaScriptEnabled = true
            savePassword = false
            allowFileAccess = false
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            domStorageEnabled = true
            // Pages are always fetched from the network rather than the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        // WebViewClient
        wvContent.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }
        }

        // 加载URL
        if (!url.isNullOrEmpty()) {
            // With no URL the WebView stays blank, and the page shows only the title bar.
            wvContent.loadUrl(url)
        }
    }

    override fun onBackPressed() {
        // The isInitialized check keeps a back press before wvContent is assigned from throwing.
        if (::wvContent.isInitialized && wvContent.canGoBack()) {
            wvContent.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // If the platform dimension is not found, 0 is returned and the spacer collapses.
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
}
