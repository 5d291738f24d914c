/*
 * Restarts the running applet at the page given by the path parameter. Any query string is split
 * off and passed to the host alongside the page.
 */
package com.syvonix.lib.applet.api.restart

import com.syvonix.lib.applet.api.AbsApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class RestartMiniProgramApi(private val host: Host) : AbsApi() {
    override fun apis(): Array<String> {
        return arrayOf("restartMiniProgram")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d( "RestartAppModule","event: $event   param: $param ")
        if (event == "restartMiniProgram") {
            // optString returns an empty string when path is absent, so a missing path fails the
            // same way as an empty one.
            val path = param.optString("path")
            if (path.isNullOrEmpty()) {
                callback.onFail(apiFail(event, "fail invalid path"))
            } else {
                val page = StringUtils.getPagePath(path)
                // The query is everything after the first ?. For example, pages/a?x=1&y=2 gives
                // x=1&y=2, and a trailing ? gives an empty string.
                val query = if (path.contains("?")) path.substring(path.indexOf("?") + 1) else null
                host.restartApp(null, page, query)
                callback.onSuccess(null)
            }
        }
    }
}
