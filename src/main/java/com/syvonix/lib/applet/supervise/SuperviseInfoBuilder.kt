package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.modules.common.AppConfig2
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.androidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.DeviceUtils

class SuperviseInfoBuilder(private val context: Context) {
    fun buildSuperviseInfo(): SuperviseInfo {
        val appConfig = AppConfig2(context)
        val packageName = context.packageName
        val sdkVersion = appConfig.getSdkVersion()
        val networkType = NetworkUtils.getNetworkType(context)
        val uuid = DeviceUtils.getDeviceId(context) ?: ""
        val mac = DeviceUtils.getMacAddress(context) ?: ""

        return SuperviseInfo(
            androidSystemVersion, "", "", sdkVersion, "", "", "", "", "",
            networkType, "", "", uuid, mac, packageName
        )
    }
}
