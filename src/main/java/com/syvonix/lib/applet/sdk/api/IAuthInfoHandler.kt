/*
 * Lets a host customize the authorization prompt for a scope and handle taps on its document link.
 * customizeAuthInfo answers through the callback and may pass null.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

interface IAuthInfoHandler {
    interface IAuthInfoCallback {
        fun authInfoCallback(authInfo: AuthInfo?)
    }

    class AuthInfo @JvmOverloads constructor(
        var title: String? = null,
        var copyWriting: String? = null,
        var docName: String? = null,
        var docUrl: String? = null
    )

    fun customizeAuthInfo(
        context: Context,
        scope: String,
        appInfo: FinAppInfo,
        callback: IAuthInfoCallback
    )

    fun onDocLinkClicked(
        context: Context,
        appInfo: FinAppInfo,
        docName: String,
        docUrl: String
    ): Boolean

    companion object {
        /**
         * A null or blank name returns null without reflection. A missing class, no public no-arg
         * constructor or the wrong type is printed and also returns null.
         */
        fun getInstance(className: String?): IAuthInfoHandler? {
            if (className.isNullOrBlank()) {
                return null
            }
            return try {
                val clazz = Class.forName(className)
                return clazz.newInstance() as IAuthInfoHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
