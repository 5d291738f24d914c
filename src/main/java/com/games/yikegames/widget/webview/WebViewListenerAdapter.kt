package com.games.yikegames.widget.webview

/**
 * Hands GPWebView's page events to a WebViewListener together with the RobustWebView that owns
 * the page.
 */
class WebViewListenerAdapter(
    private val listener: WebViewListener?,
    private val robustWebView: RobustWebView
) {
    fun onPageStarted(url: String) { listener?.onPageStarted(robustWebView, url) }
    fun onPageFinished(url: String) { listener?.onPageFinished(robustWebView, url) }
    fun onProgressChanged(progress: Int) { listener?.onProgressChanged(robustWebView, progress) }
    fun onReceivedTitle(title: String) { listener?.onReceivedTitle(robustWebView, title) }
    fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        listener?.onPageError(robustWebView, errorCode, description, failingUrl)
    }
    fun onPageShowError(url: String, netError: Boolean) { listener?.onPageShowError(robustWebView, url, netError) }
}
