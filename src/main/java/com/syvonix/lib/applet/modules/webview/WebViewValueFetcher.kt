package com.syvonix.lib.applet.modules.webview

import android.webkit.ValueCallback
import android.webkit.WebView

/** Finds whether this device has a web view package the applet's pages can run in. */
class WebViewValueFetcher {
    fun fetch(callback: ValueCallback<Boolean>) {
        callback.onReceiveValue(runCatching { WebView.getCurrentWebViewPackage() != null }.getOrDefault(false))
    }
}
