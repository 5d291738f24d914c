/*
 * Gives the store-loading states their shared steps. StoreRequester runs store API calls on a
 * background thread and answers on the main thread. PackageDownloader fetches applet and framework
 * packages, and loadFramework chains getFrameworkInfo into install, reporting an event at each
 * stage through appContext. The remaining methods hand results to the host (updateAppInfo,
 * onAppletReady, stateManager.onFailure) or save the applet's record.
 */
package com.syvonix.lib.applet.main.checkupdate

import android.app.Activity
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.event.AppContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.main.state.BaseAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sync.FinAppDownloader
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * The base of the states that get an applet's info and package from its store (check for an
 * update, download, encrypted or direct start): the store requests, downloads and framework
 * install they share, and the steps that save the applet, open it and report failures.
 */
abstract class CheckUpdateBase(host: Host, val appContext: AppContext) : BaseAppletState(host) {

    /**
     * These getters read the host on every access, so a config or app info the host later replaces
     * is seen here; several are plain aliases of one another.
     */
    val activity: Activity get() = host.activity
    val finAppConfig: FinAppConfig get() = host.finAppConfig
    val appInfo: FinAppInfo get() = host.finAppInfo
    val finAppInfo: FinAppInfo get() = appInfo
    val storeConfig: FinStoreConfig get() = host.getFinStoreConfig()
    val appStore: FinStoreConfig get() = storeConfig
    val launchOptions: Host get() = host

    /** The store requests of the applet's info and the framework's. */
    val appletLoader: StoreRequester by lazy { StoreRequester() }
    /**
     * The aliases here and below return the same lazily built instances, not separate objects.
     */
    val appsRequester: StoreRequester get() = appletLoader

    val downloader: PackageDownloader by lazy { PackageDownloader() }
    val packageLoader: PackageDownloader get() = downloader
    val frameworkLoader: PackageDownloader get() = downloader

    /** The load's current state. */
    val currentState: AppletState get() = host.stateManager.getCurrentState()

    /**
     * Both go through the state manager with false as its second argument; reportError keeps its
     * title, while onLoadError sends an empty title and passes no payload on.
     */
    fun reportError(code: Int, title: String?, message: String?) {
        host.stateManager.onFailure(Error(code, title, message), false)
    }

    open fun onLoadError(code: Int, message: String?, payload: String?) {
        host.stateManager.onFailure(Error(code, "", message), false)
    }

    /** The applet's info changed (an update was applied): the host takes it. */
    open fun onReload(appInfo: FinAppInfo) {
        // With restart false the host only takes the info; AppHost's override calls onAppletReady
        // again only when restart is true.
        host.updateAppInfo(appInfo, false)
    }

    /**
     * A null or empty title leaves the screen's title as it is; the title is set on the main
     * thread because views are changed there.
     */
    fun openAppWithInfo(info: FinAppInfo, bool: Boolean) {
        host.updateAppInfo(info, false)
        MainHandler.runOnUiThread { if (!info.appTitle.isNullOrEmpty()) activity.title = info.appTitle }
    }

    /** The applet's domain group (its allowed domains, with certificates when [crt]); kept with the applet. */
    fun loadGroup(groupId: String?) = FLog.d(TAG, "group of ${appInfo.appId}: $groupId")

    fun loadCrtGroup(groupId: String?) = FLog.d(TAG, "certificate group of ${appInfo.appId}: $groupId")

    /**
     * Only fields the record left empty are filled, from the current store and app info, so values
     * the server sent are kept.
     */
    fun saveApplet(applet: FinApplet) {
        if (applet.finStoreName.isNullOrEmpty()) applet.finStoreName = storeConfig.storeName
        if (applet.apiUrl.isNullOrEmpty()) applet.apiUrl = storeConfig.apiServer
        if (applet.appletType.isNullOrEmpty()) applet.appletType = appInfo.appType
        StoreManager.getInstance(activity.application).appletStore.save(applet)
    }

    /** A stored package is used: the applet's info takes the store's record's. */
    fun applyAppletInfo(info: FinAppInfo, applet: FinApplet) {
        info.appPath = applet.path
        saveApplet(applet)
        host.updateAppInfo(info, false)
    }

    fun saveAppInfo(info: FinAppInfo, bool: Boolean) = saveApplet(FinApplet.from(info, storeConfig))

    fun bindApplet(applet: FinApplet) = saveApplet(applet)

    /**
     * The record's own path wins and only a null one takes the info's; afterwards both hold the
     * same path, null when both were.
     */
    fun copyAppletInfo(info: FinAppInfo, applet: FinApplet) {
        applet.path = applet.path ?: info.appPath
        info.appPath = applet.path
    }

    fun cacheAppId(codeId: String?, appId: String?) = FLog.d(TAG, "code $codeId is applet $appId")

    fun prepareLaunch(info: FinAppInfo) = host.updateAppInfo(info, false)

    fun startApp(info: FinAppInfo) = prepareLaunch(info)

