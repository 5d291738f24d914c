package com.syvonix.lib.applet.report

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinStore

/** Checks whether a store reports to its own APM server: only a store naming one does. */
class PrivateApmReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStore: FinStore
) {
    fun check(): Boolean {
        val apm = finStore.finStoreConfig.apmServer
        val private = apm.isNotEmpty() && apm != finStore.finStoreConfig.apiServer
        FLog.d("PrivateApmReporter", "store ${finStore.finStoreConfig.apiServer} reports to ${if (private) apm else "its api server"}")
        return private
    }
}
