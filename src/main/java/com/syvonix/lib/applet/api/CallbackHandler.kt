@file:JvmName("CallbackHandlerKt")

package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback

/** Fails the call with [message]: the script reads {"errMsg": "<event>:fail <message>"}. */
fun ICallback.fail(message: String) = onFail(org.json.JSONObject().put("errMsg", message))

/** The user called the action off: the call fails as cancelled. */
fun ICallback.cancelAsFail() = onFail(org.json.JSONObject().put("errMsg", "cancel").put("cancel", true))

/** The user refused what the API [event] asked for: it fails with "<event>:fail user deny". */
fun userDeny(callback: ICallback, event: String) = callback.onFail(apiFail(event, "user deny"))

/** The host app's later answer (its applet handler's callback) as the applet's call [callback] gets it. */
fun callbackDelegate(callback: ICallback): com.syvonix.lib.applet.sdk.api.IAppletHandler.IAppletCallback =
    object : com.syvonix.lib.applet.sdk.api.IAppletHandler.IAppletCallback {
        override fun onSuccess(result: org.json.JSONObject?) = callback.onSuccess(result)
    }

/**
 * A failure's answer as the script reads it: an errMsg the API made for its event stays; any other
 * message follows "<event>:fail".
 */
fun failAnswer(event: String, result: org.json.JSONObject?): org.json.JSONObject {
    val answer = result ?: org.json.JSONObject()
    val message = answer.optString("errMsg")
    if (message.startsWith("$event:")) return answer
    return answer.put("errMsg", "$event:fail $message".trimEnd())
}

/** The host app's config turned the API [event] off. */
fun disabled(callback: ICallback, event: String) = callback.onFail(apiFail(event, "api is disabled"))

/** The user refused the scope the API [event] needs. */
fun authDeny(callback: ICallback, event: String) = callback.onFail(apiFail(event, "auth deny"))

/** Nothing in the host app answers the API [event]. */
fun apiUnimplemented(callback: ICallback, event: String) = callback.onFail(apiFail(event, "not implemented"))
