package com.syvonix.lib.applet.page.view.vconsole

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * The applet's debug console (vConsole, on when the applet's app.json has "debug": true): one web
 * view that the pages share, moved into the page that shows.
 */
class VConsoleManager(private val host: Host) {

    private val shared by lazy { FinWebView(host.activity, host.finAppConfig, false, host.finAppInfo.isDisableTbs) }

    fun getWebView(): FinWebView = shared

    /** The applet's script turned the console on: it shows. */
    fun init() = show()

    fun show() = setVisibility(View.VISIBLE)

    fun hide() = setVisibility(View.GONE)

    fun setVisibility(visibility: Int) {
        shared.visibility = visibility
    }

    fun loadUrl(url: String) = shared.loadUrl(url)

    companion object {
        @JvmStatic
        fun isEnabled(context: Context, host: Host): Boolean = host.appConfig.isDebug
    }
}
