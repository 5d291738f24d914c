package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum

/** Told the user's answer to an applet's scope request. */
interface IAuthResultHandler {
    fun onAuthResult(context: Context, appInfo: FinAppInfo, auth: AuthEnum, result: Boolean)
}
