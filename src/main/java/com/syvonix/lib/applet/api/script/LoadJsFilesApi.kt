/*
 * Answers the synchronous loadJsFiles call by loading each entry of the "paths" array through the
 * host's app service and returning the loaded scripts in the success response.
 */
package com.syvonix.lib.applet.api.script

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONArray
import org.json.JSONObject

class LoadJsFilesApi(private val host: Host) : SyncApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf("loadJsFiles")
    }

    override fun invoke(event: String, param: JSONObject): String? {
        val paths = param.optJSONArray("paths") ?: return null

        val scripts = JSONArray()
        val length = paths.length()
        for (index in 0 until length) {
            // Null results, or a missing appService, are skipped, so scripts can be shorter than
            // paths.
            host.appService?.loadJsFile(paths.optString(index))?.let { scripts.put(it) }
        }
        val successObj = getSuccessRes(event)
        if (0 != scripts.length()) {
            successObj.put("scripts", scripts)
        }
        return successObj.toString()
    }

}
