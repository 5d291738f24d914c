package com.syvonix.lib.applet.api

import org.json.JSONObject

/** An API's success answer, as scripts read it: {"errMsg": "<event>:ok"}. */
fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

/** An API's failure answer: {"errMsg": "<event>:fail <message>"}. */
fun apiFail(event: String, message: String = ""): JSONObject = JSONObject().put("errMsg", "$event:fail $message".trimEnd())

/** An API's failure answer for the error [t]. */
fun apiFail(event: String, t: Throwable): JSONObject = apiFail(event, t.message.orEmpty())

/** A sync API's failure answer, as its JSON text. */
fun apiFailString(event: String, message: String = ""): String = apiFail(event, message).toString()
