/*
 * Declares what a web page container offers its callers: loading, reloading and history
 * navigation, cache clearing and preloading, JS bridge handlers, a network listener, and binding
 * to a host lifecycle.
 */
package com.games.yikegames.widget.webview

import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner

import com.games.yikegames.widget.jsbridge.BridgeHandler

interface RobustWebView : WebViewHost {
    /**
     * 加载url
     */
    fun loadUrl(url: String)

    /**
     * 注册JS交互方法
     */
    fun registerHandler(handlerName: String, handler: BridgeHandler?)

    /**
     * 清除网页缓存
     */
    fun clearCache()

    /**
     * 回退网页
     */
    fun goBack()

    /**
     * 能否回退
     */
    fun canGoBack():Boolean

    /**
     * 预加载
     */
    fun preLoad()

    /**
     * 重新加载
     */
    fun reload()

    /**
     * WebView网络请求监听
     */
    fun webViewListener(webViewListener: WebViewListener?)

    fun addHostLifecycleObserver(lifecycleOwner: LifecycleOwner)

    /**
     * Redeclared here with a ViewGroup return type.
     */
    override fun getWebView(): ViewGroup
}
