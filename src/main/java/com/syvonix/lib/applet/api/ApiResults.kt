package com.syvonix.lib.applet.api

import org.json.JSONObject

/** An API's success answer, as scripts read it: {"errMsg": "<event>:ok"}. */
fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

/** An API's failure answer: {"errMsg": "<event>:fail <message>"}. */
fun apiFail(event: String, message: String = ""): JSONObject = JSONObject().put("errMsg", "$event:fail $message".trimEnd())
