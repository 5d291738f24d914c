package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum

/** Hears the user's answer to a scope an applet asked for. */
interface IAuthResultHandler {
    fun onAuthResult(context: Context, appInfo: FinAppInfo, auth: AuthEnum, allow: Boolean)
}
