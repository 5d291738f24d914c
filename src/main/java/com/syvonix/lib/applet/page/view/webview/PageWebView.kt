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

    /** A cover over the page passes on a touch it doesn't keep ([touching]): the web view gets [event] where it is on the screen. */
    fun handleTouch(touching: Boolean, event: android.view.MotionEvent?) {
        if (!touching || event == null) return
        val location = IntArray(2).also { innerView.getLocationOnScreen(it) }
        val copy = android.view.MotionEvent.obtain(event).apply { setLocation(event.rawX - location[0], event.rawY - location[1]) }
        innerView.dispatchTouchEvent(copy)
        copy.recycle()
    }

    override fun tag(): String = "PageWebView"
}
