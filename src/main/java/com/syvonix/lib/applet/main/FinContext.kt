package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletPackageManager
import com.syvonix.lib.applet.performance.PerformanceManagerImpl
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager

/** What a running applet's parts share: its packages, its performance entries, its open time. */
class FinContext(private val host: Host) {

    val packageManager: AppletPackageManager by lazy { AppletPackageManager(host) }

    val performanceManager: IAppletPerformanceManager by lazy { PerformanceManagerImpl(host) }

    var appOpenTime: Long = System.currentTimeMillis()

    var isAppLaunchDurationRecorded = false

    val finAppInfo: FinAppInfo get() = host.finAppInfo

    val startParams: FinAppInfo.StartParams?
        get() = host.finAppInfo.startParams
}
