package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon

/**
 * Opens an applet's screen (FinAppHomeActivity, in the applet process) with what it needs: the
 * applet's info and the SDK's set-up as JSON, and the start's error when it failed before; and
 * calls the running applet's process from the host app's.
 */
object AppletIpcLauncher {

    const val EXTRA_FIN_APP_INFO = "finAppInfo"
    const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
    const val EXTRA_ERROR = "error"

    @JvmStatic
    @JvmOverloads
    fun launch(
        context: Context,
        info: FinAppInfo,
        error: Error? = null,
        isSingleTask: Boolean = false,
        isSingleProcess: Boolean = false,
        callback: FinCallback<*>? = null
    ) {
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(EXTRA_FIN_APP_INFO, gSon.toJson(info))
            .putExtra(EXTRA_FIN_APP_CONFIG, gSon.toJson(FinAppClient.finAppConfig))
        if (error != null) intent.putExtra(EXTRA_ERROR, gSon.toJson(error))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (!isSingleTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        AppletInfoCache.put(
            AppletInfo(info.appId.orEmpty(), info.codeId, info.appType, info.finStoreConfig?.storeName,
                info.frameworkVersion, FinAppHomeActivity::class.java.name)
        )
        context.startActivity(intent)
    }

    /** Calls [action] on the host of the running applet [appId] (its process's callback); [onFail] when none runs. */
    @JvmStatic
    fun callRemote(appId: String, action: (IFinAppCallback) -> Unit, onFail: () -> Unit) {
        if (!FinAppAIDLService.withHost(appId, action)) onFail()
    }

    /** Hands [performanceJson] to the applet's performance entries: "start" and "end" trace an event, "" adds one. */
    @JvmStatic
    fun sendPerformance(host: IFinAppCallback, action: String, performanceJson: String) =
        host.tracePerformance(action, performanceJson)

    /** Asks the applet for its performance entries; [result] hears them as JSON. */
    @JvmStatic
    fun requestPerformanceList(host: IFinAppCallback, result: IpcResult) = host.getPerformanceList(result)
}
