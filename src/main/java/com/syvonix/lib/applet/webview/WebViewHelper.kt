package com.syvonix.lib.applet.webview

import android.content.Context
import com.tencent.smtt.sdk.QbSdk

/** Which web view the applet's pages get. */
object WebViewHelper {

    /**
     * Whether the X5 (TBS) web view is used: when neither the SDK's config nor the applet turns it
     * off and an X5 core is installed (tbs/TbsCoreLoader); else the platform WebView is.
     */
    @JvmStatic
    fun shouldUseTbs(context: Context, isDisableTbs: Boolean, appletDisableTbs: Boolean?): Boolean =
        !isDisableTbs && appletDisableTbs != true && QbSdk.getTbsVersion(context) > 0
}
