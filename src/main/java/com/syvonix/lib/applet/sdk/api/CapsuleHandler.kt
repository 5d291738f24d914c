/*
 * Lets a host app react to the capsule's more and close buttons. Subclasses override the two empty
 * callbacks, and each call gets a handler that only the library can build from the current host,
 * through which the override can act on the applet.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.FullscreenPageView

open class CapsuleHandler {

    open fun onMoreButtonClick(
        context: Context,
        appId: String,
        handler: MoreButtonClickHandler
    ) {
    }

    open fun onCloseButtonClick(
        context: Context,
        appId: String,
        handler: CloseButtonClickHandler
    ) {
    }

    class CloseButtonClickHandler internal constructor(private val appHost: AppHost) {
        fun closeApplet() {
            appHost.finishApplet()
        }
    }

    class MoreButtonClickHandler internal constructor(private val host: Host) {
        fun changeDefaultMoreMenuVisibility() {
            // Offline web applets toggle the more menu; other applets disable pull-down instead,
            // and nothing happens if the host or page has another type.
            if (host.finAppInfo.isOfflineWeb) {
                (host as? AppHost)?.moreMenuHelper()?.toggleMoreMenu()
            } else {
                (host.getCurrentPage() as? FullscreenPageView)?.disablePullDown()
            }
        }
    }
}
