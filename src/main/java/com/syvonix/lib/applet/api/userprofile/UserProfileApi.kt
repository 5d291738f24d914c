/*
 * Serves "getUserProfile" by first asking for the "scope.userInfo" permission through
 * AppletScopeManager. If the permission is granted and a handler class is configured, it forwards
 * the request over IPC with the app id and the serialized app info. It then relays the IPC result
 * to the callback. A denial, a missing handler, a null result, a failure and a cancel each end in
 * a failure report for the event.
 */
package com.syvonix.lib.applet.api.userprofile

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AppletIpcCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.gSon
import org.json.JSONObject

class UserProfileApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        const val API_GET_USER_PROFILE = "getUserProfile"
    }

    override fun apis(): Array<String> {
        return arrayOf(API_GET_USER_PROFILE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_GET_USER_PROFILE -> {
                requestUserProfile(event, callback)
            }
        }
    }

    private fun requestUserProfile(event: String, callback: ICallback) {
        AppletScopeManager(context, host.appId).apply {
            requestScope(host, ScopeRequest().apply {
                addScope("scope.userInfo")
                alwaysRequest = true
            }) {
                // it is the grant result; on false the flow stops before any handler check or IPC
                // call.
                if (!it) {
                    authDeny(callback, event)
                    return@requestScope
                }

                val handlerClass = host.finAppConfig.userProfileHandlerClass
                // A null or empty handler class name is reported as unimplemented rather than as a
                // failure.
                if (handlerClass.isNullOrEmpty()) {
                    apiUnimplemented(callback, event)
                    return@requestScope
                }

                host.invokeAidlServerApi(API_GET_USER_PROFILE) {
                    // The app info crosses the IPC call as a JSON string made by gSon, and the
                    // result also comes back as a string that is parsed into a JSONObject.
                    getUserProfile(host.appId, gSon.toJson(host.finAppInfo), object : AppletIpcCallback.ResultCallback() {
                        override fun onSuccess(value: String?) {
                            // A null value is treated as a failure, not as an empty success.
                            if (value != null) {
                                callback.onSuccess(JSONObject(value))
                            } else {
                                callback.onFail(apiFail(event))
                            }
                        }

                        override fun onFailure(code: Int, value: String?) {
                            // Only a non-empty error text is passed on to apiFail; the numeric
                            // code is never forwarded.
                            if (value.isNullOrEmpty()) {
                                callback.onFail(apiFail(event))
                            } else {
                                callback.onFail(apiFail(event, value))
                            }
                        }

                        // A cancel is reported the same way as a plain failure for the event.
                        override fun onCancel() {
                            callback.onFail(apiFail(event))
                        }
                    })
                }
            }
        }
    }
}
