package com.syvonix.lib.applet.webview

import android.content.Context

/** Which web view the applet's pages get. */
object WebViewHelper {

    /**
     * Whether the X5 (TBS) web view is used: not when the SDK's config or the applet turns it off,
     * and never in this build, where no X5 core loads (the platform WebView is used).
     */
    @JvmStatic
    fun shouldUseTbs(context: Context, isDisableTbs: Boolean, appletDisableTbs: Boolean?): Boolean = false
}
