/*
 * Builds the key/value conditions sent with an applet's gray version request. fillDeviceInfo
 * stores device details in a shared map, and the network type is refreshed on each getGrayConfigs
 * call. Each map entry becomes one GrayAppletVersionConfig, followed by any configs the host
 * applet handler supplies for the app id.
 */
package com.syvonix.lib.applet.gray

import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.NetworkUtils2
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

object GrayVersionManager {
    /**
     * Shared by all calls and app ids; entries are only added or overwritten, never removed.
     */
    private val extraInfo = mutableMapOf<String, Any>()

    private fun addNetType() {
        // Throws if FinAppClient.application has not been set.
        val context = FinAppClient.application!!
        val netType = NetworkUtils2.getNetworkType(context)
        if (netType == null || netType == "unknown") {
            // 取不到或者未知类型就保留以前的网络类型,wifi,4g等
        } else {
            extraInfo["netType"] = netType
        }
    }

    fun fillDeviceInfo() {
        extraInfo["phoneModels"] = Build.MODEL
        extraInfo["aSysVer"] = Build.VERSION.RELEASE
        // Fixed runtime version string, not read from the device.
        extraInfo["aRunTimeVer"] = "2.45.53"
        addNetType()
    }

    fun getGrayConfigs(appId: String): List<GrayAppletVersionConfig> {
        addNetType()
        val list = extraInfo.map { (k, v) -> GrayAppletVersionConfig(k, v) }.toMutableList()
        // A null handler or a null result adds nothing, and items of other types are dropped by
        // filterIsInstance.
        list.addAll(FinAppClient.getAppletHandler()?.getGrayAppletVersionConfigs(appId)?.filterIsInstance<GrayAppletVersionConfig>() ?: listOf())
        FLog.d("GrayVersionManager", "grayAppletVersionConfigs : $list")
        return list
    }
}
