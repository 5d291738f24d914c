/*
 * Lets a host supply the privacy document name and link for an applet through a callback, and
 * handle taps on that link.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

interface IPrivacyHandler {
    interface GetPrivacyInfoCallback {
        fun onSuccess(privacyInfo: PrivacyInfo?)
    }

    class PrivacyInfo @JvmOverloads constructor(
        var docName: String? = null,
        var docUrl: String? = null
    )

    fun getPrivacyInfo(
        context: Context,
        appInfo: FinAppInfo,
        callback: GetPrivacyInfoCallback
    )

    fun onDocLinkClicked(
        context: Context,
        appInfo: FinAppInfo,
        docName: String,
        docUrl: String
    ): Boolean

    companion object {
        /**
         * Blank names stop before reflection. Any load, construction or cast failure prints its
         * stack trace and returns null, so a bad name never throws to the caller.
         */
        fun getInstance(className: String?): IPrivacyHandler? {
            if (className.isNullOrBlank()) {
                return null
            }
            return try {
                val clazz = Class.forName(className)
                return clazz.newInstance() as IPrivacyHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
