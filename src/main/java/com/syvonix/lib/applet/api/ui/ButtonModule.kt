/*
 * Handles the "buttonOpenTypeEvent" bridge call by branching on the "method" field of the request.
 * Most branches send the work to a main-process handler through host.callMainProcess, using the
 * method name as the key. They turn its result into onSuccess or onFail. The phone number branch
 * first asks for the scope grant, and the contact branch fills in default fields before it
 * forwards. Share only starts the forward menu action.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.callbackDelegate
import com.syvonix.lib.applet.api.userDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import org.json.JSONObject

internal class ButtonModule(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val TAG = "ButtonModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(
                "buttonOpenTypeEvent"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param")
        if (event == null || param == null) {
            return
        }
        // The branch is chosen by "method", not by event. An absent method reads as an empty
        // string and matches no case.
        when (param.optString("method")) {
            "getPhoneNumber" -> {
                val manager = AppletScopeManager(context, host.appId)
                val request = ScopeRequest()
                request.addScope("scope.getPhoneNumber")
                request.setAlwaysRequest(true)
                manager.requestScope(host, request) {
                    // The grant result goes to authResultCallback for this scope before either
                    // branch runs.
                    manager.authResultCallback("scope.getPhoneNumber", it)
                    if (it) {
                        host.callMainProcess(param.optString("method")) {
                            it.getPhoneNumber(callbackDelegate(callback))
                        }
                    } else {
                        // A denial is reported with the event name "buttonOpenTypeEvent", not with
                        // the method name.
                        userDeny(callback, event)
                    }
                }
            }
            "chooseAvatar" -> {
                host.callMainProcess(param.optString("method")) {
                    it.chooseAvatar(callbackDelegate(callback))
                }
            }
            "launchApp" -> {
                val params = param.optJSONObject("params")
                // If "params" is absent, appParameter is null and launchApp receives null.
                val appParameter = params?.optString("appParameter")
                host.callMainProcess(param.optString("method")) {
                    if (it.launchApp(appParameter)) {
                        callback.onSuccess(JSONObject())
                    } else {
                        callback.onFail()
                    }
                }
            }
            "feedback" -> {
                // The main-process handler is obtained first. Then the feedback page opens, and
                // whatever that page returns is passed to handler.feedback.
                host.callMainProcess(param.optString("method")) { handler ->
                    MoreMenuHelper.goToFeedbackPage(host) {
                        handler.feedback(it)
                    }
                }
            }
            "share" -> {
                MoreMenuHelper.invokeForwardMenuAction(host, scene = "button")
            }
            "contact" -> {
                // Falls back to a new object so the defaults below can still be written when the
                // request has no params.
                val params = param.optJSONObject("params") ?: JSONObject()
                val finApp = host.finAppInfo
                params.optString("sendMessageTitle").also {
                    if (it.isNullOrEmpty()) {
                        // An empty or missing title is replaced with the applet's title.
                        params.put("sendMessageTitle", finApp.appTitle)
                    }
                }
                params.optString("sendMessagePath").also {
                    if (it.isNullOrEmpty()) {
                        // Current page URL without its file extension
                        var path = host.currentPage()?.currentUrl?.let {
                            // Cuts at the last dot in the URL. "pages/index/index.html" becomes
                            // "pages/index/index", and a URL with no dot is kept whole.
                            it.substring(0, it.lastIndexOf('.').let { i -> if (i < 0) it.length else i })
                        }
                        // With no current page the path is null, so an empty string is stored.
                        params.put("sendMessagePath", path.orEmpty())
                    }
                }
                host.callMainProcess(param.optString("method")) {
                    // The whole params object, defaults included, is sent to the main process as a
                    // JSON string.
                    if (it.contact(params.toString())) {
                        callback.onSuccess(JSONObject())
                    } else {
                        callback.onFail()
                    }
                }
            }
        }
    }
}
