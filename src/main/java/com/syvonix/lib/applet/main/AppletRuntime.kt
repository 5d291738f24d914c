package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.page.BasePageView

/** The running applet's parts as its containers reach them (AppHost.appletRuntime()). */
interface AppletRuntime {
    val webViewManager: WebViewManager

    /** The SDK's set-up the applet runs with. */
    val finAppConfig: FinAppConfig

    /** Hears the applet's pages come and go (its screen's adaptive); null when none listens. */
    val adaptiveListener: AdaptiveListener?

    /** [listener] hears the pages from now on, first those that show already. */
    fun setAdaptiveListener(listener: AdaptiveListener?)

    /** A page's view attached to the screen or left it; the top page changed from one to another. */
    interface AdaptiveListener {
        fun onPageAttached(page: BasePageView)
        fun onPageDetached(page: BasePageView)
        fun onPageChanged(fromPage: BasePageView, toPage: BasePageView)
    }
}
