package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum

/** The host app's own check before an applet's scope request is put to the user. */
interface IAuthRequestHandler {
    interface IAuthRequestCallback {
        fun allowAuthRequest(preAllow: Boolean)
    }

    fun onAuthRequest(context: Context, appInfo: FinAppInfo, auth: AuthEnum, callback: IAuthRequestCallback)
}
