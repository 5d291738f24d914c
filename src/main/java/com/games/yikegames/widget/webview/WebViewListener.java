package com.games.yikegames.widget.webview;

/**
 * Page events of a RobustWebView; every method has an empty default.
 */
public interface WebViewListener {
    default void onPageStarted(RobustWebView webView, String url) {
    }

    default void onPageFinished(RobustWebView webView, String url) {
    }

    default void onProgressChanged(RobustWebView webView, int progress) {
    }

    default void onReceivedTitle(RobustWebView webView, String title) {
    }

    /** The main page failed: errorCode is the WebView error or the HTTP status. */
    default void onPageError(RobustWebView webView, int errorCode, String description, String failingUrl) {
    }

    /** An error view should be shown for url; netError tells a network failure from an HTTP one. */
    default void onPageShowError(RobustWebView webView, String url, boolean netError) {
    }
}
