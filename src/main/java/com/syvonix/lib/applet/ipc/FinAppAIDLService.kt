package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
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

        /** Another applet opens [appId]: the SDK starts it (through its checks); [callback] hears the start's outcome. */
        override fun navigateToApp(requestType: String?, apiServer: String?, appId: String, params: String?, fromAppId: String?,
                                   extraData: String?, isTrial: Boolean, isPreload: Boolean, callback: IpcResult) = MainHandler.runOnUiThread {
            val request = IFinAppletRequest.fromAppId(appId).apply { if (!apiServer.isNullOrEmpty()) setApiServer(apiServer) }
            val start = runCatching { com.syvonix.lib.applet.modules.common.gSon.fromJson(params, FinAppInfo.StartParams::class.java) }.getOrNull()
            start(request.apply { setStartParams(start, fromAppId) }, callback)
        }

        override fun navigateToAppWithInfo(appId: String, info: String?, isTrial: Boolean, isPreload: Boolean) = MainHandler.runOnUiThread {
            start(IFinAppletRequest.fromAppId(appId), null)
        }

        override fun navigateToAppByQrCode(qrCode: String, isTrial: Boolean, isPreload: Boolean) = MainHandler.runOnUiThread {
            start(IFinAppletRequest.fromQrCode(qrCode), null)
        }

        /** The applet [appId] goes back to [fromAppId], which it was opened from: that one comes to the front and hears [extraData]. */
        override fun navigateBackApp(appId: String, extraData: String?, fromAppId: String) = MainHandler.runOnUiThread {
            val referrer = org.json.JSONObject().put("referrerInfo", org.json.JSONObject().put("appId", appId)
                .put("extraData", runCatching { org.json.JSONObject(extraData ?: "{}") }.getOrElse { org.json.JSONObject() }))
            withHost(fromAppId) { host ->
                host.moveTaskToFront()
                AppletInfoCache.findByAppId(fromAppId)?.let { host.dispatchServiceEvent(it, "onAppEnterForeground", referrer.toString()) }
            }
            Unit
        }

        /**
         * A request of an applet to the host app's applet handler (FinAppClient's): its answer, and
         * for the requests answered later, [callback]. False when the app set no handler.
         */
        override fun callAppletHandler(method: String, params: String?, bundle: android.os.Bundle?, callback: IpcResult?): Boolean {
            val handler = FinAppClient.getAppletHandler() ?: return false
            val answer = object : com.syvonix.lib.applet.sdk.api.IAppletHandler.IAppletCallback {
                override fun onSuccess(result: org.json.JSONObject?) = callback?.onSuccess(result?.toString()) ?: Unit
            }
            return when (method) {
                "getPhoneNumber" -> true.also { handler.getPhoneNumber(answer) }
                "chooseAvatar" -> true.also { handler.chooseAvatar(answer) }
                "launchApp" -> handler.launchApp(params)
                "contact" -> handler.contact(org.json.JSONObject(params ?: "{}"))
                "feedback" -> handler.feedback(bundle ?: android.os.Bundle())
                "getRegisteredMoreMenuItems" -> true.also {
                    val items = handler.getRegisteredMoreMenuItems(params.orEmpty()).filter { it.isEnable }
                        .map { org.json.JSONObject().put("id", it.id).put("title", it.title) }
                    callback?.onSuccess(org.json.JSONObject().put("items", org.json.JSONArray(items)).toString())
                }
                "onRegisteredMoreMenuItemClicked" -> true.also {
                    val click = org.json.JSONObject(params ?: "{}")
                    handler.onRegisteredMoreMenuItemClicked(click.optString("appId"), click.optString("path"), click.optString("menuItemId"), null, null, answer)
                }
                else -> false
            }
        }

        private fun start(request: IFinAppletRequest, callback: IpcResult?) =
            FinAppClient.appletApiManager.startApplet(this@FinAppAIDLService, request, object : FinCallback<String> {
                override fun onSuccess(result: String?) = callback?.onSuccess(result) ?: Unit
                override fun onError(code: Int, message: String?) = callback?.onFailure(code, message) ?: Unit
                override fun onProgress(progress: Int, message: String?) {}
            })
        /** An applet shares itself ([json]: its info and the share's params): the host app's handler shares it. */
        override fun shareAppMessage(json: String, bitmap: android.graphics.Bitmap?, callback: IpcResult) = MainHandler.runOnUiThread {
            val handler = FinAppClient.getAppletHandler()
            if (handler == null) callback.onFailure(-1, "no applet handler")
            else handler.shareAppMessage(json, bitmap, object : com.syvonix.lib.applet.sdk.api.IAppletHandler.IAppletCallback {
                override fun onSuccess(result: org.json.JSONObject?) = callback.onSuccess(result?.toString())
            })
        }

        /** An applet asks for the user's profile ([appInfo]: its FinAppInfo): the host app's IUserProfileHandler answers it. */
        override fun getUserProfile(appId: String, appInfo: String, callback: IpcResult) = MainHandler.runOnUiThread {
            val handler = com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler.getInstance(FinAppClient.finAppConfig?.userProfileHandlerClass)
            if (handler == null) callback.onFailure(-1, null)
            else handler.getUserProfileWithAppletInfo(this@FinAppAIDLService, com.syvonix.lib.applet.modules.common.gSon.fromJson(appInfo, FinAppInfo::class.java),
                object : com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler.UserProfileCallback {
                    override fun onSuccess(result: org.json.JSONObject) = callback.onSuccess(result.toString())
                    override fun onError(msg: String) = callback.onFailure(-1, msg)
                })
        }

        /** An applet's event, as its process reported it (HostEventChannel's [channel] with its arguments): the runtime's recorder keeps it. */
        override fun recordEvent(channel: String, argsJson: String) {
            val method = com.syvonix.lib.applet.report.HostEventChannel::class.java.methods.first { it.name == channel }
            val args = com.google.gson.JsonParser.parseString(argsJson).asJsonArray
            method.invoke(com.syvonix.lib.applet.modules.common.eventRecorder.hostChannel,
                *method.genericParameterTypes.mapIndexed { i, type -> com.syvonix.lib.applet.modules.common.gSon.fromJson<Any>(args[i], type) }.toTypedArray())
        }

        /** An entry the applet [appId] recorded: the host app's listeners of its entries hear it. */
        override fun notifyPerformanceEvent(appId: String, performanceJson: String) = MainHandler.runOnUiThread {
            com.syvonix.lib.applet.performance.PerformanceManager.getInstance(appId).dispatchPerformance(
                com.syvonix.lib.applet.modules.common.gSon.fromJson(performanceJson, com.syvonix.lib.applet.sdk.model.Performance::class.java))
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
