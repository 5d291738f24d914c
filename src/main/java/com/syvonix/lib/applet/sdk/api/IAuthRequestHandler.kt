package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum

/** The host app's say before the user is asked for a scope: it may refuse the request itself. */
interface IAuthRequestHandler {
    fun onAuthRequest(context: Context, appInfo: FinAppInfo, auth: AuthEnum, callback: IAuthRequestCallback)

    interface IAuthRequestCallback {
        fun allowAuthRequest(preAllow: Boolean)
    }
}
