package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager

/**
 * The applet process's entry: the host app registers here the hooks the runtime calls while it
 * opens and shows an applet (open, custom loading content, capsule buttons, calls from the main
 * process).
 */
object FinAppProcessClient {

    var appletOpenCallback: AppletOpenCallback? = null
        private set
    var appletLoadingCallback: AppletLoadingCallback? = null
        private set
    var capsuleHandler: CapsuleHandler? = null
        private set

    /** The host app's page shown while an applet loads, made with the applet's screen (its context); none by default. */
    var appletLoadingPage: Class<out IFinAppletLoadingPage>? = null

    val appletProcessApiManager: IAppletProcessApiManager = AppletProcessApiManager

    @JvmName("appletProcessApiManager")
    fun getAppletProcessApiManager(): IAppletProcessApiManager = appletProcessApiManager

    fun setAppletOpenCallback(callback: AppletOpenCallback) {
        appletOpenCallback = callback
    }

    fun setAppletLoadingCallback(callback: AppletLoadingCallback) {
        appletLoadingCallback = callback
    }

    fun setCapsuleHandler(handler: CapsuleHandler) {
        capsuleHandler = handler
    }

    /**
     * The applet screen of this process that was opened last and is still alive. Each applet
     * process runs one applet, so an appId other than the current applet's finds none.
     */
    fun getAppletProcessActivity(appId: String? = null): Activity? {
        if (appId != null && appId != appletProcessApiManager.currentAppletId) return null
        return FinAppHomeActivity.lastAlive()
    }

    /** A call the host app's process made (callInAppletProcess): the registered handler answers it. */
    fun callFromMainProcess(name: String, params: String?, callback: FinCallback<String>) {
        val handler = AppletProcessApiManager.handler
        if (handler == null) callback.onError(-1, "no handler of $name in the applet process")
        else handler.onMainProcessCall(name, params, callback)
    }

    interface AppletOpenCallback {
        fun onAppletOpen(context: Activity, link: String, finAppInfo: FinAppInfo)
    }

    /**
     * Lets the host app cover the applet while it loads: when shouldShowCustomContent is true,
     * showCustomContent is called, and loading goes on once the handler's onComplete is called.
     */
    interface AppletLoadingCallback {
        fun shouldShowCustomContent(info: FinAppInfo): Boolean
        fun showCustomContent(finAppInfo: FinAppInfo, activity: Activity, customContentHandler: AppletCustomContentHandler)
    }

    /**
     * The runtime hands this to showCustomContent; onComplete ends the loading of the applet
     * [appId] in its screen [activity]: its loading page goes, or (not [success]) the load fails.
     */
    class AppletCustomContentHandler {
        fun onComplete(appId: String, success: Boolean, activity: Activity) {
            val screen = activity as? FinAppHomeActivity ?: return
            if (screen.appId != appId) return
            val states = screen.host.stateManager
            if (success) states.onLoadingComplete()
            else states.onFailure(Error(-1, "", screen.getString(R.string.fin_applet_loading_failed_tip_without_message)), false)
        }
    }

    private object AppletProcessApiManager : IAppletProcessApiManager {
        private var mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler? = null

        val handler: IAppletProcessApiManager.MainProcessCallHandler? get() = mainProcessCallHandler

        override fun getCurrentAppletId(): String? = FinAppHomeActivity.lastAlive()?.appId

        override fun setMainProcessCallHandler(handler: IAppletProcessApiManager.MainProcessCallHandler) {
            mainProcessCallHandler = handler
        }
    }
}
