/*
 * Registers four navigation events and forwards each to one AppletNavigateModuleHandler, sending
 * goToMiniProgram to navigateToAppWithInfo and navigateBackMiniProgram to navigateBack. Event
 * names outside the list fall through the when without a callback.
 */
package com.syvonix.lib.applet.api.navigation

import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class NavigateApi(host: Host) : BaseApi(host.activity) {

    /**
     * Built on first use and then kept, so every event and activity result of this instance
     * reaches the same handler bound to host.
     */
    private val appletNavigateModuleHandler: AppletNavigateModuleHandler by lazy { AppletNavigateModuleHandler(host) }

    override fun apis(): Array<String> {
        return arrayOf(
            "navigateToMiniProgram", "navigateBackMiniProgram", "goToMiniProgram", "exitMiniProgram"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "navigateToMiniProgram" -> {
                appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            }
            "navigateBackMiniProgram" -> {
                appletNavigateModuleHandler.navigateBack(param, callback)
            }
            "goToMiniProgram" -> {
                appletNavigateModuleHandler.navigateToAppWithInfo(param, callback)
            }
            "exitMiniProgram" -> {
                appletNavigateModuleHandler.exitMiniProgram(callback)
            }
        }
    }

    /**
     * Activity results are passed on unfiltered, and the handler decides from resultCode alone
     * whether to call back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        appletNavigateModuleHandler.handleActivityResult(requestCode, resultCode, data, callback)
    }
}
