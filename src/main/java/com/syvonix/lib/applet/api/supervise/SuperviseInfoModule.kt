/*
 * Serves the single "getSuperviseInfo" bridge call. Unless the host config disables the call, it
 * builds a supervision info object from the context, logs it, converts it to JSON with Gson and
 * returns it as a JSONObject through the callback.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.supervise.SuperviseInfoBuilder
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class SuperviseInfoModule(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "SuperviseModule"
    }

    override fun apis(): Array<String> {
        return arrayOf("getSuperviseInfo")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSuperviseInfo" -> {
                fetchSuperviseInfo(callback)
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun fetchSuperviseInfo(callback: ICallback) {
        // The config is checked before anything is built, so a disabled call is answered by the
        // disabled helper and no SuperviseInfoBuilder is created.
        if (host.finAppConfig.isDisableGetSuperviseInfo) {
            disabled(callback, "getSuperviseInfo")
            return
        }
        val superviseInfoBuilder = SuperviseInfoBuilder(context)
        val superviseInfo = superviseInfoBuilder.buildSuperviseInfo()
        FLog.d(TAG, "getSuperviseInfo:$superviseInfo")
        // Gson gives a JSON string, which is parsed again into an org.json JSONObject because the
        // callback accepts only that type.
        val superviseContent = gSon.toJson(superviseInfo)
        callback.onSuccess(JSONObject(superviseContent))
    }
}
