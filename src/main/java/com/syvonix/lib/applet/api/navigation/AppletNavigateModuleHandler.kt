/*
 * Turns navigation requests from a running applet into calls on the host's IPC service. It can
 * open another applet by id, by an info string or by QR code, return to the applet that opened
 * this one, or close the current applet. Each public method first checks its JSON params and
 * answers bad input at once through the ICallback. It then runs the remote call inside
 * host.invokeAidlServerApi, where a RemoteException becomes a "fail to navigate" failure. Only
 * navigateToMiniProgram waits for a result from the other side, and it posts that result back on
 * the UI thread.
 */
package com.syvonix.lib.applet.api.navigation

import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AppletIpcCallback
import com.syvonix.lib.applet.ipc.navigateToApp
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject
import java.util.HashMap

/**
 * Holds no state of its own beyond a lazily built Gson, and host values such as appId, finAppInfo
 * and isTrialMode are read each time a request runs.
 */
class AppletNavigateModuleHandler(private val host: Host) {

    companion object {
        private const val TAG_NAVIGATION = "AppletNavigateModuleHandler"
    }

    private val gSon: Gson by lazy { Gson() }

    /**
     * 参数：
     * {
     *     appId: xxx,
     *     extraData: {},
     *     path: xxx
     * }
     */
    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG_NAVIGATION, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        // An empty params object is rejected before any field is read.
        if (param.isEmpty()) {
            callback.fail("param is null")
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.fail("invalid appId")
            return
        }

        val selfAppId = host.appId
        // Navigating to the applet's own id is refused, so a target always differs from the
        // caller.
        if (appId == selfAppId) {
            callback.fail("can not navigate to  myself")
            return
        }

        // Android's optString gives the text "null" for an explicit JSON null and "" for a missing
        // key, and both end up as an empty path.
        val fullPath = param.optString("path").let {
            if (it == "null") "" else it
        }
        // Splits at the first "?": "pages/home?id=3" gives path "pages/home" and query "id=3".
        // Plain "pages/home" stays whole as the path with no query key, so map["query"] is null.
        val map = HashMap<String, String>().apply {
            put("path", fullPath.substringBefore("?", fullPath))
            val query = fullPath.substringAfter("?", "")
            if (query.isNotEmpty()) {
                put("query", query)
            }
        }

        // The target gets the caller's id under appId, plus extraData re-parsed into a Gson tree,
        // so a nested object is written as JSON when params is serialized rather than as one
        // escaped string.
        val extraJson = JsonObject().apply {
            add("appId", JsonPrimitive(selfAppId))
            val extra = param.opt("extraData")
            if (extra != null) {
                add("extraData", gSon.fromJson(extra.toString(), JsonElement::class.java))
            }
        }

        val params = FinAppInfo.StartParams(map["path"], map["query"], null, extraJson)

