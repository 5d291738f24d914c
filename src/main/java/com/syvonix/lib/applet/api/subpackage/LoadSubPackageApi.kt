/*
 * Routes the createLoadSubPackageTask call to the host's package manager, which loads the named
 * subpackage asynchronously. Success and failure are passed to both the host's finGameManager and
 * the API callback. Progress messages are parsed only while the monitor's status equals 2. The
 * monitor copies its status and code from the task that loadSubpackage returns.
 */
package com.syvonix.lib.applet.api.subpackage

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiRouter
import com.syvonix.lib.applet.interfaces.api.InvokeHandler
import com.syvonix.lib.applet.interfaces.api.JsonObjectInvokeHandler
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.contains
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.packages.loader.SubpackageLoader
import java.io.File
import org.json.JSONObject

class LoadSubPackageApi(val host: Host) : ApiRouter {

    private val handlers: Map<String, InvokeHandler>

    override fun getHandlers() = handlers

    /**
     * The handler map and apis() both list the same single event name.
     */
    init {
        handlers = mapOf(
            "createLoadSubPackageTask" to object : JsonObjectInvokeHandler() {
                override fun invokeAsync(event: String, param: JSONObject, callback: ICallback) {
                    // getString throws JSONException when moduleName is absent, so the emptiness
                    // check below only catches an empty string.
                    val moduleName = param.getString("moduleName")
                    if (moduleName.isNullOrEmpty()) {
                        callback.onFail(apiFail(event, "moduleName is empty"))
                    } else {
                        loadSubPackage(moduleName, event, callback)
                    }
                }
            }
        )
    }

    override fun apis(): Array<String> {
        return arrayOf("createLoadSubPackageTask")
    }

    /**
     * callbackId is the event name passed from the handler and is used to build both the ok and
     * the fail results.
     */
    private fun loadSubPackage(
        moduleName: String,
        callbackId: String,
        callback: ICallback
    ) {
        // Shared with onProgress through the closure to remember the last percentage seen.
        var lastProgress = 0
        val monitor = SubpackageLoader.LoadTask(0, 0)
        val loadTask = host.context.packageManager.loadSubpackage(moduleName, object : FinCallback<File> {

            override fun onSuccess(file: File?) {
                FLog.d("GameModule", "loadSubpackage($moduleName) onSuccess")
                // The non-null assertion means onSuccess expects a file; the game manager receives
                // the file before the "success" message.
                host.finGameManager?.onFileReceived(file!!, moduleName)
                host.finGameManager?.onMessage(moduleName, "success")
                // loadTaskId is moduleName.hashCode(), so repeated loads of the same module report
                // the same id.
                callback.onSuccess(
                        apiOk(callbackId)
                            .put("loadTaskId", moduleName.hashCode())
                )
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                FLog.d("GameModule", "loadSubpackage($moduleName) onError($errorCode, $errorMsg)")
                host.finGameManager?.onMessage(moduleName, "fail")
                callback.onFail(apiFail(callbackId, errorMsg.orEmpty()))
            }

            override fun onProgress(code: Int, msg: String?) {
                val shouldIgnore = code.contains(103, 104)
                // monitor.status is only set after loadSubpackage returns, so progress delivered
                // during that call sees the value from LoadTask(0, 0).
                if (monitor.status == 2 && !shouldIgnore) {
                    val json = try {
                        JSONObject(msg)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        return
                    }
                    val totalSize = json.getInt("totalLen")
                    val writtenSize = json.getInt("writtenLen")
                    // Integer percentage, e.g. a writtenLen of 512 out of a totalLen of 2048 gives
                    // 25; a repeat of the last value returns early.
                    val progress = writtenSize * 100 / totalSize
                    if (lastProgress == progress) {
                        return
                    }
                    lastProgress = progress
                }
            }
        })
        monitor.status = loadTask.status
        monitor.code = loadTask.code
    }
}
