package com.syvonix.lib.applet.sync

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

/**
 * The sync of an applet's files for its host (AppSyncManager): once they are in place, the host
 * takes them (onAppSynced: what waited for them, its service and first page or its game, starts)
 * before [callback] hears it.
 */
class FinAppSyncer {

    fun syncApp(host: Host, callback: FinSimpleCallback<Any?>) = AppSyncManager().sync(host, object : FinSimpleCallback<Any>() {
        override fun onSuccess(result: Any?) {
            host.onAppSynced()
            callback.onSuccess(result)
        }

        override fun onError(code: Int, message: String?) = callback.onError(code, message)

        override fun onProgress(status: Int, info: String?) = callback.onProgress(status, info)
    })
}
