/*
 * Collects app and device details from the given Context into one SuperviseInfo record.
 * buildSuperviseInfo reads the package name, SDK version, network type, device id and MAC address,
 * and places them with the system version at fixed constructor positions, filling the remaining
 * positions with empty strings.
 */
package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.modules.common.SdkInfo
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.androidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.DeviceUtils

class SuperviseInfoBuilder(private val context: Context) {
    fun buildSuperviseInfo(): SuperviseInfo {
        val sdkInfo = SdkInfo(context)
        val packageName = context.packageName
        val sdkVersion = sdkInfo.getSdkVersion()
        val networkType = NetworkUtils.getNetworkType(context)
        // A null device id or MAC address is stored as an empty string, so SuperviseInfo never
        // receives null for these two fields.
        val uuid = DeviceUtils.getDeviceId(context) ?: ""
        val mac = DeviceUtils.getMacAddress(context) ?: ""

        return SuperviseInfo(
            androidSystemVersion, "", "", sdkVersion, "", "", "", "", "",
            networkType, "", "", uuid, mac, packageName
        )
    }
}
