/*
 * Declares, without any behaviour, what an applet loader exposes and must answer. It exposes the
 * shared parts of one load: the API manager, app service, event callback, state manager and
 * downloader. Three flags track how far start-up has got. It forwards the host's lifecycle calls
 * and routes messages between the service and its pages. It also takes the callbacks that the
 * info, framework and service steps report into, and records load events.
 */
package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.event.IFinAppletEventCallback
import com.syvonix.lib.applet.main.state.IFinAppletStateManager
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.sync.FinAppDownloader

/**
 * The loader of an applet into its host (AppletLoader): it starts the load, creates the applet
 * once its package and framework are there, and hands the host's lifecycle, the service's messages
 * and the load's events on to the applet's parts.
 */
interface IAppletLoader {
    /**
     * Declared var, so callers may swap the API manager after construction.
     */
    var apisManager: ApisManager
    val appService: AppService
    /**
     * The three flags are mutable from outside, so any caller can both read and set how far
     * start-up has progressed.
     */
    var isServiceInitialized: Boolean
    var isAppCreated: Boolean
    var isAppReady: Boolean
    val finAppletEventCallback: IFinAppletEventCallback
    val finAppletStateManager: IFinAppletStateManager
    val finAppDownloader: FinAppDownloader

    fun onCreate()
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
    /**
     * Unlike the other lifecycle calls, this one carries an ICallback, which may be null, for the
     * result to be passed on to.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback?)
    fun onNewIntent(intent: Intent?)

    /**
     * The view id and value callback default to null, so a caller can send an event with its
     * params alone.
     */
    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int? = null, valueCallback: ValueCallback<String>? = null)
    /**
     * The view ids are nullable, and the callback is a platform ValueCallback rather than an
     * ICallback.
     */
    fun notifyPages(event: String?, params: String?, viewIds: IntArray?, callback: ValueCallback<String>?)
    fun dispatchToPages(event: String?, params: String?, viewIds: IntArray?, callback: ValueCallback<String>?)
    fun invokeApi(event: String?, params: String?, callback: ICallback?)

    fun onServiceReady()
    fun onServiceStart()
    fun sendServiceReadyDone(params: String?, isPending: Boolean)
    fun onAppletReady(applet: FinApplet?)
    /**
     * Success and failure come in pairs, each carrying whether the applet had already been
     * downloaded; the failures add an error code, title and message.
     */
    fun onGetAppletInfoSuccess(hasDownloadedApplet: Boolean, success: Boolean)
    fun onGetAppletInfoFailure(hasDownloadedApplet: Boolean, errorCode: Int, title: String, message: String)
    fun onFrameworkLoadSuccess(hasDownloadedFramework: Boolean)
    fun onFrameworkLoadFailure(hasDownloadedFramework: Boolean, errorCode: Int, title: String, message: String)
    fun onLaunchCalled()
    fun onNetworkStatusChange(isConnected: Boolean, networkType: String?)
    fun restartHost()
    fun reuseIfPossible(appInfo: FinAppInfo): Boolean
    /**
     * The action receives this loader; onNotCreated defaults to null, so a caller may leave it
     * out.
     */
    fun runWhenAppCreated(action: (IAppletLoader) -> Unit, onNotCreated: (() -> Unit)? = null)
    fun setReferrerInfo(appId: String?, extraData: String?)
    fun recordAppletCloseEvent()
    /**
     * The timestamp default is evaluated at each call, so an omitted time is the moment of
     * recording; updateState defaults to false.
     */
    fun recordLoadEvent(
        event: String,
        packageName: String? = null,
        timestamp: Long = System.currentTimeMillis(),
        updateState: Boolean = false,
        extra: Map<String, Any?>? = null
    )
}
