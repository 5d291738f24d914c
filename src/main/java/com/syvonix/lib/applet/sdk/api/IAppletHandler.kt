package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import org.json.JSONObject

/**
 * Host-app hooks the runtime calls from an applet: the more-menu items the host adds and their
 * taps, the close button, and requests the host may serve (contact, app launch, cookies, user
 * info, phone number, avatar, share, feedback). A false or null answer leaves a request to the
 * runtime's own handling.
 */
interface IAppletHandler {

    fun contact(jsonObject: JSONObject): Boolean

    fun launchApp(s: String?): Boolean

    fun getWebViewCookie(s: String): MutableMap<*, *>?

    fun onNavigationBarCloseButtonClicked(s: String)

    fun getPhoneNumber(iAppletCallback: IAppletCallback)

    fun getUserInfo(): MutableMap<*, *>?

    fun getGrayAppletVersionConfigs(s: String): MutableList<*>?

    fun getRegisteredMoreMenuItems(appId: String): MutableList<MoreMenuItem>

    fun getJSSDKConfig(jsonObject: JSONObject, iAppletCallback: IAppletCallback)

    fun onRegisteredMoreMenuItemClicked(appId: String, path: String, menuItemId: String, str: String?, bitmap: Bitmap?, callback: IAppletCallback)

    fun chooseAvatar(callback: IAppletCallback)

    fun shareAppMessage(appId: String, path: Bitmap?, callback: IAppletCallback)

    fun feedback(bundle: Bundle): Boolean

    /** The answer to the applet that made the request. */
    interface IAppletCallback {
        fun onSuccess(result: JSONObject?)
    }
}
