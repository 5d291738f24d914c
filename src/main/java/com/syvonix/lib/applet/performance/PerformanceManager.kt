/*
 * Lets a caller record performance entries for one applet and listen for them, while the entries
 * themselves are kept across an IPC link. Recording, trace start and end, and list queries are
 * serialised to JSON and sent through AppletIpcLauncher.callRemote. dispatchPerformance pushes
 * incoming entries to listeners registered in this process by entry type. One manager per app id
 * is shared through getInstance.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpcLauncher
import com.syvonix.lib.applet.ipc.IpcResult
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.reflect.TypeToken

class PerformanceManager(private val appId: String) : IAppletPerformanceManager {
    /**
     * Each pair holds the entry types a listener asked for and that listener. The copy-on-write
     * list lets dispatch iterate a snapshot while listeners are added or removed.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<Pair<List<String>, IAppletPerformanceManager.PerformanceListener>>()

    /**
     * Each matching listener gets a one-element list; a listener registered twice with matching
     * types receives the entry twice.
     */
    fun dispatchPerformance(performance: Performance) {
        listeners.forEach {
            if (it.first.contains(performance.entryType)) {
                it.second.onPerformanceEvents(listOf(performance))
            }
        }
    }

    override fun addPerformance(performance: Performance) {
        val performanceJson = gSon.toJson(performance)
        // The second handler is empty, so nothing is reported if the remote call cannot be made.
        AppletIpcLauncher.callRemote(
            appId, {
                // The empty tag marks a plain entry, as opposed to the "start" and "end" tags used
                // by the trace methods.
                AppletIpcLauncher.sendPerformance(it, "", performanceJson)
            }, { }
        )
    }

    override fun getPerformanceList(): List<Performance> {
        // 同步方法不返回数据，使用带回调的 getPerformanceList
        return emptyList()
    }

    override fun traceEventEnd(performance: Performance) {
        val performanceJson = gSon.toJson(performance)
        AppletIpcLauncher.callRemote(
            appId, {
                AppletIpcLauncher.sendPerformance(it, "end", performanceJson)
            }, { }
        )
    }

    override fun traceEventStart(performance: Performance) {
        val performanceJson = gSon.toJson(performance)
        AppletIpcLauncher.callRemote(
            appId, {
                AppletIpcLauncher.sendPerformance(it, "start", performanceJson)
            }, { }
        )
    }

    /**
     * Parses the returned JSON array into Performance objects. A cancel delivers nothing to the
     * callback, and if the remote call itself cannot be made the callback gets error -1 with an
     * empty message.
     */
    override fun getPerformanceList(performanceListCallback: FinCallback<List<Performance>>) {
        AppletIpcLauncher.callRemote(
            appId, {
                AppletIpcLauncher.requestPerformanceList(
                    it, object : IpcResult.IpcCallback() {
                        override fun onSuccess(obj: String?) {
                            val list =
                                gSon.fromJson<List<Performance>>(
                                    obj,
                                    object : TypeToken<List<Performance>>() {}.type
                                )
                            performanceListCallback.onSuccess(list)
                        }

                        override fun onCancel() {
                        }

                        override fun onFailure(errCode: Int, msg: String?) {
                            performanceListCallback.onError(errCode, msg)
                        }

                    })
            }, { performanceListCallback.onError(-1, "") }
        )
    }

    override fun addPerformanceListener(
        entryTypes: List<String>,
        performanceListener: IAppletPerformanceManager.PerformanceListener
    ) {
        listeners.add(Pair(entryTypes, performanceListener))
    }

    override fun removePerformanceListener(performanceListener: IAppletPerformanceManager.PerformanceListener) {
        // Removes every registration of this listener, whatever entry types it was added with.
        listeners.removeAll { it.second == performanceListener }
    }

    /** The host app's side of each running applet's performance entries, by its id. */
    companion object {
        private val managers = java.util.concurrent.ConcurrentHashMap<String, PerformanceManager>()

        /**
         * Repeated calls with the same appId return the same instance; entries are never removed
         * from the map.
         */
        @JvmStatic
        fun getInstance(appId: String): PerformanceManager = managers.getOrPut(appId) { PerformanceManager(appId) }
    }
}