    fun startApp(applet: FinApplet) = onAppletReady(applet)

    /**
     * then runs right after, on the same thread, once the host has taken the info.
     */
    fun startAppThen(info: FinAppInfo, then: () -> Unit) {
        startApp(info)
        then()
    }

    fun launchApplet(applet: FinApplet) = onAppletReady(applet)

    /** The applet's package and framework are on the device: the host launches it. */
    fun onAppletReady(applet: FinApplet) {
        // The launch event is reported before the host launches, so listeners see it first.
        appContext.reportEvent("launch_applet_start", true)
        host.onAppletReady(applet)
    }

    /** The stored sub-package [name]. */
    fun packageFile(name: String?): File = host.getFinContext().packageManager.getPackageFile(name)

    /** Downloads each of [applet]'s sub-packages to its place. */
    fun downloadSubpackages(
        downloadOnly: Boolean, frameworkVersion: String, applet: FinApplet,
        startParams: FinAppInfo.StartParams?, callback: FinCallback<File>
    ) {
        // Sub-packages are downloaded one after another in list order on this thread. Reading
        // failed right after each call relies on the downloader having called back before
        // downloadApplet returns.
        Thread {
            var last: File? = null
            for (pkg in applet.packages.orEmpty()) {
                // A temporary record carries the applet's id and version with this package's own
                // url and checksum.
                val sub = FinApplet().apply { id = applet.id; version = applet.version; url = pkg.url; fileMd5 = pkg.fileMd5 }
                var failed: Pair<Int, String?>? = null
                downloader.downloadApplet(true, sub, frameworkVersion, object : FinCallback<File> {
                    override fun onSuccess(result: File?) {
                        val target = packageFile(pkg.name)
                        target.parentFile?.mkdirs()
                        // The download overwrites any file already at the sub-package's place; a
                        // null result leaves last as it was.
                        result?.copyTo(target, true)
                        last = target
                    }
                    override fun onError(code: Int, message: String?) { failed = code to message }
                    override fun onProgress(progress: Int, message: String?) {}
                })
                // The first failure is reported on the main thread and ends the thread, so later
                // packages are not tried.
                failed?.let { f -> MainHandler.runOnUiThread { callback.onError(f.first, f.second) }; return@Thread }
            }
            // The callback gets the last sub-package's file, or null when the applet lists no
            // packages.
            MainHandler.runOnUiThread { callback.onSuccess(last) }
        }.start()
    }

    /** Requests to the applet's store, answered on the main thread. */
    inner class StoreRequester {

        fun getAppletInfo(
            isComponent: Boolean, componentAllowLoadApplet: Boolean, isLocalInterfaceApplet: Boolean,
            appId: String, appType: String, sequence: Int, applet: FinApplet?, grayConfigs: List<Any?>?,
            startParams: FinAppInfo.StartParams?, extraData: String?,
            onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit
        ) = request(onSuccess, onError) {
            // A sequence of zero or less is sent as null, so 3 goes out as 3 and 0 as null; no
            // code id is sent here.
            ApiServiceFactory.getApiService().getAppletInfo(gSon.toJson(storeConfig), appId, appType, sequence.takeIf { it > 0 }, null, grayConfigs)
        }

        fun requestApplet(
            isComponent: Boolean, componentAllowLoadApplet: Boolean, codeId: String, sequence: Int, appType: String,
            cryptInfo: String, applet: FinApplet?, onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit
        ) = request(onSuccess, onError) {
            // The same endpoint, keyed by codeId and the host's app id (empty when it has none);
            // the sequence rule is the same.
            ApiServiceFactory.getApiService().getAppletInfo(gSon.toJson(storeConfig), appInfo.appId.orEmpty(), appType, sequence.takeIf { it > 0 }, codeId)
        }

        /** The framework version [applet] runs on (its own, else the store's current one). */
        fun getFrameworkInfo(
            applet: FinApplet, store: FinStoreConfig, allowPreLoad: Boolean, customFrameworkVersion: String?,
            onSuccess: (FrameworkInfo) -> Unit, onError: (String, Int) -> Unit
        ) {
            // A framework version already on the applet answers without a request but is still
            // posted to the main thread, so callers see the same threading either way; an empty
            // version counts as none.
            applet.frameworkInfo?.takeIf { it.version.isNotEmpty() }?.let { info -> MainHandler.runOnUiThread { onSuccess(info) }; return }
            request({ it: FrameworkInfo -> onSuccess(it) }, { e -> onError(e.errorMsg, e.errorCode) }) {
                ApiServiceFactory.getApiService().getFrameworkInfo(gSon.toJson(store), customFrameworkVersion)
            }
        }

        /**
         * The call is built and executed on a new thread, and every outcome is delivered on the
         * main thread.
         */
        private fun <T> request(
            onSuccess: (T) -> Unit, onError: (ApiError) -> Unit,
            call: () -> com.syvonix.lib.applet.http.client.ApiCall<com.syvonix.lib.applet.rest.model.ApiResponse<T>>
        ) {
            Thread {
                val result = runCatching { call().execute() }
                MainHandler.runOnUiThread {
                    val reply = result.getOrNull()
                    val data = reply?.takeIf { it.isSuccessful }?.body()?.data
                    // A successful reply with data succeeds. Any other reply (an error status, or
                    // a null body or data) goes through ApiError.convert. With no reply at all,
                    // the exception's message is reported with code 12000.
                    when {
                        data != null -> onSuccess(data)
                        reply != null -> onError(ApiError.convert(reply))
                        else -> onError(ApiError.withError(result.exceptionOrNull()?.message, 12000))
                    }
                }
            }.start()
        }
    }

