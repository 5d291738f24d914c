/*
 * Handles "initVConsole". When VConsoleManager reports the console enabled for this context and
 * host, the host's console manager is initialised and the call succeeds with no data; otherwise it
 * fails.
 */
package com.syvonix.lib.applet.api.vconsole

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import org.json.JSONObject

class VConsoleApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val API_INIT_VCONSOLE = "initVConsole"
    }

    override fun apis(): Array<String> {
        return arrayOf(API_INIT_VCONSOLE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_INIT_VCONSOLE -> {
                if (VConsoleManager.isEnabled(context, host)) {
                    host.getVConsoleManager().init()
                    callback.onSuccess(null)
                } else {
                    // onFail is called without arguments, so the caller gets no reason for the
                    // refusal.
                    callback.onFail()
                }
            }
        }
    }
}