        host.invokeAidlServerApi("navigateToApp") {
            try {
                val finAppInfo = host.finAppInfo
                val apiServer = finAppInfo.finStoreConfig.apiServer
                // With no apiServer configured the shorter overload is used; otherwise the server
                // address and the caller's id are sent as well.
                if (TextUtils.isEmpty(apiServer)) {
                    navigateToApp(finAppInfo.requestType, appId, gSon.toJson(params), finAppInfo.extraData,
                        host.isTrialMode, host.isPreload, object : AppletIpcCallback.ResultCallback() {
                            override fun onCancel() {
                            }

                            override fun onFailure(errorCode: Int, message: String?) {
                                MainHandler.runOnUiThread {
                                    callback.fail(message ?: "")
                                }
                            }

                            // A null or non-JSON result makes the JSONObject constructor throw, so
                            // success is still reported but with null data.
                            override fun onSuccess(result: String?) {
                                MainHandler.runOnUiThread {
                                    val data = try {
                                        JSONObject(result ?: "")
                                    } catch (e: Exception) {
                                        null
                                    }
                                    callback.onSuccess(data)
                                }
                            }
                        })
                } else {
                    navigateToApp(finAppInfo.requestType, apiServer, appId, gSon.toJson(params), selfAppId,
                        finAppInfo.extraData, host.isTrialMode, host.isPreload,
                        object : AppletIpcCallback.ResultCallback() {
                            override fun onCancel() {
                            }

                            override fun onFailure(errorCode: Int, message: String?) {
                                MainHandler.runOnUiThread {
                                    callback.fail(message ?: "")
                                }
                            }

                            // Same result handling as the branch without apiServer.
                            override fun onSuccess(result: String?) {
                                MainHandler.runOnUiThread {
                                    val data = try {
                                        JSONObject(result ?: "")
                                    } catch (e: Exception) {
                                        null
                                    }
                                    callback.onSuccess(data)
                                }
                            }
                        })
                }
            } catch (e: RemoteException) {
                // Only a RemoteException from the IPC call is caught, and it becomes a generic
                // failure without any remote message.
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * 参数：
     * {
     *     appId: xxx,
     *     info: xxx
     * }
     */
    fun navigateToAppWithInfo(param: JSONObject, callback: ICallback) {
        FLog.d(TAG_NAVIGATION, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        if (param.isEmpty()) {
            callback.fail("param is null")
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.fail("invalid appId")
            return
        }

        if (appId == host.appId) {
            callback.fail("can not navigate to  myself")
            return
        }

        // optString returns "" for a missing key, so an absent info fails here just like an empty
        // one.
        val info = param.optString("info")
        if (TextUtils.isEmpty(info)) {
            callback.fail("info is null")
            return
        }

        host.invokeAidlServerApi("navigateToApp") {
            try {
                // Success is reported as soon as the IPC call returns, with no data from the
                // target.
                navigateToApp(appId, info, host.isTrialMode, host.isPreload)
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * 参数：
     * {
     *     extraData: xxx
     * }
     */
    fun navigateBack(param: JSONObject, callback: ICallback) {
        FLog.d(TAG_NAVIGATION, String.format("invoke event:%s, param:%s", "navigateBackMiniProgram", param))

        // Only an applet opened by another one carries fromAppId, and a blank value means there is
        // nowhere to go back to.
        val fromAppId = host.finAppInfo.fromAppId
        if (fromAppId.isNullOrBlank()) {
            FLog.d(TAG_NAVIGATION, "navigateBackMiniProgram fromAppId is $fromAppId")
            callback.fail("not MiniProgram can navigate back")
            return
        }

        val extra = param.opt("extraData")

        host.invokeAidlServerApi("navigateBackApp") {
            try {
                // A missing extraData is sent as "{}" rather than null.
                navigateBackApp(host.appId, extra?.toString() ?: "{}", fromAppId)
                // Clearing fromAppId after the call makes a repeated back request fail at the
                // guard above. Success is reported before the applet is closed.
                host.finAppInfo.fromAppId = null
                callback.onSuccess(null)
                host.closeApplet()
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * The callback is optional, and with null the outcome of the IPC call is simply dropped.
     */
    fun navigateToAppletFromQrCode(qrCode: String, callback: ICallback?) {
        FLog.i(TAG_NAVIGATION, "invoke navigateToAppletFromQrCode, qrCode: $qrCode")

        host.invokeAidlServerApi("navigateToAppByQrCode") {
            try {
                navigateToAppByQrCode(qrCode, host.isTrialMode, host.isPreload)
                callback?.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback?.fail("fail to navigate")
            }
        }
    }

    /**
     * Closes the applet at once and reports success without waiting. Only 500 ms later does it ask
     * the IPC service to finish the running applet, and a RemoteException there is just printed.
     */
    fun exitMiniProgram(callback: ICallback) {
        FLog.e(TAG_NAVIGATION, "invoke mini-close")
        host.closeApplet()
        MainHandler.get().postDelayed({
            host.invokeAidlServerApi("finishRunningApplet") {
                try {
                    finishRunningApplet(host.appId)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }, 500L)
        callback.onSuccess(null)
    }

    /**
     * Only a non-OK result is answered, as a cancel-style failure; RESULT_OK leaves the callback
     * uncalled here.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.cancelAsFail()
        }
    }
}
