package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.utils.MainHandler

/**
 * The host app's process as running applets reach it: each applet's host registers its callback
 * here, tells when it loaded or failed, and calls the host app's own APIs.
 */
class FinAppAIDLService : Service() {

    private val binder = object : IFinAppAidlServer.Stub() {
        override fun registerCallback(callback: IFinAppCallback) {
            callbacks.register(callback)
        }

        override fun unregisterCallback(callback: IFinAppCallback) {
            callbacks.unregister(callback)
        }

        override fun onAppletInitComplete(appId: String) = MainHandler.runOnUiThread {
            FinAppClient.finAppManager?.onAppletInitComplete(appId)
        }

        override fun onAppletLoadFail(appId: String, code: Int, message: String?) = MainHandler.runOnUiThread {
            FinAppClient.finAppManager?.onAppletLoadFail(appId, code, message)
        }

        override fun finishRunningApplet(appId: String) = MainHandler.runOnUiThread {
            FinAppClient.appletApiManager.finishRunningApplet(appId)
        }

        override fun invokeExtensionApi(appId: String, event: String, params: String?, callback: IpcResult) = MainHandler.runOnUiThread {
            FinAppClient.invokeExtensionApi(appId, event, params, callback)
        }

        override fun checkLicenseConfig(apiServer: String?, isSilence: Boolean, callback: IpcResult) = MainHandler.runOnUiThread {
            FinAppClient.finAppManager?.checkLicenseConfig(apiServer, isSilence, object : AppletIpcCallback {
                override fun onSuccess(result: String?) = callback.onSuccess(result)
            })
        }

        /** An applet shares itself ([json]: its info and the share's params): the host app's handler shares it. */
        override fun shareAppMessage(json: String, bitmap: android.graphics.Bitmap?, callback: IpcResult) = MainHandler.runOnUiThread {
            val handler = FinAppClient.getAppletHandler()
            if (handler == null) callback.onFailure(-1, "no applet handler")
            else handler.shareAppMessage(json, bitmap, object : com.syvonix.lib.applet.sdk.api.IAppletHandler.IAppletCallback {
                override fun onSuccess(result: org.json.JSONObject?) = callback.onSuccess(result?.toString())
            })
        }

        override fun notifyPerformanceEvent(appId: String?, performanceJson: String?) {
            com.syvonix.lib.applet.modules.log.FLog.d("FinAppAIDLService", "performance of $appId: $performanceJson")
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        /** The hosts of the applets running now. */
        val callbacks = RemoteCallbackList<IFinAppCallback>()

        /** Calls [action] on the host of [appId], when that applet runs; false when none does. */
        fun withHost(appId: String, action: (IFinAppCallback) -> Unit): Boolean {
            var found = false
            val n = callbacks.beginBroadcast()
            try {
                for (i in 0 until n) {
                    val cb = callbacks.getBroadcastItem(i)
                    if (!found && runCatching { cb.appId }.getOrNull() == appId) {
                        found = true
                        action(cb)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
            return found
        }
    }
}
