package com.syvonix.lib.applet.ipc

/** The host app's process starts the applet [appId] from the applet's own store (no store server given). */
fun IFinAppAidlServer.navigateToApp(requestType: String?, appId: String, params: String, extraData: String?, isTrial: Boolean,
                                    isPreload: Boolean, callback: AppletIpcCallback.ResultCallback) =
    navigateToApp(requestType, null, appId, params, null, extraData, isTrial, isPreload, callback)

/** The host app's process starts the applet [appId] from the store [apiServer], sent there from [fromAppId]. */
fun IFinAppAidlServer.navigateToApp(requestType: String?, apiServer: String?, appId: String, params: String, fromAppId: String?,
                                    extraData: String?, isTrial: Boolean, isPreload: Boolean, callback: AppletIpcCallback.ResultCallback) =
    navigateToApp(requestType, apiServer, appId, params, fromAppId, extraData, isTrial, isPreload, object : IpcResult.Stub() {
        override fun onSuccess(result: String?) = callback.onSuccess(result)
        override fun onFailure(code: Int, message: String?) = callback.onFailure(code, message)
    })

fun IFinAppAidlServer.navigateToApp(appId: String, info: String, isTrial: Boolean, isPreload: Boolean) =
    navigateToAppWithInfo(appId, info, isTrial, isPreload)
