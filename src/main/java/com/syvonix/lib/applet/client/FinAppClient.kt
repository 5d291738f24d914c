package com.syvonix.lib.applet.client

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AppletInfo
import com.syvonix.lib.applet.ipc.AppletInfoCache
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.IpcResult
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.component.GameCallback
import org.json.JSONObject

/**
 * The host app's entry to the applet SDK: init takes the set-up and builds the runtime's manager
 * (its stores, its checks), and the managers take the host's hooks and APIs and start applets.
 */
object FinAppClient {

    /** Applets run in the app's process named "<package>:applet". */
    const val APPLET_PROCESS_SUFFIX = ":applet"

    const val ERROR_BAD_CONFIG = -2

    var finAppConfig: FinAppConfig? = null
        private set

    var application: Application? = null
        private set

    var finAppManager: FinAppManager? = null
        private set

    /** Set once init took a complete set-up. */
    var initSuccess = false
        private set

    private var appletHandler: IAppletHandler? = null

    val appletApiManager: IAppletApiManager = AppletApiManager

    val extensionApiManager = ExtensionApiManager()

    /** The host app's APIs for the applets' web pages (web-view components). */
    val extensionWebApiManager = ExtensionApiManager()

    @JvmName("appletApiManager")
    fun getAppletApiManager(): IAppletApiManager = appletApiManager

    fun getAppletHandler(): IAppletHandler? = appletHandler

    /**
     * Takes the set-up (every applet store needs a key, a secret and a server), builds the
     * runtime's manager and starts the stores' licence checks.
     */
    fun init(application: Application, config: FinAppConfig, callback: FinCallback<Any?>?) {
        val incomplete = config.finStoreConfigs.isEmpty() || config.finStoreConfigs.any {
            it.sdkKey.isEmpty() || it.sdkSecret.isEmpty() || it.apiServer.isEmpty()
        }
        if (incomplete) {
            callback?.onError(ERROR_BAD_CONFIG, "Each applet store needs an sdkKey, an sdkSecret and an apiServer")
            return
        }
        this.application = application
        finAppConfig = config
        com.syvonix.lib.applet.modules.log.logFinSdkInit(config)
        val manager = FinAppManager(application, config)
        finAppManager = manager
        initSuccess = true
        // The X5 core: there already, or fetched from the host's address; without it pages run on the platform's web view.
        com.syvonix.lib.applet.tbs.TbsCoreLoader(application).checkInit(config)
        manager.checkLicenseConfigWhenInit()
        manager.checkPrivateApmReportWhenInit()
        com.syvonix.lib.applet.gray.GrayVersionManager.fillDeviceInfo()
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

    /**
     * A running applet calls the host API registered under [event]; its answer goes back through
     * [result]. Unknown names, and names a local applet's white list leaves out, fail.
     */
    fun invokeExtensionApi(appId: String, event: String, params: String?, result: IpcResult) {
        val api = extensionApiManager.find(appId, event)
        if (api == null) {
            result.onFailure(-1, "$event:fail no such api")
            return
        }
        val json = runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() }
        api.invoke(event, json, object : ICallback {
            override fun onSuccess(data: JSONObject?) = result.onSuccess((data ?: JSONObject()).toString())
            override fun onFail(data: JSONObject?) = result.onFailure(-1, (data ?: JSONObject()).toString())
            override fun onFail() = result.onFailure(-1, "$event:fail")
            override fun startActivity(intent: Intent) {
                api.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }

            // The screen's result goes back to the API, which answers the applet then.
            override fun startActivityForResult(intent: Intent, requestCode: Int) =
                ExtensionApiResultActivity.start(api.context, api, this, intent, requestCode)
        })
    }

    class ExtensionApiManager internal constructor() : IExtensionApiManager {
        private val apis = HashMap<String, BaseApi>()
        private val whiteLists = HashMap<String, List<String>>()

        override fun registerApi(api: BaseApi) {
            api.apis().forEach { apis[it] = api }
        }

        override fun setLocalAppletApiWhiteList(appId: String, apis: List<String>?) {
            if (apis == null) whiteLists.remove(appId) else whiteLists[appId] = apis
        }

        fun find(appId: String, event: String): BaseApi? =
            apis[event]?.takeIf { whiteLists[appId]?.contains(event) ?: true }
    }

    private object AppletApiManager : IAppletApiManager {
        private const val TAG = "FinAppClient"

        override fun setAppletHandler(handler: IAppletHandler) {
            appletHandler = handler
        }

        override fun getCurrentAppletId(): String? = AppletInfoCache.last()?.appId

        override fun getUsedApplets(): List<com.syvonix.lib.applet.db.entity.FinApplet> = finAppManager?.getUsedApplets().orEmpty()

        override fun getAppletInfoFromRunning(appletId: String): AppletInfo? = AppletInfoCache.findByAppId(appletId)

        override fun generateTokenWithOriginText(text: String): String = MD5Utils.getMD5String(text)

        override fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>?) {
            val manager = finAppManager
            if (manager == null) {
                callback?.onError(11012, "The applet SDK is not initialized")
                return
            }
            manager.startApplet(context, request, callback)
        }

        /** A game started inside [activity]'s task: the game's callback hears the start's outcome. */
        override fun startComponent(activity: Activity, request: IFinAppletRequest, callback: GameCallback) {
            val manager = finAppManager
            if (manager == null) {
                callback.onError(11012, "The applet SDK is not initialized")
                return
            }
            manager.startApplet(activity, request, object : FinCallback<String> {
                override fun onSuccess(result: String?) = callback.onSuccess(result)
                override fun onError(code: Int, message: String?) = callback.onError(code, message)
                override fun onProgress(progress: Int, message: String?) {}
            }, callback)
        }

        /** [name] goes to the running applet's process, whose handler answers through [callback]. */
        override fun callInAppletProcess(appletId: String, name: String, params: String?, callback: FinCallback<in String>?) {
            val sent = FinAppAIDLService.withHost(appletId) {
                it.callInAppletProcess(name, params, object : IpcResult.Stub() {
                    override fun onSuccess(result: String?) = MainHandler.runOnUiThread { callback?.onSuccess(result) }
                    override fun onFailure(code: Int, message: String?) = MainHandler.runOnUiThread { callback?.onError(code, message) }
                })
            }
            if (!sent) callback?.onError(-1, "applet $appletId is not running")
        }

        override fun moveTaskToFront(appletId: String) {
            if (!FinAppAIDLService.withHost(appletId) { it.moveTaskToFront() }) {
                FLog.d(TAG, "moveTaskToFront: no applet $appletId runs")
            }
        }

        override fun finishRunningApplet(appletId: String) {
            val app = application ?: return
            AppletInfoCache.remove(appletId)
            app.sendBroadcast(FinAppHomeActivity.finishIntent(app, appletId))
        }

        override fun closeApplet(appletId: String) = finishRunningApplet(appletId)
    }
}
