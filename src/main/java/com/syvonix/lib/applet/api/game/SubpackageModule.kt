/*
 * Lets a game start loading a named subpackage: the handler answers at once with a task id, then
 * loadSubpackage2 asks the host package manager to load it and forwards the outcome to the
 * GameManager as state events ("success" or "fail") and percent progress events. On success the
 * loaded file is handed to the GameManager together with the module name.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.InvokeHandler
import com.syvonix.lib.applet.interfaces.api.JsonObjectInvokeHandler
import com.syvonix.lib.applet.packages.loader.SubpackageLoader
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.io.File

class SubpackageModule(
    activity: FinAppHomeActivity
) : BaseGameModule(activity) {

    override fun getHandlers(): Map<String, InvokeHandler> = handlers

    override fun apis(): Array<String> =
        handlers.keys.toTypedArray()

    private val handlers = mapOf<String, InvokeHandler>(
        "createLoadSubPackageTask" to object : JsonObjectInvokeHandler() {
            override fun invokeAsync(event: String, data: JSONObject, callback: ICallback) {
                // getString throws when the key is absent, so only a present but empty name
                // reaches the check below.
                val moduleName = data.getString("moduleName")
                if (moduleName.isNullOrEmpty()) {
                    callback.onFail(apiFail(event, "moduleName is empty"))
                    return
                }
                // 这个id取moduleName的hashCode即可
                val optString = moduleName.hashCode()
                //调用成功并不代表分包加载成功，分包加载的状态需要通过使用 LoadSubPackageTask 的状态变化事件来接收。
                callback.onSuccess(apiOk(event).put("loadTaskId", optString))
                //通过api成功再调用通知前端分包加载成功
                loadSubpackage2(moduleName, event, callback)
            }
        })

    private fun loadSubpackage2(moduleName: String, event: String, callback: ICallback) {
        // Filled with the returned task's status and code only after loadSubpackage returns, so
        // progress callbacks made before then still see status 0 and are dropped.
        val state = SubpackageLoader.LoadTask(0, 0)
        var lastProgress = 0
        val packageManager = context.host.context.packageManager
        val task = packageManager.loadSubpackage(moduleName, object : FinCallback<File> {
            override fun onSuccess(result: File?) {
                FLog.d("GameModule", "loadSubpackage($moduleName) onSuccess")
                val runtime = GameManager.getInstance(context.cast())
                runtime.onSubpackageLoaded(result!!, moduleName)
                runtime.onSubpackageStateChange(moduleName, "success")
            }

            override fun onError(code: Int, msg: String?) {
                FLog.d("GameModule", "loadSubpackage($moduleName) onError($code, $msg)")
                val runtime = GameManager.getInstance(context.cast())
                runtime.onSubpackageStateChange(moduleName, "fail")
            }

            override fun onProgress(code: Int, progressInfo: String) {
                if (state.status == 2 && code !in listOf(103, 104)) {
                    val progress = try {
                        JSONObject(progressInfo)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        return
                    }
                    val totalLen = progress.getInt("totalLen")
                    val writtenLen = progress.getInt("writtenLen")
                    // A non-positive total is skipped, which also avoids division by zero below.
                    if (totalLen <= 0) {
                        return
                    }
                    // The product is computed in Long so large sizes don't overflow Int:
                    // 30,000,000 of 40,000,000 bytes gives 3,000,000,000 / 40,000,000 = 75.
                    val percent = (writtenLen.toLong() * 100 / totalLen).toInt()
                    // Only whole-percent changes are forwarded, so many chunk callbacks within one
                    // percent produce a single event.
                    if (lastProgress == percent) {
                        return
                    }
                    lastProgress = percent
                    val runtime = GameManager.getInstance(context.cast())
                    runtime.onSubpackageProgress(moduleName, percent, writtenLen, totalLen)
                }
            }
        })
        state.status = task.status
        state.code = task.code
    }
}
