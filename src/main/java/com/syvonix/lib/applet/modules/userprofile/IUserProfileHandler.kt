/*
 * Defines a pluggable handler that fetches a user profile for an applet and reports either a JSON
 * result or an error message. It also offers a factory that builds the handler by reflection from
 * a configured class name.
 */
package com.syvonix.lib.applet.modules.userprofile

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

interface IUserProfileHandler {

    interface UserProfileCallback {
        fun onSuccess(result: JSONObject)
        fun onError(msg: String)
    }

    fun getUserProfileWithAppletInfo(context: Context,
                                     finAppInfo: FinAppInfo,
                                     callback: UserProfileCallback)

    companion object {
        private const val TAG = "IUserProfileHandler"

        fun getInstance(className: String?): IUserProfileHandler? {
            return try {
                if (className.isNullOrEmpty()) {
                    return null
                }
                // Needs a public no-argument constructor; a missing class, a failing constructor
                // or a class that is not an IUserProfileHandler all end in the catch and yield
                // null.
                Class.forName(className).newInstance() as IUserProfileHandler
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "create IUserProfileHandler fail", e)
                return null
            }
        }
    }
}
