/*
 * Shows a web page described by a WebBean passed in the launching Intent, inside a RobustWebView
 * placed in the layout's container. initView reads the bean, sizes the title and progress bars and
 * starts loading the URL. initData then registers the JavaScript handlers and plugins on that web
 * view and wires page events to the progress bar; it does nothing while the web view is still
 * null. Launcher.start writes the bean under the same extra key that initView reads.
 */
package com.games.yikegames.ui.web

import android.app.Activity
import android.content.Intent
import android.view.View
import app.binding.ActivityUrlWebBinding
import app.config.WebNavigator
import app.session.AppStorage
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.widget.jsbridge.JsCallback
import com.games.yikegames.widget.webview.RobustWebView
import com.games.yikegames.widget.webview.RobustWebViewImpl
import com.games.yikegames.widget.webview.WebViewListener
import app.screen.DensityUtils

class UrlWebActivity : BaseActivity<ActivityUrlWebBinding>(R.layout.activity_web) {

    /**
     * Null when the extra is missing or is not a WebBean; the activity then creates no web view.
     */
    private var webBean: WebBean? = null
    /**
     * Created in initView; initData, onBackClick and the handlers reach it through safe calls, so
     * they do nothing while it is null.
     */
    private var webView: RobustWebView? = null

    override fun initView() {
        try {
            // A missing extra makes the cast throw rather than yield null; the catch leaves
            // webBean null, so the check below returns early.
            webBean = intent.getSerializableExtra(WebNavigator.extraKey) as WebBean
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (webBean == null) return

        BarUtils.addMarginTopEqualStatusBarHeight(binding.includeTitle.titleBar)
        binding.includeTitle.titleText.text = webBean?.title
        val titleLayoutParams = binding.includeTitle.titleBar.layoutParams
        // A hidden title bar keeps a height of 1dp instead of the normal 44dp.
        titleLayoutParams.height = if (webBean?.hiddenTitleBar == true) {
            ConvertUtils.dp2px(1f)
        } else {
            ConvertUtils.dp2px(44f)
        }
        binding.includeTitle.titleBar.layoutParams = titleLayoutParams

        val progressLayoutParams = binding.progressBar.layoutParams
        // The progress bar collapses to 0dp along with a hidden title bar; otherwise it is 1dp
        // tall.
        progressLayoutParams.height = if (webBean?.hiddenTitleBar == true) {
            ConvertUtils.dp2px(0f)
        } else {
            ConvertUtils.dp2px(1f)
        }
        binding.progressBar.layoutParams = progressLayoutParams

        binding.includeTitle.backButton.setOnClickListener { back ->
            onBackClick(back)
        }

        // The wrapper's underlying view goes into flWebContainer; loading is skipped when content
        // is null, leaving an empty page.
        webView = RobustWebViewImpl(this, false)
        binding.flWebContainer.addView(webView?.webView)
        webBean?.content?.let { url ->
            webView?.loadUrl(url)
        }
    }

    /**
     * Exposes showTitle and token to page JavaScript; each handler answers through the JsCallback
     * it is given.
     */
    private fun registerJsHandlers(rwv: RobustWebView) {
        rwv.registerHandler("showTitle") { data, function ->
            handleShowTitle(data, function)
        }
        rwv.registerHandler("token") { data, function ->
            handleToken(data, function)
        }
    }

    private fun handleShowTitle(data: String?, function: JsCallback) {
        // Replies "1" before touching the layout, so the page gets its answer even if the resize
        // below throws.
        function.onCallBack("1")
        try {
            val titleLayoutParams = binding.includeTitle.titleBar.layoutParams
            // Only the exact string "1" restores 44dp; any other value, null included, sets the
            // height to 1 pixel, not the 1dp used in initView.
            titleLayoutParams.height = if ("1" == data) {
                DensityUtils.dpToPx(this, 44)
            } else {
                1
            }
            binding.includeTitle.titleBar.layoutParams = titleLayoutParams
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleToken(data: String?, function: JsCallback) {
        // Answers with the stored session when logged in and with an empty string otherwise; the
        // data argument is not read.
        if (AppStorage.isLoggedIn()) {
            function.onCallBack(AppStorage.getSession())
        } else {
            function.onCallBack("")
        }
    }

    private fun onBackClick(view: View) {
        // Steps back through the web view's history first, and closes the activity only when there
        // is no history left or no web view exists.
        if (view.id == R.id.back_button) {
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                finish()
            }
        }
    }

    override fun initData() {
        // Skipped entirely when initView returned before creating the web view.
        webView?.let { rwv ->
            registerCommonPlugin(rwv, this.binding.flWebBannerTop, this.binding.flWebBannerBottom)
            registerJsHandlers(rwv)

            try {
                // The HTTP client plugin is added only when the config flag equals "1"; a failure
                // while reading the config is caught, leaving the handlers above registered.
                if (AppStorage.getAppConfig().app_config?.support_plugin_net == "1") {
                    registerHttpClientPlugin(rwv)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        webView?.webViewListener(object : WebViewListener {
            override fun onPageFinished(webView: RobustWebView, url: String) {
                super.onPageFinished(webView, url)
                binding.progressBar.visibility = View.GONE
            }

            override fun onPageStarted(webView: RobustWebView, url: String) {
                super.onPageStarted(webView, url)
                binding.progressBar.visibility = View.VISIBLE
                binding.progressBar.progress = 0
            }

            override fun onProgressChanged(webView: RobustWebView, progress: Int) {
                super.onProgressChanged(webView, progress)
                // Above 85 percent the bar is hidden early, before onPageFinished; lower values
                // show it again.
                if (progress > 85) {
                    binding.progressBar.visibility = View.GONE
                } else {
                    binding.progressBar.visibility = View.VISIBLE
                }
                binding.progressBar.progress = progress
            }

            override fun onPageError(view: RobustWebView, errorCode: Int, desc: String?, failingUrl: String?) {
                super.onPageError(view, errorCode, desc, failingUrl)
            }

            override fun onPageShowError(view: RobustWebView, msg: String?, showing: Boolean) {
                super.onPageShowError(view, msg, showing)
            }

            override fun onReceivedTitle(view: RobustWebView, title: String?) {
                super.onReceivedTitle(view, title)
            }
        })
    }

    companion object Launcher {
        // TopicFragment reaches start through UrlWebActivity.launcher.
        val launcher get() = this

        fun start(
            activity: Activity,
            web: WebBean
        ) {
            val intent = Intent(activity, UrlWebActivity::class.java)
            // Stored under WebNavigator.extraKey, the key initView reads back.
            intent.putExtra(WebNavigator.extraKey, web)
            activity.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the web view from the container after the base class has run its own teardown.
        binding.flWebContainer.removeAllViews()
    }
}
