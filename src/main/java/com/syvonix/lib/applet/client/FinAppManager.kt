/*
 * Routes applet start requests to a launch path and also serves as the host-side API for applet
 * storage, file paths and server queries. startApplet dispatches by request type to a remote,
 * preload, local, local-interface, QR-code or decrypt path. Most paths resolve a FinStore by API
 * server, run the SDK-version, init and two-second repeat checks, store the caller's callback in
 * appletCallbacks, and hand off to FinStore.startApplet, FrameworkLoader or AppletIpcLauncher.
 * Those callbacks are later fired and removed by onAppletInitComplete or onAppletLoadFail, after
 * updateAppletId may have moved them from a code id to the final applet id. Most start failures go
 * through doOnAppletStartFail, which reports to the callback, opens an error page unless the start
 * is for a component, and records release starts.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import androidx.annotation.StringRes
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.report.PrivateApmReporter
import com.syvonix.lib.applet.core.verify.ConfigVerifier
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.cache.AppletExtInfoStore
import com.syvonix.lib.applet.cache.AppletStore
import com.syvonix.lib.applet.cache.PrivacySettingStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.cache.UsedAppletStore
import com.syvonix.lib.applet.sync.FrameworkLoader
import com.syvonix.lib.applet.http.client.ApiCall
import com.syvonix.lib.applet.http.client.ApiCallback
import com.syvonix.lib.applet.http.client.ApiResult
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletInfo
import com.syvonix.lib.applet.ipc.AppletInfoCache
import com.syvonix.lib.applet.ipc.AppletIpcCallback
import com.syvonix.lib.applet.ipc.AppletIpcLauncher
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.CheckLicenseResult
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.equalsValue
import com.syvonix.lib.applet.modules.ext.fileExtension
import com.syvonix.lib.applet.modules.ext.formatAppletText
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmptyText
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.toFileName
import com.syvonix.lib.applet.modules.ext.toastOnUiThread
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.cookiejar.persistence.CookiePersistence
import com.syvonix.lib.applet.modules.ext.cookieJarMap
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.utils.AppletNameUtils
import com.syvonix.lib.applet.utils.CryptoUtils
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds one Application and one FinAppConfig. Construction only creates two empty collections;
 * FinStores, the decryptor, the comparator and the used-applet store are built on first use.
 */
