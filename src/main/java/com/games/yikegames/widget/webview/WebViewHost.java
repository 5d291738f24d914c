package com.games.yikegames.widget.webview;

import android.view.ViewGroup;

/**
 * Something that holds a web view to place in a layout (readable as getWebView() or webView).
 */
public interface WebViewHost {
    ViewGroup getWebView();
}
