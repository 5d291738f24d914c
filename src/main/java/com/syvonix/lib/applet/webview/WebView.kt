package com.syvonix.lib.applet.webview

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * A web view of the runtime as a layout: it holds the engine's own web view ([webView], the
 * platform's WebView here) as its child.
 */
open class WebView(context: Context) : FrameLayout(context) {
    lateinit var webView: View
        protected set

    companion object {
        /** Lets DevTools (a remote-debug session) inspect the process's web views. */
        @JvmStatic
        fun enableDebug(enable: Boolean) = android.webkit.WebView.setWebContentsDebuggingEnabled(enable)
    }
}
