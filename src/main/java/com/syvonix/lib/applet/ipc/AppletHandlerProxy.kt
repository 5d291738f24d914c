package com.syvonix.lib.applet.ipc

import android.os.Bundle
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject

/**
 * The host app's applet handler (IAppletHandler) as an applet's process reaches it: the requests
 * an applet's buttons make go to the host app's process (IFinAppAidlServer.callAppletHandler);
 * answers given later come back on the main thread.
 */
class AppletHandlerProxy(private val server: IFinAppAidlServer) {

    private fun call(method: String, params: String? = null, bundle: Bundle? = null, callback: IAppletHandler.IAppletCallback? = null): Boolean =
        server.callAppletHandler(method, params, bundle, callback?.let {
            object : IpcResult.Stub() {
                override fun onSuccess(result: String?) = MainHandler.runOnUiThread {
                    it.onSuccess(result?.let { text -> runCatching { JSONObject(text) }.getOrNull() })
                }
                override fun onFailure(code: Int, message: String?) {}
            }
        })

    /** [params]: the contact's JSON. */
    fun contact(params: String): Boolean = call("contact", params)

    fun launchApp(appParameter: String?): Boolean = call("launchApp", appParameter)

    fun getPhoneNumber(callback: IAppletHandler.IAppletCallback) {
        call("getPhoneNumber", callback = callback)
    }

    fun chooseAvatar(callback: IAppletHandler.IAppletCallback) {
        call("chooseAvatar", callback = callback)
    }

    fun feedback(bundle: Bundle): Boolean = call("feedback", bundle = bundle)

    /** The more-menu items the host app registered for [appId]: [callback] hears them ("items": id and title each). */
    fun getRegisteredMoreMenuItems(appId: String, callback: IAppletHandler.IAppletCallback): Boolean =
        call("getRegisteredMoreMenuItems", appId, callback = callback)

    /** The registered item [menuItemId] was picked on [appId]'s page [path]: the host app's handler runs it and answers [callback]. */
    fun onRegisteredMoreMenuItemClicked(appId: String, path: String, menuItemId: String, callback: IAppletHandler.IAppletCallback) {
        call("onRegisteredMoreMenuItemClicked", JSONObject().put("appId", appId).put("path", path).put("menuItemId", menuItemId).toString(), callback = callback)
    }
}
