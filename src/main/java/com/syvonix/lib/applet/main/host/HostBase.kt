/*
 * Connects an applet host, tied to a FragmentActivity, to the AIDL server that FinAppAIDLService
 * provides in the app's own package. On connect it registers an IFinAppCallback stub through which
 * the server reaches back into the host. Calls to the server go through invokeAidlServerApi, which
 * queues them until the connection is up and replays them on connect. Lifecycle events come from a
 * headless LifecycleFragment shared per activity. Subclasses do the WebView and JS-bridge work
 * behind the abstract methods, and start() must run first so that the lifecycle observer and the
 * binding exist.
 */
package com.syvonix.lib.applet.main.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.webkit.ValueCallback
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.AppletInfo
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.ipc.IFinAppBridgeCallback
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.ipc.IpcResult
import com.syvonix.lib.applet.ipc.PendingApiCall
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.lifecycle.LifecycleRegistryOwner
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.GSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.WebViewValueFetcher
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.Gson
import java.util.concurrent.CountDownLatch

/**
 * pagePaths and error are reachable only through the protected getters; isPreload and isTrialMode
 * are read-only flags fixed at construction.
 */
abstract class HostBase(
        @get:Keep open val activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        private val isTrialMode: Boolean,
        private val isPreload: Boolean,
        private val pagePaths: List<String>,
        private val error: Error
) : LifecycleRegistryOwner, LifecycleObserver {

    /**
     * The first read attaches this host as an observer to the activity's shared lifecycle
     * fragment; start() forces that read before binding.
     */
    private val lifecycleRegistryLazy = lazy {
        registerLifecycleObserver(this)
    }

    @Volatile
    @get:Keep
    var finAppInfo: FinAppInfo = finAppInfo
        protected set

    /**
     * True when the concrete subclass implements ComponentHostMarker; it is worked out once and
     * cached.
     */
    private val isComponentLazy = lazy {
        this is ComponentHostMarker
    }

    // Callback registered at the AIDL server; forwards the server's requests to this host.
    // finAppInfo below is the constructor's value, captured when the callback is created.
    private val finAppCallbackLazy = lazy {
        // Calls from another process arrive on binder threads, so every method that touches views
        // hops to activity.runOnUiThread, usually after runOnService.
        object : IFinAppCallback.Stub() {

            override fun dispatchRequest(appletInfo: AppletInfo) {
                this@HostBase.dispatchRequest(appletInfo)
            }

            override fun moveTaskToFront() {
                this@HostBase.moveTaskToFront()
            }

            override fun onAidlServerLost(appletInfo: AppletInfo) {
                runOnService(appletInfo) {
                    this@HostBase.onAidlServerLost()
                }
            }

            override fun getPid(): Int {
                return Process.myPid()
            }

            override fun onServiceReady() {
                this@HostBase.onServiceReady()
            }

            /**
             * An exception thrown by the remote IpcResult is printed and swallowed, so a caller
             * that has gone away cannot crash the UI thread.
             */
            override fun invokeWebApiWithParams(appletInfo: AppletInfo, eventName: String, params: String, callback: IpcResult?) {
                runOnService(appletInfo) {
                    activity.runOnUiThread {
                        this@HostBase.invokeWebApi(eventName, object : FinSimpleCallback<String>() {
                            override fun onSuccess(result: String) {
                                try {
                                    callback?.onSuccess(result)
                                } catch (t: Exception) {
                                    t.printStackTrace()
                                }
                            }

                            override fun onError(code: Int, message: String?) {
                                try {
                                    callback?.onFailure(code, message)
                                } catch (t: Exception) {
                                    t.printStackTrace()
                                }
                            }
                        })
                    }
                }
            }

            override fun notifyServiceEvent(appletInfo: AppletInfo, event: String, params: String) {
                runOnService(appletInfo) {
                    this@HostBase.notifyServiceEvent(event, params)
                }
            }

            override fun dispatchServiceEvent(appletInfo: AppletInfo, event: String, params: String) {
                runOnService(appletInfo) {
                    activity.runOnUiThread {
                        this@HostBase.dispatchServiceEvent(event, params)
                    }
                }
            }

            /**
             * Only the value passed to the ValueCallback reaches the caller, through
             * ipcResult.onSuccess; there is no failure path here.
             */
            override fun sendToWebView(appletInfo: AppletInfo, event: String, params: String, viewId: Int, ipcResult: IpcResult) {
                runOnService(appletInfo) {
                    activity.runOnUiThread {
                        this@HostBase.sendToWebView(event, params, viewId, ValueCallback<String> {
                            ipcResult.onSuccess(it)
                        })
                    }
                }
            }

            override fun sendToServiceJSBridge(appletInfo: AppletInfo, event: String, params: String, viewId: Int, ipcResult: IpcResult) {
                runOnService(appletInfo) {
                    activity.runOnUiThread {
                        this@HostBase.sendToServiceJSBridge(event, params, viewId, ValueCallback<String> {
                            ipcResult.onSuccess(it)
                        })
                    }
                }
            }

            override fun capturePicture(appletInfo: AppletInfo, snapShotWholePage: Boolean, callback: IFinAppBridgeCallback) {
                runOnService(appletInfo) {
                    activity.runOnUiThread {
                        this@HostBase.capturePicture(snapShotWholePage) {
                            callback.onResult(it)
                        }
                    }
                }
            }

            override fun evaluateScript(appletInfo: AppletInfo, callback: IpcResult) {
                runOnService(appletInfo) {
                    activity.runOnUiThread {
                        this@HostBase.evaluateScript(ValueCallback<String> {
                            callback.onSuccess(it)
                        })
                    }
                }
            }

            override fun invokeWebApi(appletInfo: AppletInfo, functionName: String, callback: IpcResult) {
                runOnService(appletInfo) {
                    activity.runOnUiThread {
                        this@HostBase.invokeWebApi(functionName, object : FinSimpleCallback<String>() {
                            override fun onSuccess(result: String) {
                                try {
                                    callback.onSuccess(result)
                                } catch (t: Exception) {
                                    t.printStackTrace()
                                }
                            }

                            override fun onError(code: Int, message: String?) {
                                try {
                                    // A null message becomes an empty string here, whereas
                                    // invokeWebApiWithParams passes null through.
                                    callback.onFailure(code, message ?: "")
                                } catch (t: Exception) {
                                    t.printStackTrace()
                                }
                            }
                        })
                    }
                }
            }

            /**
             * Blocks the calling binder thread until the fetch posted to the main looper counts
             * the latch down. It must not be called on the main thread, since the posted fetch
             * could then never run.
             */
            override fun queryWebView(event: String): Boolean {
                // The one-element array lets the callback lambda write back a result that the
                // blocked thread can read.
                val results = arrayOf(false)
                val countDownLatch = CountDownLatch(1)
                Handler(Looper.getMainLooper()).post {
                    WebViewValueFetcher().fetch(ValueCallback<Boolean> {
                        // A null answer counts as false.
                        results[0] = it == true
                        countDownLatch.countDown()
                    })
                }
                try {
                    countDownLatch.await()
                } catch (ignored: Throwable) {
                    // If the wait is interrupted or fails, the answer is true, not the default
                    // false.
                    return true
                }
                return results[0]
            }

            override fun getAppId(): String {
                return finAppInfo.appId
            }

            override fun getFinAppInfoJson(): String {
                return Gson().toJson(finAppInfo)
            }

            /**
             * The mutated config is serialized back into the activity intent's "finAppConfig"
             * extra, so later reads of that intent see the new user fields.
             */
            override fun updateUserInfo(hostUserId: String, phone: String, clientId: String, memberUserId: String) {
                getFinAppConfig().userId = hostUserId
                getFinAppConfig().channel = clientId
                getFinAppConfig().phone = phone
                getFinAppConfig().memberUserId = memberUserId
                activity.intent.putExtra("finAppConfig", GSon.toJson(getFinAppConfig()))
            }

            override fun getPerformanceList(ipcResult: IpcResult) {
                ipcResult.onSuccess(GSon.toJson(getFinContext().performanceManager.getPerformanceList()))
            }

            /**
             * "start" and "end" open and close a traced event; any other action just records the
             * Performance as given.
             */
            override fun tracePerformance(action: String, data: String) {
                val performance = GSon.fromJson(data, Performance::class.java)
                val performanceManager = getFinContext().performanceManager
                when (action) {
                    "start" -> performanceManager.traceEventStart(performance)
                    "end" -> performanceManager.traceEventEnd(performance)
                    else -> performanceManager.addPerformance(performance)
                }
            }

            /** The host app's call of [name]: the applet process's handler (FinAppProcessClient) answers it. */
            override fun callInAppletProcess(name: String, params: String?, result: IpcResult) {
                // FinAppProcessClient is called on the UI thread, and its answer is forwarded
                // unchanged to the remote IpcResult.
                activity.runOnUiThread {
                    FinAppProcessClient.callFromMainProcess(name, params, object : FinSimpleCallback<String>() {
                        override fun onSuccess(answer: String?) = result.onSuccess(answer)
                        override fun onError(code: Int, message: String?) = result.onFailure(code, message)
                    })
                }
            }

            /**
             * Each server-initiated action that carries an AppletInfo goes through the subclass's
             * dispatchRequestWithAction, which decides when and whether the action runs.
             */
            private fun runOnService(appletInfo: AppletInfo, action: () -> Unit) {
                this@HostBase.dispatchRequestWithAction(appletInfo, action)
            }
        }
    }

    /**
     * Set on connect and cleared on disconnect; it decides whether invokeAidlServerApi calls at
     * once or queues.
     */
    private var isServiceConnected = false
    /**
     * True from the first bindService until onDestroy unbinds, so that unbinding happens at most
     * once per destroy.
     */
    private var isServiceBound = false
    /**
     * Set only by start(); invokeAidlServerApi compares against it to throttle rebinding.
     */
    private var bindTimeMillis = 0L
    /**
     * Calls made before the connection exists; the list is drained and cleared in
     * onServiceConnected.
     */
    private val pendingApiCalls = arrayListOf<PendingApiCall>()
    /**
     * Assigned only in onServiceConnected; onDestroy checks isInitialized, and invoke() runs only
     * after isServiceConnected is true.
     */
    private lateinit var appAidlServer: IFinAppAidlServer
    /**
     * When true, invokeAidlServerApi drops calls outright instead of queueing them.
     */
    private var apiDisabled: Boolean = false

    /**
     * Called when the server's binder dies and when the server reports the loss through the
     * callback.
     */
    protected abstract fun onAidlServerLost()

    private val serviceConnectionLazy = lazy {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                appAidlServer = IFinAppAidlServer.Stub.asInterface(service)
                service?.apply {
                    try {
                        // On the server's death the recipient unlinks itself, tells the subclass,
                        // then binds again, and the next onServiceConnected links a fresh
                        // recipient.
                        linkToDeath(object : IBinder.DeathRecipient {
                            override fun binderDied() {
                                unlinkToDeath(this, 0)
                                FLog.d(TAG, "binderDied, Binder remote service once again")
                                onAidlServerLost()
                                bindAidlService()
                            }
                        }, 0)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
                // The flag is set before onServiceReady and before the replay, so any call made in
                // onServiceReady, or in a replayed action, is invoked directly and is not added to
                // the list being iterated.
                isServiceConnected = true
                onServiceReady()
                try {
                    // Registered after onServiceReady, so server calls made inside onServiceReady
                    // happen before the server can call back.
                    appAidlServer.registerCallback(finAppCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                FLog.d(TAG, "onServiceConnected toBeInvokedAidlServerApi : $pendingApiCalls")
                // Queued registerListener and unregisterListener calls are discarded here; every
                // other entry is replayed in queue order.
                for (item in pendingApiCalls) {
                    when (item.functionName) {
                        EVENT_REGISTER_LISTENER, EVENT_UNREGISTER_LISTENER -> {
                        }
                        else -> {
                            invokeAidlServerApi(item.functionName, item.action)
                        }
                    }
                }
                pendingApiCalls.clear()
            }

            /**
             * Only the flag is cleared: calls made after this are queued, and after a second since
             * start() each one also requests a bind.
             */
            override fun onServiceDisconnected(name: ComponentName?) {
                isServiceConnected = false
                FLog.d(TAG, "onServiceDisconnected")
            }
        }
    }

    @Keep
    abstract fun sendToServiceJSBridge(event: String, params: String, viewId: Int? = null, valueCallback: ValueCallback<String>? = null)

    abstract fun sendToWebView(event: String, params: String, viewId: Int, callback: ValueCallback<String>)

    protected abstract fun dispatchServiceEvent(event: String, params: String)

    @Keep
    abstract fun capturePicture(snapShotWholePage: Boolean, onGet: (Bitmap?) -> Unit)

    abstract fun evaluateScript(callback: ValueCallback<String>)

    protected abstract fun onServiceReady()

    protected abstract fun dispatchRequest(appletInfo: AppletInfo)

    /**
     * Receives every server-initiated action from runOnService; the subclass owns its thread and
     * timing.
     */
    protected abstract fun dispatchRequestWithAction(appletInfo: AppletInfo, action: () -> Unit)

    protected abstract fun invokeWebApi(functionName: String, callback: FinSimpleCallback<String>)

    protected fun getError(): Error {
        return error
    }

    protected fun getPagePaths(): List<String> {
        return pagePaths
    }

    fun isPreload(): Boolean {
        return isPreload
    }

    fun setApiDisabled(apiDisabled: Boolean) {
        this.apiDisabled = apiDisabled
    }

    /**
     * The lifecycle create event is deliberately ignored, and final so that subclasses cannot hook
     * it.
     */
    final override fun onCreate() {

    }

    /**
     * Touching lifecycleRegistry attaches the observer before binding; bindTimeMillis is recorded
     * after the bind request.
     */
    open fun start() {
        lifecycleRegistry
        bindAidlService()
        bindTimeMillis = System.currentTimeMillis()
    }

    abstract fun getFinContext(): FinContext

    fun isTrialMode(): Boolean {
        return isTrialMode
    }

    /**
     * One LifecycleFragment per activity, found by tag, is shared by every host. A new fragment is
     * added with commitAllowingStateLoss, so adding it after the activity has saved its state does
     * not throw.
     */
    private fun registerLifecycleObserver(observer: LifecycleObserver): LifecycleRegistry {
        val fragmentManager = activity.supportFragmentManager
        val lifecycleFragment = fragmentManager.findFragmentByTag(LIFECYCLE_HOST_FRAGMENT_TAG) as? LifecycleFragment
        val lifecycleRegistry = if (lifecycleFragment == null) {
            val newLifecycleFragment = LifecycleFragment()
            newLifecycleFragment.lifecycleRegistry.addObserver(observer)
            fragmentManager.beginTransaction()
                    .add(newLifecycleFragment, LIFECYCLE_HOST_FRAGMENT_TAG)
                    .commitAllowingStateLoss()
            newLifecycleFragment.lifecycleRegistry
        } else {
            lifecycleFragment.lifecycleRegistry.also { it.addObserver(observer) }
        }
        return lifecycleRegistry
    }

    /**
     * The callback is unregistered only when the server was connected and its binder is still
     * alive; a RemoteException is only printed.
     */
    override fun onDestroy() {
        if (::appAidlServer.isInitialized && appAidlServer.asBinder().isBinderAlive) {
            try {
                appAidlServer.unregisterCallback(finAppCallback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        // Unbinds whenever a bind was requested, whether it is connected, pending or
        // disconnected.
        if (isServiceBound) {
            isServiceBound = false
            activity.unbindService(serviceConnection)
        }
    }

    protected abstract fun notifyServiceEvent(functionName: String, args: String)

    /**
     * Calls the server at once when connected, otherwise queues the call. For example, with
     * start() at t=10000, a call at t=10400 is only queued, while a call at t=11200 is queued and
     * also requests another bind. The return value of action is discarded.
     */
    fun invokeAidlServerApi(functionName: String, action: IFinAppAidlServer.() -> Any?) {
        if (apiDisabled) {
            return
        }

        if (!isServiceConnected) {
            FLog.d(TAG, "invokeAidlServerApi $functionName isServiceConnected:$isServiceConnected")
        }

        fun add() {
            pendingApiCalls.add(PendingApiCall(functionName, action))
            if (System.currentTimeMillis() - bindTimeMillis > 1000) {
                bindAidlService()
            }
        }

        fun invoke() {
            FLog.d(TAG, "invokeAidlServerApi $functionName invoked")
            try {
                // A dead binder is logged and skipped, and any exception from the action is
                // logged; neither reaches the caller.
                if (appAidlServer.asBinder().isBinderAlive) {
                    appAidlServer.action()
                } else {
                    FLog.w(TAG, "invokeAidlServerApi:$functionName, Binder is dead")
                }
            } catch (t: Exception) {
                FLog.e(TAG, "invokeAidlServerApi:$functionName", t)
            }
        }

        if (isServiceConnected) {
            invoke()
        } else {
            add()
        }
    }

    private val serviceConnection: ServiceConnection
        get() = serviceConnectionLazy.value

    /**
     * The explicit intent targets FinAppAIDLService in this package, with the action packageName
     * plus the suffix; BIND_AUTO_CREATE starts the service if it is not running.
     */
    private fun bindAidlService() {
        FLog.d(TAG, "bindService")
        val packageName = activity.packageName
        val intent = Intent(activity, FinAppAIDLService::class.java)
                .setPackage(packageName)
                .setAction(packageName + APP_AIDL_SERVER_ACTION_SUFFIX)
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        isServiceBound = true
    }

    /**
     * The same lazily created Stub is passed to registerCallback and unregisterCallback, so the
     * server sees one identity for this host.
     */
    private val finAppCallback: IFinAppCallback
        get() = finAppCallbackLazy.value

    @Keep
    abstract fun getFinAppConfig(): FinAppConfig

    @Keep
    abstract fun getAppConfig(): AppConfig

    /**
     * Reads the current finAppInfo, which can differ from the callback's getAppId after a subclass
     * replaces it.
     */
    @Keep
    fun getAppId(): String = finAppInfo.appId

    @Keep
    fun isComponent(): Boolean {
        return isComponentLazy.value
    }

    @Keep
    abstract fun moveTaskToFront()

    abstract fun closeApplet(force: Boolean = false)

    @Keep
    override fun getLifecycleRegistry(): LifecycleRegistry {
        return lifecycleRegistryLazy.value
    }

    companion object {

        /**
         * Tag under which the shared LifecycleFragment is found or added.
         */
        private const val LIFECYCLE_HOST_FRAGMENT_TAG = "lifecycle_host_fragment_tag"
        private const val TAG = "HostBase"
        /**
         * Function names whose queued calls onServiceConnected drops instead of replaying.
         */
        private const val EVENT_REGISTER_LISTENER = "registerListener"
        private const val EVENT_UNREGISTER_LISTENER = "unregisterListener"
        /**
         * Appended to the package name to form the bind intent's action.
         */
        private const val APP_AIDL_SERVER_ACTION_SUFFIX = ".action.APP_AIDL_SERVER"
    }

}
