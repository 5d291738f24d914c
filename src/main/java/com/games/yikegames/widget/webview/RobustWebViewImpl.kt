/*
 * Implements RobustWebView by passing each call to a single GPWebView, which init builds on the
 * application context. When that view is null, every method does nothing or returns false, except
 * getWebView, which throws.
 */
package com.games.yikegames.widget.webview

import android.content.Context
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.widget.jsbridge.BridgeHandler
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop

import java.util.Locale

class RobustWebViewImpl(
    var context: Context,
    useCache: Boolean = true
) : RobustWebView {

    private var gpWebView: GPWebView? = null

    init {
        val buildInfo = "google"
        // buildInfo is the literal "google", so this comparison is true and the view is created
        // during construction.
        if ("google".lowercase(Locale.ROOT).equals(buildInfo)) {
            LogUtils.d("GPWebView init")
            val ac = context.applicationContext
            gpWebView = GPWebView(ac, useCache = useCache)
        }
    }

    override fun loadUrl(url: String) {
        gpWebView?.let {
            // JSHookAop.loadUrl receives the same view and url before the real load.
            JSHookAop.loadUrl(it, url)
            it.loadUrl(url)
        }
    }

    override fun registerHandler(
        handlerName: String,
        handler: BridgeHandler?,
    ) {
        gpWebView?.registerHandler(handlerName, handler)
    }

    override fun clearCache() {
        gpWebView?.clearCache(false)
    }


    override fun goBack() {
        gpWebView?.goBack()
    }

    override fun canGoBack(): Boolean {
        return gpWebView?.canGoBack() ?: false
    }

    override fun preLoad() {
        gpWebView?.preLoad()
    }


    override fun reload() {
        gpWebView?.reload()
    }

    override fun webViewListener(webViewListener: WebViewListener?) {
        // The listener is wrapped together with this object, so even a null listener installs an
        // adapter.
        gpWebView?.gpWebViewListener = WebViewListenerAdapter(webViewListener, this)
    }

    override fun addHostLifecycleObserver(lifecycleOwner: LifecycleOwner) {
        gpWebView?.addHostLifecycleObserver(lifecycleOwner)
    }

    override fun getWebView(): ViewGroup {
        // Throws a NullPointerException whose message asks for instantiation first.
        return gpWebView ?: throw NullPointerException("请先实例化")
    }
}
