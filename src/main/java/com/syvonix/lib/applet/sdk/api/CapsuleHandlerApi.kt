package com.syvonix.lib.applet.sdk.api

import android.content.Context

// The host-side form of CapsuleHandler. The runtime's CapsuleHandler.kt beside this file builds its
// handlers from the runtime's hosts (main.host), which are not in this build; it takes this file's
// place when the runtime comes in.

/**
 * Both callbacks do nothing by default; override the ones whose capsule button taps the host app
 * should handle.
 */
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

    class CloseButtonClickHandler internal constructor(private val close: () -> Unit) {
        fun closeApplet() {
            close()
        }
    }

    class MoreButtonClickHandler internal constructor(private val toggleMoreMenu: () -> Unit) {
        fun changeDefaultMoreMenuVisibility() {
            toggleMoreMenu()
        }
    }
}
