package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import com.syvonix.lib.applet.main.host.Host

/** The web view of an applet's page, and how far its page got (DOM loaded, view ready, DOM ready). */
@SuppressLint("ViewConstructor")
class PageWebView(context: Context, @JvmField val host: Host) :
    FinWebView(context, host.finAppConfig, true, host.finAppInfo.isDisableTbs) {

    private var domContentLoaded = false
    private var viewReady = false
    private var domReady = false

    fun setDomContentLoaded(loaded: Boolean) {
        domContentLoaded = loaded
    }

    fun isDomContentLoaded() = domContentLoaded

    fun setViewReady(ready: Boolean) {
        viewReady = ready
    }

    fun isViewReady() = viewReady

    fun setDomReady(ready: Boolean) {
        domReady = ready
    }

    fun isDomReady() = domReady

    /** A touch a cover over the page passes on: while [touching], the page's web view gets the event. */
    fun handleTouch(touching: Boolean, event: MotionEvent?) {
        if (touching && event != null) innerView.dispatchTouchEvent(event)
    }

    override fun tag(): String = "PageWebView"
}
