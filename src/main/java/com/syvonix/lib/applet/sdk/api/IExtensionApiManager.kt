package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.api.BaseApi

/** The host app's own APIs that applets may call, each under the names its apis() returns. */
interface IExtensionApiManager {
    fun registerApi(api: BaseApi)

    /** The only host APIs the local applet [appId] may call (null: all of them). */
    fun setLocalAppletApiWhiteList(appId: String, apis: List<String>?)
}
