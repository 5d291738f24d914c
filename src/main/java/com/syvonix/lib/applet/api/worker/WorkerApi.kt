package com.syvonix.lib.applet.api.worker

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The applet's workers: createWorker runs the script scriptPath in a worker of its own (answered
 * once the worker loaded), postMessageToWorker hands it a message (the worker's own messages reach
 * the service as onWorkerMessage), terminateWorker lets it go.
 */
class WorkerApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> = arrayOf("createWorker", "postMessageToWorker", "terminateWorker")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val registry = WorkerRegistry.getRegistry(host)
        val workerId = param.optLong("workerId", -1)
        if (workerId < 0) return callback.onFail(apiFail(event, "workerId is empty"))
        when (event) {
            "createWorker" -> {
                val scriptPath = param.optString("scriptPath")
                if (scriptPath.isEmpty()) return callback.onFail(apiFail(event, "scriptPath is empty"))
                if (registry.get(workerId) != null) return callback.onSuccess(JSONObject().put("workerId", workerId))
                registry.getOrCreate(workerId, scriptPath, object : WorkerContainer.ReadyCallback {
                    override fun onReady() = callback.onSuccess(JSONObject().put("workerId", workerId))
                })
            }
            "postMessageToWorker" -> {
                val worker = registry.get(workerId) ?: return callback.onFail(apiFail(event, "no worker $workerId"))
                worker.postMessage(param)
                callback.onSuccess(null)
            }
            "terminateWorker" -> {
                registry.remove(workerId)
                callback.onSuccess(null)
            }
        }
    }
}
