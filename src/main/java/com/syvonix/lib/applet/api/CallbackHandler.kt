@file:JvmName("CallbackHandlerKt")

package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback

/** Fails the call with [message]: the script reads {"errMsg": "<event>:fail <message>"}. */
fun ICallback.fail(message: String) = onFail(org.json.JSONObject().put("errMsg", message))

/** The user called the action off: the call fails as cancelled. */
fun ICallback.cancelAsFail() = onFail(org.json.JSONObject().put("errMsg", "cancel"))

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
