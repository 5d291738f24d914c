package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance

/** Writes each performance entry of an applet to the runtime's log. */
object PerformanceLogDelegate {
    fun reportPerformance(info: FinAppInfo, performance: Performance) {
        FLog.i("performance", "[appId=${info.appId}] ${performance.entryType} ${performance.name} ${performance.duration}")
    }
}