    /** Downloads of the applet's package and of the framework, and the framework's install. */
    inner class PackageDownloader {

        /**
         * A new downloader is built on each access, with the store config current at that moment.
         */
        private val files get() = FinAppDownloader(activity.application, finAppConfig, storeConfig)

        /** Downloads [applet]'s package on this thread or, from the main thread, on its own. */
        fun downloadApplet(downloadOnly: Boolean, applet: FinApplet, frameworkVersion: String, callback: FinCallback<File>) {
            // From the main thread the download moves to a new thread, and its callbacks are
            // posted back to the main thread; from any other thread it runs in place with
            // callbacks unwrapped.
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                Thread { files.downloadApplet(downloadOnly, applet, frameworkVersion, onMain(callback)) }.start()
            } else {
                files.downloadApplet(downloadOnly, applet, frameworkVersion, callback)
            }
        }

        fun load(downloadOnly: Boolean, applet: FinApplet, frameworkVersion: String, callback: FinCallback<File>) =
            downloadApplet(downloadOnly, applet, frameworkVersion, callback)

        /** The framework [applet] runs on, downloaded and installed unless it already is. */
        fun loadFramework(
            applet: FinApplet, store: FinStoreConfig, allowPreLoad: Boolean, customFrameworkVersion: String?,
            onLoadSuccess: (FrameworkInfo) -> Unit, onLoadError: (String, Int) -> Unit
        ) {
            appContext.reportEvent("get_framework_info_start", true)
            appletLoader.getFrameworkInfo(applet, store, allowPreLoad, customFrameworkVersion, { info ->
                appContext.reportEvent("get_framework_info_done", true)
                // The framework info arrives on the main thread, so install, which may download
                // and unzip, moves to a new thread; its callbacks therefore run off the main
                // thread.
                Thread { install(info, store, onLoadSuccess, onLoadError) }.start()
            }, onLoadError)
        }

        /** Same, with the host's applet (encrypted and direct starts). */
        fun download(applet: FinApplet, host: Host, crtRequired: Boolean, onConfig: (FrameworkInfo) -> Unit, onError: (String, Int) -> Unit) =
            loadFramework(applet, storeConfig, true, null, { MainHandler.runOnUiThread { onConfig(it) } }, { m, c -> MainHandler.runOnUiThread { onError(m, c) } })

        private fun install(info: FrameworkInfo, store: FinStoreConfig, onLoadSuccess: (FrameworkInfo) -> Unit, onLoadError: (String, Int) -> Unit) {
            // A framework already stored under this store name and version is used without a
            // download.
            if (StorageUtil.isFrameworkExists(activity, store.storeName, info.version)) {
                onLoadSuccess(info)
                return
            }
            appContext.reportEvent("download_framework_start", true)
            files.downloadFramework(info, object : FinCallback<File> {
                override fun onSuccess(result: File?) {
                    appContext.reportEvent("download_framework_done", true, mapOf("packageSize" to result?.length()))
                    appContext.reportEvent("unzip_framework_start", true)
                    // A missing file and a failed install both end in code 13009.
                    if (result != null && FrameworkManager.installFramework(activity, store, result, info)) {
                        appContext.reportEvent("unzip_framework_done", true)
                        onLoadSuccess(info)
                    } else {
                        onLoadError("framework ${info.version} could not be installed", 13009)
                    }
                }

                // The download's error code passes through, with a null message turned into an
                // empty one.
                override fun onError(code: Int, message: String?) = onLoadError(message.orEmpty(), code)
                override fun onProgress(progress: Int, message: String?) {}
            })
        }

        /**
         * Each of the three callback calls is posted to the main thread.
         */
        private fun <T> onMain(callback: FinCallback<T>) = object : FinCallback<T> {
            override fun onSuccess(result: T?) = MainHandler.runOnUiThread { callback.onSuccess(result) }
            override fun onError(code: Int, message: String?) = MainHandler.runOnUiThread { callback.onError(code, message) }
            override fun onProgress(progress: Int, message: String?) = MainHandler.runOnUiThread { callback.onProgress(progress, message) }
        }
    }

    companion object {
        private const val TAG = "CheckUpdateBase"
    }
}
