/*
 * Keeps one WorkerContainer per worker id, and getRegistry hands out a registry per host activity
 * through ActivityScopedHolder. Containers are created on first request and destroyed when removed
 * or cleared.
 */
package com.syvonix.lib.applet.api.worker

import android.util.LongSparseArray
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.ActivityScopedHolder

class WorkerRegistry private constructor(private val host: Host) {

    private val workers = LongSparseArray<WorkerContainer>()

    fun getOrCreate(workerId: Long, scriptPath: String, readyCallback: WorkerContainer.ReadyCallback): WorkerContainer {
        // An existing container is returned unchanged, so the scriptPath and readyCallback of
        // later calls for the same id are ignored.
        return workers[workerId] ?: WorkerContainer(host, workerId, scriptPath, readyCallback).apply {
            workers.put(workerId, this)
        }
    }

    fun remove(workerId: Long) {
        // The container's WebView is destroyed with its entry, so the worker's script stops.
        workers[workerId]?.destroy()
        workers.remove(workerId)
    }

    fun get(workerId: Long): WorkerContainer? = workers[workerId]

    fun clear() {
        // Every container's WebView is destroyed before the entries are dropped.
        for (i in 0 until workers.size()) workers.valueAt(i).destroy()
        workers.clear()
    }

    companion object {
        private val instance by lazy {
            ActivityScopedHolder<WorkerRegistry>()
        }

        fun getRegistry(host: Host): WorkerRegistry {
            return instance.get(host.activity) {
                WorkerRegistry(host)
            }
        }
    }
}