class FinAppManager(
    internal val application: Application,
    private val finAppConfig: FinAppConfig
) {

    /**
     * Ids (the code id, else the app id) of starts begun in the last two seconds. It is a
     * copy-on-write set, so the delayed removals posted to the main handler and the adds from the
     * start paths need no external lock.
     */
    private var loadingApplets = CopyOnWriteArraySet<String>()

    /**
     * Built on first use, so the stores configured in finAppConfig are only read when a start,
     * query or init check first needs one.
     */
    private val finStores: FinStores by lazy {
        FinStores(application, finAppConfig)
    }

    /**
     * This getter and the two below ask StoreManager for the store on every access, so they follow
     * whatever instance StoreManager.getInstance returns at that moment.
     */
    private val appletExtInfoStore: AppletExtInfoStore
        get() = getStoreManager().appletExtInfoStore

    internal val appletStore: AppletStore
        get() = getStoreManager().appletStore

    private val privacySettingStore: PrivacySettingStore
        get() = getStoreManager().privacySettingStore

    /**
     * Unlike the getter-based stores above, this one is cached after the first access and keeps
     * that instance for the life of this manager.
     */
    private val usedAppletStore: UsedAppletStore by lazy {
        getStoreManager().usedAppletStore
    }

    /**
     * Pending start callbacks, keyed by the id the start was registered under: the code id for
     * trial, development, temporary and remoteDebug starts, and the app id otherwise.
     * updateAppletId re-keys an entry. onAppletInitComplete and onAppletLoadFail remove the entry
     * as they fire it, so a stored callback gets at most one result through those two methods.
     */
    internal val appletCallbacks = mutableMapOf<String, FinCallback<*>?>()

    /**
     * Lazily exposes FinAppletComparator, which is used only to order the list from
     * getUsedApplets.
     */
    private val finAppletComparator: Comparator<FinApplet> by lazy {
        FinAppletComparator
    }

    /**
     * Decrypts both DecryptFinAppletRequest payloads and QR codes; it is built once, on first use,
     * with this manager's config.
     */
    private val finAppletInfoDecryptor by lazy {
        FinAppletInfoDecryptor(finAppConfig)
    }

    /**
     * All store properties resolve through this single call.
     */
    private fun getStoreManager(): StoreManager {
        return StoreManager.getInstance(application, false)
    }

    /**
     * Shared pre-start gate that returns true when the start may go on. It first compares the
     * device SDK level with minAndroidSdkVersion, taken from the store's config, or from the
     * global FinAppClient config when no store is given; in that case the global config must be
     * non-null, or !! throws. A level that is too low toasts and calls onError(10006) directly,
     * without opening an error page.
     */
    private fun checkBeforeStartApp(
        context: Context,
        appId: String?,
        sequence: Int?,
        appType: String?,
        finStore: FinStore?,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>?,
        isComponent: Boolean
    ): Boolean {
        val minSdkVersion = finStore?.finAppConfig?.minAndroidSdkVersion
            ?: FinAppClient.finAppConfig!!.minAndroidSdkVersion

        // Example: with minAndroidSdkVersion 26 on a device whose SDK_INT is 24, the test 24 < 26
        // holds and the start is refused.
        if (Build.VERSION.SDK_INT < minSdkVersion) {
            val errMsg = context.getLocalResString(R.string.fin_applet_min_sdk_version_error).formatAppletText()

            context.toastOnUiThread(errMsg)
            callback?.onError(10006, errMsg)
            return false
        }

        // Passing a null store, as the decrypt, local and assets paths do, skips this init check
        // entirely. A failed check is reported with code 10000 through doOnAppletStartFail.
        if (finStore != null && !ConfigVerifier.checkInit(
                context, finStore.finStoreConfig, finAppConfig.initConfigVerifyHandler, finAppConfig.finkey
            )
        ) {
            doOnAppletStartFail(
                context, finStore.finStoreConfig, appId.orEmptyText(), sequence.orDefault(-1), appType.orEmptyText(),
                finStore.finStoreConfig.apiServer, 10000,
                R.string.fin_applet_sdk_init_fail, isSingleTask, isSingleProcess, callback,
                isComponent
            )
            return false
        }
        return true

    }

    // Blocks a second start of the same applet within 2 seconds unless its running info is found.
    private fun checkStartAppInterval(
        context: Context,
        codeId: String?,
        appId: String?,
        callback: FinCallback<*>?
    ): Boolean {
        // At least one id must be non-null, or a NullPointerException is thrown. The code id wins
        // when both are given, so starts keyed by code id and by app id are tracked separately
        // when the two ids differ.
        val id = (codeId ?: appId) ?: throw NullPointerException()
        // Example: a start at t=0 adds the id and schedules its removal at t=2000 ms. A repeat at
        // t=1.5 s finds the id and falls through to the cache lookup, while a start at t=2.1 s
        // finds it gone and is let through.
        if (!loadingApplets.contains(id)) {
            loadingApplets.add(id)
            MainHandler.get()
                .postDelayed({ loadingApplets.remove(id);FLog.d(TAG, "loadingApplets : $loadingApplets") }, 2000L)
            return true
        }
        // Within the window, the lookup uses the same id that was checked above. Only a non-empty
        // name from AppletNameUtils counts as a hit.
        val cache: AppletInfo? = if (codeId != null) {
            AppletInfoCache.findByCodeId(codeId)
        } else {
            AppletInfoCache.findByAppId(appId!!)
        }
        val appName: CharSequence? = cache?.run { AppletNameUtils.getAppletName(context, activityName) }
        if (appName != null && appName.isNotEmpty()) {
            return true
        }
        // Otherwise the caller gets 11009 and no error page opens. The entry is not renewed, so
        // the window still ends two seconds after the first start.
        val errMsg = context.getLocalResString(R.string.fin_applet_error_code_applet_starting).formatAppletText()
        callback?.onError(11009, errMsg)
        return false
    }

    /**
     * Removes every shared-preferences file in the app data dir whose name begins with one of the
     * given ids; a null or empty list does nothing. Matching is by prefix, so an id that is a
     * prefix of another id also matches that other id's files.
     */
    private fun deleteAppletSharedPrefs(appIds: List<String>?) {
        if (appIds.isNullOrEmpty()) return
        val sharedPrefs = File(application.dataDir, "shared_prefs").listFiles()?.filter { file ->
            appIds.any { file.name.startsWith(it) }
        }
        sharedPrefs?.forEach {
            // The preference name is the file name with .xml removed, ignoring case. Clearing
            // through the SharedPreferences instance before deleting the file also empties the
            // copy Android keeps in memory for that name.
            val name = it.name.replace(".xml", "", true)
            application.getSharedPreferences(name, Context.MODE_MULTI_PROCESS).edit().clear().apply()
            application.deleteSharedPreferences(name)
        }
    }

    /**
     * Starts an applet described by an encrypted request. After the SDK-version check, the request
     * is decrypted, the applet type is validated, and the start is routed by type to
     * FinStore.startApplet or to one of the trial paths. Failures of decryption, type and store
     * checks go through doOnAppletStartFail, or through doOnTrailAppletStartFail for trial. Each
     * uses a code from this method or from the decrypt result.
     */
    internal fun dispatchToDecrypt(
        context: Context,
        request: DecryptFinAppletRequest,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) {
        // A component start is one with a componentCallback; it suppresses the error page in
        // doOnAppletStartFail.
        val isComponent = componentCallback != null
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        // No store is known before decryption, so this only runs the SDK-version check.
        if (!checkBeforeStartApp(
                context, "", null, null, null,
                isSingleTask, isSingleProcess, callback, isComponent
            )
        ) {
            return
        }
        with(request.decryptWith(finAppletInfoDecryptor)) {
            if (isSuccess) {
                val info = decryptInfo!!
                val appType = info.type
                if (appType.isNullOrBlank()) {
                    doOnAppletStartFail(
                        context, null, "", -1, "", "", 11006,
                        R.string.fin_applet_app_type_is_missing, isSingleTask,
                        isSingleProcess, callback, isComponent
                    )
                    return
                }
                // Only these six exact type strings are accepted; anything else, including a
                // different letter case, fails with 11007.
                if (appType != "trial"
                    && appType != "temporary"
                    && appType != "remoteDebug"
                    && appType != "review"
                    && appType != "release"
                    && appType != "development"
                ) {
                    doOnAppletStartFail(
                        context, null, "", -1, "", "", 11007,
                        R.string.fin_applet_app_type_is_invalid, isSingleTask,
                        isSingleProcess, callback, isComponent
                    )
                    return
                }

                // The store is looked up from the decrypted API server. A null result is reported
                // by each branch below with 11002, after the interval check and the id check.
                val apiServer = info.apiServer.orEmptyText()
                val finStore: FinStore? = finStores.getFinStore(apiServer)
                val appId = info.appId.orEmptyText()

                // The branches differ in which id keys the interval check and appletCallbacks: the
                // code id for the debug-like and trial types, the app id for review and release.
                when (appType) {
                    "remoteDebug", "development", "temporary" -> {
                        val codeId = info.codeId.orEmptyText()
                        // The interval check runs before the blank-id test, so a start that then
                        // fails for a blank code id still occupies the two-second window.
                        if (!checkStartAppInterval(context, codeId, null, callback)) return
                        if (codeId.isBlank()) {
                            doOnAppletStartFail(
                                context, finStore?.finStoreConfig, appId, -1, appType, apiServer, 11008,
                                R.string.fin_applet_code_id_is_invalid, isSingleTask, isSingleProcess, callback,
                                isComponent
                            )
                            return
                        }
                        if (finStore == null) {
                            doOnAppletStartFail(
                                context, null, appId, -1, appType, apiServer, 11002,
                                R.string.fin_applet_applet_api_server_mismatched_message,
                                isSingleTask, isSingleProcess, callback, isComponent
                            )
                            return
                        }
                        // Registered before startApplet so that a result reported for this code id
                        // finds the callback. FinAppManagerDispatchToDecrypt2 receives the store's
                        // answer together with the original request.
                        appletCallbacks[codeId] = callback
                        finStore.startApplet(
                            context, appId, codeId, info.sequence.orDefault(-1), appType,
                            R.string.fin_applet_code_id_is_invalid,
                            FinAppManagerDispatchToDecrypt2(context, request, finStore, callback, componentCallback)
                        )
                    }
                    "review", "release" -> {
                        if (!checkStartAppInterval(context, null, appId, callback)) return
                        if (appId.isBlank()) {
                            doOnAppletStartFail(
                                context, finStore?.finStoreConfig, appId, -1, appType, apiServer, 11000,
                                R.string.fin_applet_app_id_is_invalid, isSingleTask, isSingleProcess, callback,
                                isComponent
                            )
                            return
                        }
                        if (finStore == null) {
                            doOnAppletStartFail(
                                context, null, appId, -1, appType, apiServer, 11002,
                                R.string.fin_applet_applet_api_server_mismatched_message,
                                isSingleTask, isSingleProcess, callback, isComponent
                            )
                            return
                        }
                        appletCallbacks[appId] = callback
                        // The app id is passed both as the app id and as the lookup id, matching
                        // how review and release starts are keyed by app id.
                        finStore.startApplet(
                            context, appId, appId, info.sequence.orDefault(-1), appType,
                            R.string.fin_applet_app_id_is_invalid,
                            FinAppManagerDispatchToDecrypt1(context, request, finStore, callback, componentCallback)
                        )
                    }
                    "trial" -> {
                        val codeId = info.codeId.orEmptyText()
                        if (!checkStartAppInterval(context, codeId, null, callback)) return
                        if (codeId.isBlank()) {
                            // Trial failures use the trial-specific handler, which opens
                            // FinAppletTypeInfoActivity instead of the generic error page and
                            // records no start event.
                            doOnTrailAppletStartFail(
                                context, 11008,
                                R.string.fin_applet_loading_failed_tip_without_message,
                                R.string.fin_applet_code_id_is_invalid, isSingleTask,
                                isSingleProcess, callback
                            )
                            return
                        }

                        if (finStore == null) {
                            doOnTrailAppletStartFail(
                                context, 11002,
                                R.string.fin_applet_applet_api_server_mismatched_title,
                                R.string.fin_applet_applet_api_server_mismatched_message,
                                isSingleTask, isSingleProcess, callback
                            )
                            return
                        }

                        appletCallbacks[codeId] = callback

                        // isFromManager picks between two trial flows. Only dispatchToTrial builds
                        // a FinAppInfo from the request before calling the store.
                        if (info.isFromManager) {
                            dispatchToTrialFromManager(
                                context, request, info,
                                finStore, callback, componentCallback
                            )
                        } else {
                            dispatchToTrial(
                                context, request, info,
                                finStore, callback, componentCallback
                            )
                        }
                    }
                }

            } else {
                // A failed decryption may carry no code or message. The fallbacks are 9000 and the
                // generic unknown-error string, and the report has no applet id, type or server.
                val errCode = errorCode ?: FINCLIP_DEFAULT_ERROR_CODE
                val errMsgResId = errorMessageRes ?: R.string.fin_applet_error_code_unknown

                doOnAppletStartFail(
                    context, null, "", -1, "", "", errCode, errMsgResId,
                    isSingleTask, isSingleProcess, callback, isComponent
                )
            }
        }
    }

    /**
     * Starts an applet from local files. The type defaults to release, API white lists are
     * installed for the app id, and a store is picked by API server or the default. The offline
     * init, SDK-version and two-second checks then run in that order. The FinAppInfo gets a fixed
     * local store config, stale unzipped files are removed, and the applet is loaded after the
     * framework.
     */
    private fun dispatchToLocal(
        context: Context,
        request: LocalFinAppletRequest,
        callback: FinCallback<*>?
    ) {
        val info = request.toFinAppInfo()
        val appId = info.appId
        val sequence = info.sequence
        if (info.appType.isNullOrEmpty()) {
            // A missing or empty type defaults to release, which also makes failures of this local
            // start eligible for the start-fail event.
            info.appType = "release"
        }
        val appType = info.appType
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val apiWhiteList = request.appApiWhiteList
        val appletUseCache = request.applet?.appletUseCache
        val frameworkUseCache = request.frameworkUseCache
        val appletPath = request.applet?.appletPath
        val frameworkPath = request.frameworkPath
        val appletPassword = request.applet?.appletPassword

        // The white lists are set before any check runs, so they stay in place even when the start
        // is then refused.
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList(appId, apiWhiteList)
        FinAppClient.extensionWebApiManager.setLocalAppletApiWhiteList(appId, apiWhiteList)

        // Every local failure is reported with no store config, an empty API URL and isComponent
        // false.
        val doOnLocalError = { errCode: Int, errMsgResId: Int ->
            doOnAppletStartFail(
                context, null, appId, sequence, appType, "", errCode,
                errMsgResId, isSingleTask, isSingleProcess, callback, false
            )
        }

        val finStore = if (request.apiServer.isNullOrEmpty()) {
            finStores.getDefaultFinStore()
        } else {
            finStores.getFinStore(request.apiServer)
        }

        if (finStore == null) {
            doOnLocalError(
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message
            )
            return
        }

        if (!ConfigVerifier.checkOfflineInit(
                context, finStore.finStoreConfig, finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            )
        ) {
            doOnLocalError(11001, R.string.fin_applet_error_code_offline_app_key_invalid)
            return
        }
        // A null store is passed, so only the SDK-version check runs here; init was already
        // checked offline above.
        if (!checkBeforeStartApp(
                context, appId, sequence, appType, null, isSingleTask,
                isSingleProcess, callback, false
            )
        ) {
            return
        }

        if (!checkStartAppInterval(context, null, appId, callback)) return

        // The store config is replaced with fixed localApplets names. The unzipped-info lookup and
        // the applet directory below use this storeName, and the keys, prefix and fingerprint come
        // from finAppConfig.
        info.finStoreConfig = FinStoreConfig(
            finAppConfig.sdkKey,
            finAppConfig.sdkSecret,
            "localApplets",
            "localApplets",
            finAppConfig.apiPrefix,
            finAppConfig.sdkFingerprint,
            "MD5"
        )

        // launchApplet and loadApplet are both invoked below as plain functions. loadApplet is
        // built with appletPath, the password, the cache flag, doOnLocalError and launchApplet
        // itself.
        val launchApplet = FinAppManagerDispatchToLocal2(
            this, callback, appId, context, info,
            apiWhiteList, isSingleTask, isSingleProcess
        )
        val loadApplet = FinAppManagerDispatchToLocal3(
            this, appletPath, doOnLocalError, frameworkPath, info,
            context, appId, appletPassword, appletUseCache, launchApplet
        )

        // An applet that is not running keeps its unzipped files only while the version matches.
        val appletInfo = AppletInfoCache.findByAppId(info.appId)
        if (appletInfo == null) {
            val unzippedInfo = StorageUtil.getUnzippedInfo(
                context, info.finStoreConfig.storeName,
                info.frameworkVersion, info.appId
            )
            if (unzippedInfo != null) {
                val appletRootDir = StorageUtil.getMiniAppDir(
                    context, info.finStoreConfig.storeName,
                    info.frameworkVersion, info.appId
                )
                // Example: unzipped files at version 1.0.0 with info.appVersion 1.0.1 lead to
                // deleting the applet root dir. Equal versions keep it, as does a missing root
                // dir.
                if (appletRootDir.exists() && !TextUtils.equals(info.appVersion, unzippedInfo.appVersion)) {
                    FileUtils2.deleteFile(appletRootDir.path)
                }
            }
        }
        // The cached framework is looked up under the local MD5 store name at version 0.0.0.
        // Without an appletPath the applet is launched directly, otherwise it is loaded from the
        // path first. When caching is off or the framework is missing, FrameworkLoader loads
        // frameworkPath, and FinAppManagerDispatchToLocal5 gets the same two functions plus
        // doOnLocalError.
        if (frameworkUseCache && StorageUtil.hasFramework(context, FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, "0.0.0")) {
            if (appletPath == null) {
                launchApplet()
            } else {
                loadApplet()
            }
        } else {
            FrameworkLoader.loadFramework(
                context,
                frameworkPath,
                FinAppManagerDispatchToLocal5(appletPath, launchApplet, loadApplet, doOnLocalError)
            )
        }
    }

    /**
     * Starts an applet whose info comes entirely from the request. Unlike dispatchToLocal, it
     * passes the store to checkBeforeStartApp, so both the offline check and the regular init
     * check run. It also keeps the store's own config instead of a local one. After the checks it
     * registers the callback by app id and hands off straight to AppletIpcLauncher.
     */
    private fun dispatchToLocalInterface(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        callback: FinCallback<*>? = null
    ) {
        val appId = request.appId
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess

        val apiServer = request.apiServer
        val info = request.toFinAppInfo()
        val appType = info.appType
        val finStore = if (apiServer.isNotEmpty()) {
            finStores.getFinStore(apiServer)
        } else {
            finStores.getDefaultFinStore()
        }

        if (finStore == null) {
            doOnAppletStartFail(
                context, null, appId, -1, appType, apiServer, 11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask, isSingleProcess, callback, false
            )
            return
        }

        if (!ConfigVerifier.checkOfflineInit(
                context, finStore.finStoreConfig, finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            )
        ) {

            doOnAppletStartFail(
                context, null, appId, -1, appType, "", 11001,
                R.string.fin_applet_error_code_offline_app_key_invalid,
                isSingleTask, isSingleProcess, callback, false
            )
            return
        }
        if (!checkBeforeStartApp(
                context, appId, null, appType,
                finStore, isSingleTask, isSingleProcess, callback, false
            )
        ) {
            return
        }

        if (!checkStartAppInterval(context, null, appId, callback)) return
        appletCallbacks[appId] = callback
        info.finStoreConfig = finStore.finStoreConfig
        AppletIpcLauncher.launch(
            context, info, isSingleTask = request.isSingleTask,
            isSingleProcess = request.isSingleProcess, callback = callback
        )
    }

    /**
     * Decrypts the QR code against the store configs of the global FinAppClient config, not this
     * manager's own; when that global config is null, the decryptor receives null. The outcome
     * goes to FinAppManagerDispatchToQrCode1, which also gets this manager and the original
     * request.
     */
    private fun dispatchToQrCode(
        context: Context,
        request: QrCodeFinAppletRequest,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback? = null
    ) {
        val qrCode = request.qrCode
        val configs = FinAppClient.finAppConfig?.finStoreConfigs
        finAppletInfoDecryptor.decrypt(
            context,
            qrCode,
            configs,
            FinAppManagerDispatchToQrCode1(this, context, qrCode, request, callback, componentCallback)
        )
    }

    /**
     * Starts an applet fetched from a server by app id. With a store for the request's API server,
     * or the default store when that server is empty, it runs the SDK and init checks and the
     * two-second check. It then registers the callback under the app id and asks the store to
     * start the applet. Without a store it reports 11002. A missing sequence becomes -1.
     */
    internal fun dispatchToRemote(
        context: Context,
        request: RemoteFinAppletRequest,
        callback: FinCallback<*>? = null,
        componentCallback: ComponentCallback? = null
    ) {
        val isComponent = componentCallback != null
        val appId = request.appId
        val sequence = request.sequence.orDefault(-1)
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val apiServer = request.apiServer
        val info = request.toFinAppInfo()
        val appType = info.appType
        val finStore = getFinStore(request)


        if (finStore != null) {
            if (!checkBeforeStartApp(
                    context, appId, sequence, appType, finStore, isSingleTask,
                    isSingleProcess, callback, isComponent
                )
            ) {
                return
            }

            if (!checkStartAppInterval(context, null, appId, callback)) return

            appletCallbacks[appId] = callback

            finStore.startApplet(
                context, appId, appId, sequence, appType,
                R.string.fin_applet_app_id_is_invalid,
                FinAppManagerDispatchToRemote1(context, info, finStore, request, callback, componentCallback)
            )
        } else {
            doOnAppletStartFail(
                context, null, appId, sequence.orDefault(-1), appType, apiServer, 11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask, isSingleProcess, callback, isComponent
            )
        }
    }

    /**
     * Used when the request names both an offline library and an offline applet path. The store
     * preloads the library, and FinAppManagerDispatchToRemoteWithPreload1 carries on with the
     * applet path, request and callbacks. The type computed here is used only for the
     * store-missing report.
     */
    private fun dispatchToRemoteWithPreload(
        context: Context,
        request: RemoteFinAppletRequest,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) {
        val appId = request.appId
        val sequence = request.sequence
        // Example: sequence 0 gives release, and sequence 5 gives review.
        val appType = if (sequence.equalsValue(0)) "release" else "review"
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        // An empty API server falls back to the server of the first configured store, or to an
        // empty string when none is configured.
        val apiServer = request.apiServer.ifEmpty {
            finAppConfig.finStoreConfigs.firstOrNull()?.apiServer ?: ""
        }
        val finStore = getFinStore(request)

        if (finStore != null) {
            val offlineLibraryPath = request.offlineLibraryPath
            val offlineAppletPath = request.offlineAppletPath
            // startApplet routes here only after isNotNullOrEmpty has passed for
            // offlineLibraryPath.
            finStore.preloadOfflineLibrary(
                context, apiServer, offlineLibraryPath!!,
                FinAppManagerDispatchToRemoteWithPreload1(
                    this,
                    finStore,
                    context,
                    appId,
                    offlineAppletPath,
                    request,
                    callback,
                    componentCallback
                )
            )
        } else {
            doOnAppletStartFail(
                context, null, appId, sequence.orDefault(-1), appType, apiServer, 11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask, isSingleProcess, callback, componentCallback != null
            )
        }
    }

    /**
     * An empty API server selects the default store; otherwise the store is looked up by that
     * server, and null means no match.
     */
    private fun getFinStore(request: RemoteFinAppletRequest): FinStore? {
        return if (request.apiServer.isNotEmpty()) {
            finStores.getFinStore(request.apiServer)
        } else {
            finStores.getDefaultFinStore()
        }
    }

    /**
     * Only release starts are recorded. The event passes false and the current time in
     * milliseconds to recordStartApplet, with empty strings for the fields not known here.
     */
    private fun recordAppletStartFailEvent(
        appletId: String?, appletSequence: Int, appType: String?, apiUrl: String?, desc: String?
    ) {
        if (appType != "release") {
            return
        }
        eventRecorder.recordStartApplet(
            appletId, "", appletSequence, false, "", "", apiUrl, desc, System.currentTimeMillis()
        )
    }

    /**
     * Reports the license state as JSON through the IPC callback. In silent mode, or when no store
     * matches apiServer, it returns without calling the callback at all. Otherwise a remote check
     * with no local license sets only licenseRequestSuccess to false. In every other case the API
     * URL and store-count validity are copied, and each device flag is set to false only when a
     * license exists and denies the device.
     */
    internal fun checkLicenseConfig(apiServer: String?, isSilence: Boolean, callback: AppletIpcCallback) {
        if (isSilence) {
            return
        }
        val licenseResult = CheckLicenseResult()
        val finStore = finStores.getFinStore(apiServer) ?: return
        val licenseManager = finStore.licenseConfigManager
        licenseManager.checkLicense(object: LicenseConfigManager.LicenseConfigListener{
            override fun onFinished(localLicenseExists: Boolean, isRemote: Boolean) {
                if (isRemote && !localLicenseExists) {
                    licenseResult.licenseRequestSuccess = false
                } else {
                    licenseResult.apiUrlValid = licenseManager.isApiUrlValid()
                    if (licenseManager.hasLicense() && !licenseManager.isAndroidDeviceEnabled()) {
                        licenseResult.androidDeviceEnable = false
                    }
                    if (licenseManager.hasLicense() && !licenseManager.isDeviceAllowed()) {
                        licenseResult.deviceAllowed = false
                    }
                    licenseResult.appStoreNumValid = finStores.isStoreCountValid()
                }
                callback.onSuccess(gSon.toJson(licenseResult))
            }
        })
    }

    /**
     * Starts a license check on every configured store without a listener, so nothing is reported
     * back to this method.
     */
    fun checkLicenseConfigWhenInit() {
        finStores.getAllFinStores().forEach {
            it.licenseConfigManager.checkLicense()
        }
    }

    /**
     * For each configured store, runs the private APM check and registers the store with the event
     * recorder.
     */
    fun checkPrivateApmReportWhenInit() {
        finStores.getAllFinStores().forEach {
            PrivateApmReporter(application, finAppConfig, it).check()
            eventRecorder.addStore(application, it)
        }
    }

    /**
     * Calls checkForUpdates on every configured store in turn.
     */
    @Deprecated("")
    fun intervalCheckForUpdates() {
        finStores.getAllFinStores().forEach {
            it.checkForUpdates()
        }
    }

    /**
     * Wipes all applet data: cookies, the shared preferences of every stored applet id, the whole
     * storage root, and then the applet, privacy, used-applet and extra-info stores. The ids for
     * the shared preferences are read from appletStore before appletStore.clear runs, since
     * afterwards none would be left to match.
     */
    fun clearApplets() {
        CookiePersistence(application).clearAll()
        cookieJarMap.clear()
        appletStore.loadAll().orEmpty().mapNotNull {
            it.id
        }.distinct().let(this::deleteAppletSharedPrefs)
        FileUtils2.deleteFile(StorageUtil.getRootDirPath(application))
        appletStore.clear()
        privacySettingStore.clear()
        usedAppletStore.clear()
        appletExtInfoStore.clear()
    }

    /**
     * Removes one applet's data. Each stored record with this id can name its own store and
     * framework version, so the loop deletes, for every record, the directory without the
     * framework, the archive, the versioned applet dir and the background-fetch and request
     * caches. The id-wide cleanup after the loop runs even when no record exists.
     */
    fun removeUsedApplet(appId: String) {
        appletStore.loadAll()?.filter { it.id == appId }?.forEach {
            val finStoreName = it.finStoreName.orEmptyText()
            val appletDirWithoutFramework =
                StorageUtil.getAppletDirWithoutFramework(application, finStoreName, appId).absolutePath
            FileUtils2.deleteFile(appletDirWithoutFramework)
            val appArchive = StorageUtil.getAppArchive(application, finStoreName, appId).absolutePath
            FileUtils2.deleteFile(appArchive)
            val appletRootPath =
                StorageUtil.getMiniAppDir(application, finStoreName, it.frameworkVersion.orEmptyText(), appId).absolutePath
            FileUtils2.deleteFile(appletRootPath)
            StoreManager.removeAppletCache(
                application,
                "backgroundfetch",
                it.apiUrl,
                appId
            )
            StoreManager.removeAppletCache(
                application,
                "requestcache",
                it.apiUrl,
                appId
            )
        }
        CookiePersistence(application).remove(appId)
        cookieJarMap.remove(appId)
        deleteAppletSharedPrefs(listOf(appId))
        appletStore.deleteByKey(appId)
        privacySettingStore.remove(appId)
        usedAppletStore.removeWhere { it.id == appId }
        appletExtInfoStore.remove(appId)
    }

    /**
     * Searches applets on the store for the request's API server, sending the store config as JSON
     * along with the search text. An unknown server gives 11002, a non-success reply gives the
     * code and message from ApiError, and a transport failure gives 12000 with the network-error
     * text.
     */
    fun searchApplets(
        searchAppletRequest: SearchAppletRequest,
        callback: FinCallback<SearchAppletResponse>
    ) {
        val finStore = finStores.getFinStore(searchAppletRequest.apiServer)

        if (finStore == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .replaceAppletText(finAppConfig.appletText)
            )
            return
        }

        val service = ApiServiceFactory.getApiService()
        val config = gSon.toJson(finStore.finStoreConfig)

        service.searchApplets(config, searchAppletRequest.text).enqueueSafe(object : ApiCallback<ApiResponse<SearchAppletResponse>> {
            override fun onResponse(
                call: ApiCall<ApiResponse<SearchAppletResponse>>,
                response: ApiResult<ApiResponse<SearchAppletResponse>>
            ) {
                // A successful result must carry a body here, since !! throws on a missing one.
                if (response.isSuccessful()) {
                    callback.onSuccess(
                        response.body()!!.data
                    )
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(error.getErrorLocalCode(application), error.getErrorMsg(application))
                }
            }

            override fun onFailure(call: ApiCall<ApiResponse<SearchAppletResponse>>, t: Throwable) {
                callback.onError(
                    12000, application.getLocalResString(
                        R.string.fin_applet_error_code_net_work_error
                    )
                )
            }
        })
    }

    /**
     * Fetches the applets bound to the host app on one store, with the same error mapping as
     * searchApplets. The app status is sent as its enum ordinal, and each returned item is stamped
     * with the request's API server before the callback sees it.
     */
    fun getBindApplets(
        fetchBindAppletRequest: FetchBindAppletRequest,
        callback: FinCallback<FetchBindAppletResponse>
    ) {
        val finStore = finStores.getFinStore(fetchBindAppletRequest.apiServer)

        if (finStore == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .replaceAppletText(finAppConfig.appletText)
            )
            return
        }

        val service = ApiServiceFactory.getApiService()
        val config = gSon.toJson(finStore.finStoreConfig)

        service.fetchBindApplets(
            config, fetchBindAppletRequest.appClass, fetchBindAppletRequest.appStatus.ordinal,
            fetchBindAppletRequest.containForbidden, fetchBindAppletRequest.pageNo, fetchBindAppletRequest.pageSize
        ).enqueueSafe(object : ApiCallback<ApiResponse<FetchBindAppletResponse>> {
            override fun onResponse(
                call: ApiCall<ApiResponse<FetchBindAppletResponse>>,
                response: ApiResult<ApiResponse<FetchBindAppletResponse>>
            ) {
                if (response.isSuccessful()) {
                    // Unlike searchApplets, this path uses a safe call, so a missing body leads to
                    // onSuccess(null).
                    val data = response.body()?.data
                    data?.items?.forEach {
                        it.setApiServer(fetchBindAppletRequest.apiServer)
                    }
                    callback.onSuccess(data)
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(error.getErrorLocalCode(application), error.getErrorMsg(application))
                }
            }

            override fun onFailure(
                call: ApiCall<ApiResponse<FetchBindAppletResponse>>,
                t: Throwable
            ) {
                callback.onError(
                    12000, application.getLocalResString(
                        R.string.fin_applet_error_code_net_work_error
                    )
                )
            }
        })
    }

    /**
     * Fetches the current user's favorite applets on one store, with the same error mapping as
     * searchApplets. A userId in finAppConfig is required; without one the caller gets 9002.
     */
    fun getFavoriteApplets(
        favoriteAppletListRequest: FavoriteAppletListRequest,
        callback: FinCallback<FavoriteAppletListResp>
    ) {
        val finStore = finStores.getFinStore(favoriteAppletListRequest.apiServer)

        if (finStore == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .replaceAppletText(finAppConfig.appletText)
            )
            return
        }

        val userId = finAppConfig.userId
        if (userId.isNullOrEmpty()) {
            callback.onError(
                9002,
                application.getLocalResString(R.string.fin_applet_error_code_invalid_param, "userId")
            )
            return
        }

        val config = finStore.finStoreConfig
        var encryptUserId: String? = null
        val service = ApiServiceFactory.getApiService()
        val body = gSon.toJson(config)

        // When the store config asks for user id encryption, only the encrypted id is sent and the
        // plain id argument is null; otherwise the plain id is sent and the encrypted one is null.
        if (config.encryptUserId) {
            encryptUserId = CryptoUtils.instance.encodeContentBySM(userId)
        }

        service.fetchFavoriteApplets(body, if (config.encryptUserId) null else userId, encryptUserId, favoriteAppletListRequest.pageNo, favoriteAppletListRequest.pageSize).enqueueSafe(
            object : ApiCallback<ApiResponse<FavoriteAppletListResp>> {
                override fun onResponse(
                    call: ApiCall<ApiResponse<FavoriteAppletListResp>>,
                    response: ApiResult<ApiResponse<FavoriteAppletListResp>>
                ) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(
                            response.body()!!.data
                        )
                    } else {
                        val error = ApiError.convert(response)
                        callback.onError(
                            error.getErrorLocalCode(application), error.getErrorMsg(
                                application
                            )
                        )
                    }
                }

                override fun onFailure(
                    call: ApiCall<ApiResponse<FavoriteAppletListResp>>,
                    t: Throwable
                ) {
                    callback.onError(
                        12000, application.getLocalResString(
                            R.string.fin_applet_error_code_net_work_error
                        )
                    )
                }
            }
        )
    }

    /**
     * Public entry point for all request types. It refuses with 11012 until FinAppClient reports a
     * successful init, then dispatches by type. The is-branches are tested in order and the first
     * match wins, and a request of none of these types returns without any callback.
     */
    fun startApplet(
        context: Context,
        request: IFinAppletRequest,
        callback: FinCallback<String>? = null,
        componentCallback: ComponentCallback? = null
    ) {
        if (!FinAppClient.initSuccess) {
            FLog.e(TAG, "please initialize SDK before startApplet!")
            callback?.onError(
                11012,
                context.getLocalResString(R.string.fin_applet_error_code_sdk_not_init)
            )
            return
        }
        when (request) {
            is RemoteFinAppletRequest -> {
                // Both offline paths must be non-empty for the preload route; a request with only
                // one of them gets a plain remote start.
                if (request.offlineLibraryPath.isNotNullOrEmpty() && request.offlineAppletPath.isNotNullOrEmpty()) {
                    dispatchToRemoteWithPreload(context, request, callback, componentCallback)
                } else {
                    dispatchToRemote(context, request, callback, componentCallback)
                }
            }
            is LocalInterfaceFinAppletRequest -> dispatchToLocalInterface(context, request, callback)
            is LocalFinAppletRequest -> dispatchToLocal(context, request, callback)
            is QrCodeFinAppletRequest -> dispatchToQrCode(context, request, callback, componentCallback)
            is DecryptFinAppletRequest -> dispatchToDecrypt(context, request, callback, componentCallback)
        }
    }

    /**
     * Launches an applet bundled in assets, allowed for only one fixed package name; any other
     * caller gets UnsupportedOperationException. After the SDK-version check, it overwrites the
     * type, path, version, framework and config with fixed local-asset values. It then registers
     * the callback by app id and launches over IPC, with no two-second check.
     */
    fun startAppletInAssets(
        context: Context,
        appInfo: FinAppInfo,
        isSingleTask: Boolean = false,
        isSingleProcess: Boolean = false,
        callback: FinCallback<*>?
    ) {
        if (context.packageName != "com.example.demo") {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }
        if (!checkBeforeStartApp(
                context, appInfo.appId, appInfo.sequence, "temporary", null, false,
                false, callback, false
            )
        ) {
            return
        }
        // These assignments replace whatever the caller set, so any type, version or config on
        // appInfo is ignored.
        appInfo.appType = "temporary"
        appInfo.appPath = ""
        appInfo.appVersion = "0.0.0"
        appInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
        appInfo.md5 = "localAssetsApplets"
        appInfo.finStoreConfig = FinStoreConfig(
            finAppConfig.sdkKey,
            finAppConfig.sdkSecret,
            "localAssetsApplets",
            "localAssetsApplets",
            finAppConfig.apiPrefix,
            finAppConfig.sdkFingerprint,
            "MD5"
        )
        appletCallbacks[appInfo.appId] = callback
        AppletIpcLauncher.launch(
            context, appInfo, isSingleTask = isSingleTask,
            isSingleProcess = isSingleProcess, callback = callback
        )
    }

    /**
     * Starts a trial applet from a ready FinAppInfo, using the store named in its config. A
     * missing store is reported with a null callback, so the caller's callback is not told; the
     * error page still opens, but no event is recorded because the type is trial. Here the
     * callback is not put in appletCallbacks and goes only to FinAppManagerStartTrialAppDirectly1.
     */
    fun startTrialAppDirectly(
        context: Context,
        finAppInfo: FinAppInfo,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>? = null
    ) {
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val finStore = finStores.getFinStore(apiServer)
        if (finStore == null) {
            doOnAppletStartFail(
                context, null, finAppInfo.appId.orEmptyText(),
                finAppInfo.sequence.orDefault(-1), "trial", apiServer, 11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask, isSingleProcess, null, false
            )
            return
        }

        finStore.startApplet(
            context,
            finAppInfo.appId,
            finAppInfo.codeId,
            finAppInfo.sequence.orDefault(-1),
            "trial",
            R.string.fin_applet_code_id_is_invalid,
            FinAppManagerStartTrialAppDirectly1(context, finAppInfo, isSingleTask, isSingleProcess, callback)
        )
    }

    /**
     * Moves a pending callback from the code id it was registered under to the final applet id.
     * Equal ids leave the map unchanged, and when no entry exists for codeId, appletId is set to
     * null.
     */
    fun updateAppletId(codeId: String, appletId: String) {
        if (codeId != appletId) {
            appletCallbacks[appletId] = appletCallbacks[codeId]
            appletCallbacks.remove(codeId)
        }
    }

    fun onAppletInitComplete(appId: String) {
        // Removing the entry before calling it means a second completion for the same id finds
        // nothing and calls nothing.
        val callback = appletCallbacks.remove(appId)
        callback?.onSuccess(null)
    }

    fun onAppletLoadFail(appId: String, errCode: Int, errMsg: String?) {
        // Like onAppletInitComplete, this consumes the entry, so success and failure cannot both
        // reach the same callback through these two methods.
        val callback = appletCallbacks.remove(appId)
        callback?.onError(errCode, errMsg)
    }

    /**
     * Common failure report for the start paths. The caller's callback first gets the resource
     * message, with the applet text substituted. Except for component starts, an error page is
     * then launched over IPC with a placeholder FinAppInfo whose id becomes undefined when blank.
     * Last, release starts are recorded as failed events.
     */
    internal fun doOnAppletStartFail(
        context: Context,
        finStoreConfig: FinStoreConfig?,
        appletId: String?,
        appletSequence: Int,
        appType: String?,
        apiUrl: String?,
        errCode: Int,
        @StringRes desc: Int,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>?,
        isComponent: Boolean
    ) {
        val errMsg = context.getLocalResString(desc).replaceAppletText(finAppConfig.appletText)
        callback?.onError(errCode, errMsg)
        if (!isComponent) {
            val info = FinAppInfo()
            info.appId = if (appletId.isNullOrBlank()) "undefined" else appletId
            info.appType = appType
            info.sequence = appletSequence
            // Without a store config, a placeholder config is built with both server fields set to
            // apiUrl, or to an empty string when apiUrl is null, and all other fields empty.
            info.finStoreConfig = finStoreConfig ?: FinStoreConfig("", "", apiUrl.orEmpty(), apiUrl.orEmpty(), "", "", "", false)
            AppletIpcLauncher.launch(
                context, info,
                error = Error(errCode, "", errMsg),
                isSingleTask = isSingleTask,
                isSingleProcess = isSingleProcess,
                callback = callback
            )
        }
        recordAppletStartFailEvent(appletId, appletSequence.orDefault(-1), appType, apiUrl, errMsg)
    }

    /**
     * Trial failure report. The callback gets the message, then FinAppletTypeInfoActivity is
     * started for the trial type and told to show an error with both title and message; no start
     * event is recorded. The strings come from context.getString rather than getLocalResString.
     */
    private fun doOnTrailAppletStartFail(
        context: Context,
        @Suppress("SameParameterValue") errCode: Int,
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>?
    ) {
        val title = context.getString(titleRes).replaceAppletText(finAppConfig.appletText)
        val message = context.getString(messageRes).replaceAppletText(finAppConfig.appletText)
        callback?.onError(errCode, message)
        FinAppletTypeInfoActivity.start(context, "trial", isSingleTask, isSingleProcess)
        FinAppletTypeInfoActivity.showError(context, Error(errCode, title, message))
    }

    fun isUsedApplet(appId: String): Boolean {
        // True only when a release record exists and its use count is above zero; a missing record
        // counts as zero.
        return (appletStore.loadByType(appId, FinAppletType.RELEASE)?.numberUsed ?: 0) > 0
    }

    fun getUsedApplet(appId: String): FinApplet? {
        // Same test as isUsedApplet, but it goes through getApplet, which reads with forceReload
        // true, and returns the record itself.
        return getApplet(appId, FinAppletType.RELEASE)?.takeIf { it.numberUsed > 0 }
    }

    fun getUsedApplets(): List<FinApplet> {
        // Example: three used entries for the current user, one with count 0 and one with no
        // release record in appletStore, yield a one-item list. A null read yields an empty list.
        return usedAppletStore.readAll()
            ?.filter { it.userId == finAppConfig.userId }
            ?.filter { it.numberUsed > 0 }
            ?.mapNotNull { usedApplet -> appletStore.loadByType(usedApplet.id, FinAppletType.RELEASE) }
            ?.sortedWith(finAppletComparator)
            .orEmpty()
    }

    /**
     * Shortcut that resolves against the release record.
     */
    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String): String? =
        getFinFileAbsolutePath(context, appId, finFilePath, FinAppletType.RELEASE)

    /**
     * Resolves a finfile path to a local path even when the file does not exist yet. It needs
     * either a release record or a running-cache entry for the app id, and it accepts only the
     * usr, tmp_ and store_ forms. The result is the parent directory the matching dir provider
     * gives for the sub name, plus the file name from toFileName. For usr paths a missing parent
     * directory is created, and a failure to create it is only logged.
     */
    fun getFinFileAbsolutePathCanNoExist(context: Context, appId: String, finFilePath: String): String? {
        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist finFilePath:$finFilePath")
        val applet = appletStore.loadByType(appId, FinAppletType.RELEASE)
        val cache = AppletInfoCache.findByAppId(appId)
        if (applet == null && cache == null) return null

        if (!finFilePath.startsWith("finfile://usr/") && !finFilePath.startsWith("finfile://tmp_") && !finFilePath.startsWith("finfile://store_")) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist finFilePath invalid")
            return null
        }

        val subName = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring(14)
        } else {
            finFilePath.substring(10) // keeps the "tmp_" / "store_" prefix
        }

        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist subName:$subName")

        if (TextUtils.isEmpty(subName)) return null

        val fileName = finFilePath.toFileName()

        if (fileName.isNullOrEmpty()) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist fileName is empty")
            return null
        }

        // Values from the stored record take precedence; the running cache fills in only when
        // there is no record or the record's field is null.
        val finStoreName = (applet?.finStoreName ?: cache?.finStoreName).orEmptyText()
        val version = (applet?.frameworkVersion ?: cache?.frameworkVersion).orEmptyText()
        val resDir = when {
            finFilePath.startsWith("finfile://usr/") -> {
                val dirProvider = AppletUsrDirProvider(context, finStoreName, version, appId)
                val finDir = dirProvider.getFileCompat(subName).parent!! + File.separator
                val dir = File(finDir)
                if (!dir.exists()) {
                    if (dir.mkdirs()) {
                        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist create dir success")
                    } else {
                        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist create dir fail")
                    }
                }
                finDir
            }
            finFilePath.startsWith("finfile://tmp_") -> {
                val dirProvider = AppletTempDirProvider(context, finStoreName, version, appId)
                dirProvider.getFileCompat(subName).parent!! + File.separator
            }
            finFilePath.startsWith("finfile://store_") -> {
                val dirProvider = AppletStoreDirProvider(context, finStoreName, version, appId)
                dirProvider.getFileCompat(subName).parent!! + File.separator
            }
            else -> null
        }
        if (TextUtils.isEmpty(resDir)) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist resDir is empty")
            return null
        }

        val filePath = resDir + fileName
        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist return $filePath")
        return filePath
    }

    fun generateFinFilePath(filePath: String?, pathType: FinFilePathType): String? {
        if (TextUtils.isEmpty(filePath)) {
            return null
        }

        val md5sum = MD5Utils.getMD5(filePath)
        val extension = filePath.fileExtension()
        return when (pathType) {
            FinFilePathType.USR -> "finfile://usr/" + filePath
            FinFilePathType.TMP -> "finfile://tmp_" + md5sum + if (extension.isNotNullOrEmpty()) ".$extension" else ""
            FinFilePathType.STORE -> "finfile://store_" + md5sum + if (extension.isNotNullOrEmpty()) ".$extension" else ""
            else -> filePath
        }
    }

    /**
     * Returns the source directory with a trailing separator. The store name and framework version
     * come from the release record, or from the running cache when there is no record; without
     * either it returns null.
     */
    fun getAppletSourcePath(context: Context, appId: String): String? {
        val applet = appletStore.loadByType(appId, FinAppletType.RELEASE)
        val cache = AppletInfoCache.findByAppId(appId)
        if (applet == null && cache == null)  return null

        val finStoreName = (applet?.finStoreName ?: cache?.finStoreName).orEmptyText()
        val version = (applet?.frameworkVersion ?: cache?.frameworkVersion).orEmptyText()
        var dirPath = StorageUtil.getMiniAppSourceDir(context, finStoreName, version, appId).absolutePath
        dirPath += File.separator
        return dirPath
    }

    /**
     * Release-type shortcut.
     */
    fun getAppletUserDataPath(context: Context, appId: String): String? {
        return getAppletUserDataPath(context, appId, FinAppletType.RELEASE)
    }

    /**
     * Same lookup as getAppletSourcePath, but for the given type; the writable directory of the
     * usr provider is returned with a trailing separator.
     */
    fun getAppletUserDataPath(context: Context, appId: String, appletType: FinAppletType): String? {
        val applet = appletStore.loadByType(appId, appletType)
        val cache = AppletInfoCache.findByAppId(appId)
        if (applet == null && cache == null)  return null

        val finStoreName = (applet?.finStoreName ?: cache?.finStoreName).orEmptyText()
        val version = (applet?.frameworkVersion ?: cache?.frameworkVersion).orEmptyText()
        return AppletUsrDirProvider(context, finStoreName, version, appId).getDirForWrite().absolutePath + File.separator
    }

    /**
     * Release-type shortcut.
     */
    fun getAppletTempPath(context: Context, appId: String): String? {
        return getAppletTempPath(context, appId, FinAppletType.RELEASE)
    }

    /**
     * Same lookup for the given type, returning the writable directory of the temp provider with a
     * trailing separator.
     */
    fun getAppletTempPath(context: Context, appId: String, finAppletType: FinAppletType): String? {
        val applet = appletStore.loadByType(appId, finAppletType)
        val cache = AppletInfoCache.findByAppId(appId)
        if (applet == null && cache == null)  return null

        val finStoreName = (applet?.finStoreName ?: cache?.finStoreName).orEmptyText()
        val version = (applet?.frameworkVersion ?: cache?.frameworkVersion).orEmptyText()

        return AppletTempDirProvider(context, finStoreName, version, appId).getDirForWrite().absolutePath + File.separator
    }

    /**
     * Maps a finfile path to the absolute path from the matching dir provider for the given applet
     * type. Unlike getFinFileAbsolutePathCanNoExist, it creates no directories and asks the
     * provider for the file of the whole sub name. Because of the prefix check, a path that
     * reaches the else branch of the provider choice is always a store_ path.
     */
    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String, finAppletType: FinAppletType): String? {
        FLog.d(TAG, "getFinFileAbsolutePath finFilePath:$finFilePath")
        val applet = appletStore.loadByType(appId, finAppletType)
        val cache = AppletInfoCache.findByAppId(appId)
        if (applet == null && cache == null) return null
        if (!finFilePath.startsWith("finfile://usr/") && !finFilePath.startsWith("finfile://tmp_") && !finFilePath.startsWith("finfile://store_")) {
            FLog.d(TAG, "getFinFileAbsolutePath finFilePath invalid")
            return null
        }

        val subName = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring(14)
        } else {
            finFilePath.substring(10) // keeps the "tmp_" / "store_" prefix
        }

        FLog.d(TAG, "getFinFileAbsolutePath subName:$subName")

        if (TextUtils.isEmpty(subName)) return null

        val finStoreName = (applet?.finStoreName ?: cache?.finStoreName).orEmptyText()
        val version = (applet?.frameworkVersion ?: cache?.frameworkVersion).orEmptyText()
        val provider: AbsAppletDirProvider = when {
            finFilePath.startsWith("finfile://usr/") -> AppletUsrDirProvider(context, finStoreName, version, appId)
            finFilePath.startsWith("finfile://tmp_") -> AppletTempDirProvider(context, finStoreName, version, appId)
            else -> AppletStoreDirProvider(context, finStoreName, version, appId)
        }
        val filePath = provider.getFileCompat(subName).absolutePath
        if (TextUtils.isEmpty(filePath)) {
            FLog.d(TAG, "getFinFileAbsolutePath filePath is empty")
            return null
        }
        return filePath
    }

    /**
     * Converts the stored or cached record into a FinAppInfo and attaches the first configured
     * store whose apiServer equals the record's apiUrl; with no such store, finStoreConfig is set
     * to null.
     */
    fun getAppInfo(appId: String, appType: FinAppletType, forceReload: Boolean): FinAppInfo? {
        val applet = appletStore.loadByTypeOrCache(appId, appType, forceReload)
            ?: return null

        return applet
            .toFinAppInfo()
            .also { appInfo ->
                appInfo.finStoreConfig =
                    finAppConfig
                        .finStoreConfigs
                        .firstOrNull { it.apiServer == applet.apiUrl }
            }
    }

    /**
     * Always reads with forceReload true.
     */
    fun getApplet(appId: String, appType: FinAppletType): FinApplet? {
        return appletStore.loadByTypeOrCache(appId, appType, true)
    }

    /**
     * Sends the QR code to the server for parsing, along with the store config as JSON. The error
     * mapping matches the other server queries, and a success without a body passes null data.
     */
    fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo>
    ) {
        val finStore = finStores.getFinStore(apiServer)

        if (finStore == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .replaceAppletText(finAppConfig.appletText)
            )
            return
        }

        val service = ApiServiceFactory.getApiService()
        val body = gSon.toJson(finStore.finStoreConfig)

        service.parseQrCode(body, qrCode).enqueueSafe(object : ApiCallback<ApiResponse<ParsedAppletInfo>> {
            override fun onResponse(
                call: ApiCall<ApiResponse<ParsedAppletInfo>>,
                response: ApiResult<ApiResponse<ParsedAppletInfo>>
            ) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body()?.data)
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(error.getErrorLocalCode(application), error.getErrorMsg(application))
                }
            }

            override fun onFailure(call: ApiCall<ApiResponse<ParsedAppletInfo>>, t: Throwable) {
                callback.onError(
                    12000, application.getLocalResString(
                        R.string.fin_applet_error_code_net_work_error
                    )
                )
            }
        })
    }

    /**
     * Downloads through the store for apiServer with batch mode on. An unknown server gets 11002,
     * with the message formatted by formatAppletText rather than replaceAppletText.
     */
    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        val finStore = finStores.getFinStore(apiServer)

        if (finStore == null) {
            callback.onError(
                11002,
                context.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .formatAppletText()
            )
            return
        }

        finStore.downloadApplets(context, appIds, true, callback)
    }

    /**
     * Same as the overload above, with the batch flag chosen by the caller.
     */
    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        isBatchDownloadApplets: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        val finStore = finStores.getFinStore(apiServer)

        if (finStore == null) {
            callback.onError(
                11002,
                context.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .formatAppletText()
            )
            return
        }

        finStore.downloadApplets(context, appIds, isBatchDownloadApplets, callback)
    }

    /**
     * Trial start for requests that are not from the manager. A FinAppInfo is built from the
     * request with the store's config and handed, with the decrypted ids, to
     * FinAppManagerDispatchToTrial1. info.type is non-null here because dispatchToDecrypt rejects
     * a blank type before routing.
     */
    private fun dispatchToTrial(
        context: Context,
        request: DecryptFinAppletRequest,
        info: StartAppletDecryptInfo,
        finStore: FinStore,
        callback: FinCallback<*>? = null,
        componentCallback: ComponentCallback? = null
    ) {
        val appId = info.appId.orEmptyText()
        val finAppInfo = request.toFinAppInfo().apply {
            finStoreConfig = finStore.finStoreConfig
        }
        val codeId = info.codeId.orEmptyText()
        finStore.startApplet(
            context, appId, codeId, info.sequence.orDefault(-1),
            info.type!!,
            R.string.fin_applet_code_id_is_invalid,
            FinAppManagerDispatchToTrial1(this, componentCallback, context, finAppInfo, request, callback, appId, finStore, codeId, info)
        )
    }

    /**
     * Trial start for requests from the manager. Unlike dispatchToTrial, it builds no FinAppInfo
     * and leaves the follow-up to FinAppManagerDispatchToTrialFromManager1.
     */
    private fun dispatchToTrialFromManager(
        context: Context,
        request: DecryptFinAppletRequest,
        info: StartAppletDecryptInfo,
        finStore: FinStore,
        callback: FinCallback<*>? = null,
        componentCallback: ComponentCallback? = null
    ) {
        val appId = info.appId.orEmptyText()
        val codeId = info.codeId.orEmptyText()
        finStore.startApplet(
            context, appId, codeId, info.sequence.orDefault(-1),
            info.type!!,
            R.string.fin_applet_code_id_is_invalid,
            FinAppManagerDispatchToTrialFromManager1(context, request, finStore, callback, componentCallback)
        )
    }

    companion object {
        private const val TAG = "FinAppManager"
        /**
         * Used by dispatchToDecrypt when a failed decryption carries no error code.
         */
        private const val FINCLIP_DEFAULT_ERROR_CODE: Int = 9000
    }
}
