package com.syvonix.lib.applet.client

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.component.GameCallback

/**
 * The host app's entry to the applet SDK: init takes the set-up, and the managers take the host's
 * hooks and APIs. The applet runtime (the part that downloads and runs applets in their own
 * processes) is not in this build, so no applet ever runs: starts and calls into an applet process
 * fail through their callback with ERROR_NO_RUNTIME, and there is never a current applet.
 */
object FinAppClient {

    /** Applets run in the app's processes named "<package>:applet", "<package>:applet1", ... */
    const val APPLET_PROCESS_SUFFIX = ":applet"

    const val ERROR_NO_RUNTIME = -1
    const val MESSAGE_NO_RUNTIME = "The applet runtime is not part of this build"
    const val ERROR_BAD_CONFIG = -2

    private var finAppConfig: FinAppConfig? = null

    val appletApiManager: IAppletApiManager = AppletApiManager

    val extensionApiManager: IExtensionApiManager = ExtensionApiManager

    @JvmName("appletApiManager")
    fun getAppletApiManager(): IAppletApiManager = appletApiManager

    /**
     * Takes the set-up; every applet store needs a key, a secret and a server. Whether the key is
     * valid is for the applet server to say when an applet starts.
     */
    fun init(application: Application, config: FinAppConfig, callback: FinCallback<Any?>?) {
        val incomplete = config.finStoreConfigs.isEmpty() || config.finStoreConfigs.any {
            it.sdkKey.isEmpty() || it.sdkSecret.isEmpty() || it.apiServer.isEmpty()
        }
        if (incomplete) {
            callback?.onError(ERROR_BAD_CONFIG, "Each applet store needs an sdkKey, an sdkSecret and an apiServer")
            return
        }
        finAppConfig = config
        callback?.onSuccess(null)
    }

    fun isFinAppProcess(context: Context): Boolean {
        val name = processName(context) ?: return false
        return name.startsWith(context.packageName + APPLET_PROCESS_SUFFIX)
    }

    private fun processName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }

    private object ExtensionApiManager : IExtensionApiManager {
        private val apis = HashMap<String, BaseApi>()

        override fun registerApi(api: BaseApi) {
            api.apis().forEach { apis[it] = api }
        }
    }

    private object AppletApiManager : IAppletApiManager {
        private const val TAG = "FinAppClient"
        private var appletHandler: IAppletHandler? = null

        override fun setAppletHandler(handler: IAppletHandler) {
            appletHandler = handler
        }

        override fun getCurrentAppletId(): String? = null

        override fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>?) {
            callback?.onError(ERROR_NO_RUNTIME, MESSAGE_NO_RUNTIME)
        }

        override fun startComponent(activity: Activity, request: IFinAppletRequest, callback: GameCallback) {
            callback.onError(ERROR_NO_RUNTIME, MESSAGE_NO_RUNTIME)
        }

        override fun callInAppletProcess(appletId: String, name: String, params: String?, callback: FinCallback<in String>?) {
            callback?.onError(ERROR_NO_RUNTIME, MESSAGE_NO_RUNTIME)
        }

        // No applet runs, so there is no applet task or applet to act on.
        override fun moveTaskToFront(appletId: String) {
            Log.d(TAG, "moveTaskToFront: no applet $appletId runs")
        }

        override fun finishRunningApplet(appletId: String) {
            Log.d(TAG, "finishRunningApplet: no applet $appletId runs")
        }

        override fun closeApplet(appletId: String) {
            Log.d(TAG, "closeApplet: no applet $appletId runs")
        }
    }
}
