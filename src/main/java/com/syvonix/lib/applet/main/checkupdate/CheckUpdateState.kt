/*
 * Checks a running applet against the server copy after a short delay. When the remote data
 * differs, it downloads and installs the new package or subpackages and may restart the app.
 * onStart posts a CheckUpdateRunnable. requestApplet picks the request path and hands results to
 * AppletInfoCallback or AppletInfoErrorCallback. The success path refreshes metadata, decides
 * hasUpdate, starts the app, fetches framework info, then downloads and loads the group. Downloads
 * end in applyDownloadedApplet, and failures go through handleDownloadError to onLoadError. The
 * applet given to the constructor is the shared local record that copyAppletInfo,
 * updateFrameworkInfo and the callbacks mutate and persist with saveApplet.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.loader.stream.AppIdChecker
import com.syvonix.lib.applet.main.event.AppContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.result.BackgroundState
import com.syvonix.lib.applet.main.state.result.FailureState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

class CheckUpdateState(
    host: Host,
    private val applet: FinApplet,
    appContext: AppContext
) : CheckUpdateBase(host, appContext) {

    override fun onStart() {
        super.onStart()
        scheduleCheckUpdate()
    }

    /**
     * The stored applet takes appInfo.requestType before the check, so the applet later passed to
     * getAppletInfo in requestApplet carries it. The check itself runs on the main handler after
     * 1500 ms through a CheckUpdateRunnable that holds this state.
     */
    private fun scheduleCheckUpdate() {
        FLog.d(tag, "checkUpdate start")
        applet.requestType = appInfo.requestType
        MainHandler.get().postDelayed(CheckUpdateRunnable(this), 1500)
    }

    /**
     * Overwrites the held applet with the downloaded one's fields and saves it. timeLastUsed ends
     * up as the current time whatever the incoming value was, and a null fileMd5 is stored as "".
     */
    private fun copyAppletInfo(applet: FinApplet) {
        this.applet.requestType = applet.requestType
        this.applet.id = applet.id
        this.applet.description = applet.description
        this.applet.coreDescription = applet.coreDescription
        this.applet.appletType = applet.appletType
        this.applet.developer = applet.developer
        this.applet.developerStatus = applet.developerStatus
        this.applet.groupId = applet.groupId
        this.applet.groupName = applet.groupName
        this.applet.icon = applet.icon
        this.applet.info = applet.info
        this.applet.name = applet.name
        this.applet.thumbnail = applet.thumbnail
        this.applet.timeLastUsed = applet.timeLastUsed
        this.applet.url = applet.url
        this.applet.timeLastUsed = System.currentTimeMillis()
        this.applet.version = applet.version
        this.applet.versionDescription = applet.versionDescription
        this.applet.sequence = applet.sequence
        this.applet.fileMd5 = applet.fileMd5 ?: ""
        this.applet.apiUrl = applet.apiUrl
        // Offline web applets keep the framework info they already have; only other applets take
        // the incoming one.
        if (!this.applet.isOfflineWeb) {
            this.applet.frameworkInfo = applet.frameworkInfo
        }
        this.applet.inGrayRelease = applet.inGrayRelease
        this.applet.path = applet.path
        this.applet.isNeedCrt = applet.isNeedCrt
        this.applet.packages = applet.packages
        this.applet.createdBy = applet.createdBy
        this.applet.createdTime = applet.createdTime
        this.applet.wechatLoginInfo = applet.wechatLoginInfo
        this.applet.appTag = applet.appTag
        this.applet.privacySettingType = applet.privacySettingType

        this.applet.projectType = applet.projectType
        this.applet.packageConfig = applet.packageConfig
        this.applet.extraData = applet.extraData
        this.applet.ftpkgSha256 = applet.ftpkgSha256
        this.applet.ftpkgUrl = applet.ftpkgUrl
        this.applet.preFetchUrl = applet.preFetchUrl
        this.applet.backgroundFetchUrl = applet.backgroundFetchUrl
        // The hashcode is replaced only by a non-empty value, so a download without a hashcode
        // never erases the stored one.
        applet.hashcode.let {
            if (!it.isNullOrEmpty()) {
                this.applet.hashcode = applet.hashcode
            }
        }
        saveApplet(this.applet)
    }

    /**
     * removeKeepAlive gets the negation of withKeepAlive. The update path passes true and so calls
     * removeKeepAlive(false), while the no-update path calls removeKeepAlive(true).
     */
    private fun startAppWithInfo(appInfo: FinAppInfo, withKeepAlive: Boolean) {
        startAppThen(appInfo) { host.removeKeepAlive(!withKeepAlive) }
    }

    /**
     * A single shared instance serves as the failure callback of getFrameworkInfo. It only logs,
     * so after a framework lookup failure neither a download nor group loading happens in this
     * flow.
     */
    private open class FrameworkFailureLogger private constructor() : (String, Int) -> Unit {
        override fun invoke(message: String, code: Int) {
            FLog.d(CheckUpdateState.tag, "getFramework failed : $message $code")
        }

        companion object {
            val instance = FrameworkFailureLogger()
        }
    }

    /**
     * Success handler for the applet-info request. It acts on whichever CheckUpdateState its
     * runnable holds.
     */
    internal class AppletInfoCallback(
        private val runnable: CheckUpdateRunnable
    ) : (FinApplet) -> Unit {
        override fun invoke(applet: FinApplet) {
            val state = runnable.state
            FLog.d(tag, "startAppThenCheckUpdate getAppletInfo onSuccess")
            // Keep-alive is removed here only when the host's current state is a failure or
            // background state; otherwise it is left for startAppWithInfo to decide.
            val removeKeepAlive =
                state.currentState is FailureState || state.currentState is BackgroundState
            state.host.removeKeepAlive(removeKeepAlive)
            state.appContext.reportEvent("get_applet_info_done", false)
            // The same six metadata fields go to appInfo and to the stored applet, which is saved
            // before the comparison. These fields therefore update even when no package change is
            // found, and they are not part of hasUpdate.
            state.appInfo.info = applet.info
            state.appInfo.privacySettingType = applet.privacySettingType
            state.appInfo.wechatLoginInfo = applet.wechatLoginInfo
            state.appInfo.backgroundFetchUrl = applet.backgroundFetchUrl
            state.appInfo.preFetchUrl = applet.preFetchUrl
            state.appInfo.appTag = applet.appTag

            state.applet.info = applet.info
            state.applet.privacySettingType = applet.privacySettingType
            state.applet.wechatLoginInfo = applet.wechatLoginInfo
            state.applet.backgroundFetchUrl = applet.backgroundFetchUrl
            state.applet.preFetchUrl = applet.preFetchUrl
            state.applet.appTag = applet.appTag

            state.saveApplet(state.applet)
            // No local packages means a single-package applet. When AppIdChecker.isStreamLoad(appId) holds, a
            // content change needs both ftpkgSha256 and fileMd5 to differ, because the two are
            // joined with &&. A null local value is compared as "". Version, sequence, or the
            // remote side gaining packages each count as an update on their own.
            val hasUpdate = if (state.applet.packages.isNullOrEmpty()) {
                // For non-stream single-package loads, any one difference counts. The stored
                // fileMd5 is also compared with the MD5 of the file at the stored path, so a
                // changed or replaced local file also triggers an update.
                if (AppIdChecker.isStreamLoad(state.appInfo.appId)) {
                    (!applet.packages.isNullOrEmpty() ||
                            state.applet.version != applet.version ||
                            state.applet.sequence != applet.sequence ||
                            (state.applet.ftpkgSha256 ?: "" != applet.ftpkgSha256 &&
                                    state.applet.fileMd5 ?: "" != applet.fileMd5))
                } else {
                    (!applet.packages.isNullOrEmpty() ||
                            state.applet.version != applet.version ||
                            state.applet.sequence != applet.sequence ||
                            state.applet.fileMd5 ?: "" != applet.fileMd5 ||
                            state.applet.fileMd5 != MD5Utils.fileMD5(File(state.applet.path.orEmpty()))
                            )
                }

            } else {
                // With local packages, the remote side having none counts as an update. Each
                // remote package is matched by name to a local one; a remote package without a
                // local namesake compares against null and counts as changed unless its own hash
                // is null.
                if (AppIdChecker.isStreamLoad(state.appInfo.appId)) {
                    (applet.packages.isNullOrEmpty() ||
                            state.applet.version != applet.version ||
                            state.applet.sequence != applet.sequence ||
                            state.applet.fileMd5 ?: "" != applet.fileMd5 ||
                            applet.packages.any {
                                it.ftpkgSha256 !=
                                        state.applet.packages.firstOrNull { item -> item.name == it.name }?.ftpkgSha256
                            })
                } else {
                    (applet.packages.isNullOrEmpty() ||
                            state.applet.version != applet.version ||
                            state.applet.sequence != applet.sequence ||
                            state.applet.fileMd5 ?: "" != applet.fileMd5
                            || applet.packages.any {
                        // Same name matching as the stream case, but on fileMd5 instead of
                        // ftpkgSha256.
                        it.fileMd5 !=
                                state.applet.packages.firstOrNull { item -> item.name == it.name }?.fileMd5
                    })
                }

            }

            // The server hashcode is adopted now only when nothing changed. On update it reaches
            // the stored applet later through copyAppletInfo, once the download is applied.
            applet.hashcode.let {
                if (!it.isNullOrEmpty() && !hasUpdate) {
                    state.applet.hashcode = applet.hashcode
                }
            }

            // The app is started in both cases and only the keep-alive flag differs. Any download
            // below continues after this start and finishes in applyDownloadedApplet.
            if (hasUpdate) {
                state.startAppWithInfo(state.appInfo, true)
            } else {
                FLog.d(tag, "The applet already exists, it does not need to be updated")
                state.startAppWithInfo(state.appInfo, false)
            }

            // Offline web applets skip the framework step. A single-package update downloads the
            // whole applet with no framework info, while a multi-package update is applied at once
            // with no file, no framework info and a restart. Group loading follows either way, and
            // the method returns.
            if (state.appInfo.isOfflineWeb) {
                if (hasUpdate) {
                    if (applet.packages.isNullOrEmpty()) {
                        state.downloadApplet(applet, null)
                    } else {
                        state.applyDownloadedApplet(applet, null, null, true)
                    }

                }
                if (applet.isNeedCrt) {
                    state.loadCrtGroup(applet.groupId)
                } else {
                    state.loadGroup(applet.groupId)
                }
                return
            }

            val frameworkInfo = state.appInfo.frameworkInfo
            // When framework info has an ftpkgUrl and the unpacked framework directory reports a
            // length of 0 or less, the directory, the framework file and the framework info file
            // are deleted before the framework info is requested. File.length returns 0 for a
            // missing path, so a missing directory takes this branch too.
            if (StringUtils.isNotEmpty(frameworkInfo?.ftpkgUrl)) {
                val storeName = state.storeConfig.storeName
                val version = state.appInfo.frameworkInfo.version
                val unzippedFrameworkDir = StorageUtil.getFrameworkDir(state.activity, storeName, version)
                if (unzippedFrameworkDir.length() <= 0L) {
                    unzippedFrameworkDir.delete()
                    FrameworkManager.deleteFrameworkFile(state.activity, storeName, version)
                    StorageUtil.getFrameworkInfoFile(state.activity, storeName).delete()
                }
            }

            // Everything after this point runs in the success lambda. appInfo takes the fetched
            // framework info only if it had none, so an existing value is kept.
            state.appletLoader.getFrameworkInfo(
                applet,
                state.storeConfig,
                false,
                state.appInfo.extraData,
                { frameworkInfo ->
                    if (state.appInfo.frameworkInfo == null) {
                        state.appInfo.frameworkInfo = frameworkInfo
                    }

                    val version = frameworkInfo.version

                    // Single-package updates download the full applet with the framework info.
                    // Multi-package updates download subpackages, then apply the applet with no
                    // file and no restart, and record the framework info.
                    if (hasUpdate) {
                        if (applet.packages.isNullOrEmpty()) {
                            state.downloadApplet(applet, frameworkInfo)
                        } else {
                            state.downloadSubpackages(
                                true,
                                version,
                                applet,
                                state.appInfo.startParams,
                                object : FinSimpleCallback<File>() {
                                    override fun onSuccess(data: File) {
                                        FLog.d(tag, "Pre downloadSubpackages onSuccess")
                                        state.applyDownloadedApplet(applet, null, frameworkInfo, false)
                                        state.updateFrameworkInfo(frameworkInfo)
                                    }

                                    override fun onError(statusCode: Int, responseString: String?) {
                                        FLog.d(tag, "Pre downloadSubpackages onError $statusCode, $responseString")
                                        state.handleDownloadError(statusCode, responseString ?: "", frameworkInfo)
                                    }
                                })
                        }
                    } else {
                        // Without an update, a stream-load applet whose stored frameworkVersion
                        // differs from the fetched version copies each existing package file into
                        // the package directory for the new version. For example, with
                        // frameworkVersion "1.0" and fetched "1.1", package main is copied as
                        // main.zip into the 1.1 directory.
                        if (state.applet.frameworkVersion != version && AppIdChecker.isStreamLoad(state.appInfo.appId)) {
                            for (pkg in state.appInfo.packages.orEmpty()) {
                                val packageFile = state.packageFile(pkg.name)
                                if (packageFile.exists()) {
                                    val packageDir = StorageUtil.getAppletPackageDir(state.activity, state.applet.finStoreName.orEmpty(), version, state.appInfo.appId)
                                    val packageFilePath =
                                        packageDir.absolutePath + File.separator + pkg.name + ".zip"
                                    FileUtils2.copy(packageFile.absolutePath, packageFilePath)
                                }
                            }
                        }
                        // Only persists when the download MD5 or sha256 differs from what is
                        // stored (see updateFrameworkInfo).
                        state.updateFrameworkInfo(frameworkInfo)
                    }

                    // Group loading always runs last in the success lambda, using the crt variant
                    // when the server applet requires it.
                    if (applet.isNeedCrt) {
                        state.loadCrtGroup(applet.groupId)
                    } else {
                        state.loadGroup(applet.groupId)
                    }
                },
                FrameworkFailureLogger.instance
            )
        }
    }

    /**
     * Error handler for the applet-info request. Keep-alive is always removed, and an error is
     * reported only when the local code needs an alert and errorCode starts with 4 or 5 per
     * NumberUtils.startsWith. Every other error is only logged.
     */
    internal class AppletInfoErrorCallback(
        private val runnable: CheckUpdateRunnable
    ) : (ApiError) -> Unit {
        override fun invoke(apiError: ApiError) {
            val state = runnable.state
            FLog.e(tag, "startAppThenCheckUpdate getAppletInfo error : ${apiError.error}")
            state.host.removeKeepAlive(true)
            val localErrorCode = apiError.getErrorLocalCode(state.activity)
            if (ApiError.isNeedAlert(localErrorCode) && (NumberUtils.startsWith(apiError.errorCode, 4) || NumberUtils.startsWith(apiError.errorCode, 5))) {
                state.reportError(localErrorCode, apiError.getErrorTitle(state.activity), apiError.getErrorMsg(state.activity))
            }
        }
    }

    /**
     * The framework version is "" when no framework info is given, which is the offline web path.
     * On success, a non-web applet's stream-load flag is set from whether ftpkgUrl is non-empty;
     * offline web leaves the flag unchanged. The result is applied with a restart.
     */
    private fun downloadApplet(applet: FinApplet, frameworkInfo: FrameworkInfo?) {
        appContext.reportEvent("download_applet_start", false)
        val version = frameworkInfo?.version ?: ""
        downloader.downloadApplet(true, applet, version,
            object : FinSimpleCallback<File>() {
                override fun onSuccess(file: File) {
                    appContext.reportEvent("download_applet_done", false, mapOf("packageSize" to file.length()))
                    FLog.d(tag, "startAppThenCheckUpdate downloadApplet onSuccess")
                    if (!appInfo.isOfflineWeb) {
                        if (applet.ftpkgUrl.isNullOrEmpty().not()) {
                            AppIdChecker.setStreamLoad(appInfo.appId, true)
                        } else {
                            AppIdChecker.setStreamLoad(appInfo.appId, false)
                        }
                    }
                    applyDownloadedApplet(applet, file, frameworkInfo, true)
                }

                override fun onError(statusCode: Int, responseString: String?) {
                    handleDownloadError(statusCode, responseString ?: "", frameworkInfo)
                }
            }
        )
    }

    /**
     * Framework info and the file path are attached to newApplet before copyAppletInfo, so they
     * reach the held applet and get saved. A null file or frameworkInfo leaves newApplet's own
     * value in place. The host reload then happens before any restart, and the restart uses the
     * held applet, not newApplet.
     */
    private fun applyDownloadedApplet(
        newApplet: FinApplet,
        file: File?,
        frameworkInfo: FrameworkInfo?,
        restart: Boolean
    ) {
        frameworkInfo?.let { newApplet.frameworkInfo = it }
        newApplet.timeLastUsed = System.currentTimeMillis()
        file?.let { newApplet.path = it.absolutePath }
        copyAppletInfo(newApplet)
        onReload(appInfo)
        if (restart) {
            startApp(applet)
        }
    }

    /**
     * Writes and saves only when nothing is stored or downMd5 or ftpkgSha256 differ. Framework
     * info with the same hashes but another version is not saved.
     */
    private fun updateFrameworkInfo(frameworkInfo: FrameworkInfo) {
        val oldFrameworkInfo = applet.frameworkInfo
        if (oldFrameworkInfo == null ||
            oldFrameworkInfo.downMd5 != frameworkInfo.downMd5 ||
            oldFrameworkInfo.ftpkgSha256 != frameworkInfo.ftpkgSha256
        ) {
            applet.frameworkInfo = frameworkInfo
            saveApplet(applet)
        }
    }

    /**
     * The framework info is still recorded on failure, and responseString is passed as both
     * message and payload.
     */
    private fun handleDownloadError(statusCode: Int, responseString: String, frameworkInfo: FrameworkInfo?) {
        frameworkInfo?.let {
            updateFrameworkInfo(it)
        }
        onLoadError(statusCode, responseString, responseString)
    }

    override fun onReload(appInfo: FinAppInfo) {
        host.updateAppInfo(appInfo, true)
    }

    override fun onLoadError(code: Int, message: String?, payload: String?) {
        super.onLoadError(code, message, payload)
    }

    /**
     * Release, review or local-interface applets go through appletLoader with the held applet,
     * gray version configs and start params. Every other type, including a null appType (read as
     * ""), goes through appsRequester with codeId and cryptInfo. Null appId, codeId and cryptInfo
     * are sent as "".
     */
    internal fun requestApplet(
        success: (FinApplet) -> Unit,
        fail: (ApiError) -> Unit
    ) {
        val appType = appInfo.appType ?: ""
        if (appType == FinAppletType.RELEASE.value || appType == FinAppletType.REVIEW.value || appInfo.isLocalInterfaceApplet) {
            appletLoader.getAppletInfo(
                host.isComponent,
                appInfo._componentAllowLoadApplet,
                appInfo.isLocalInterfaceApplet,
                appInfo.appId ?: "",
                appType,
                appInfo.sequence,
                applet,
                appInfo.grayAppletVersionConfigs,
                appInfo.startParams,
                appInfo.extraData,
                success,
                fail
            )
            return
        }
        appsRequester.requestApplet(
            host.isComponent,
            appInfo._componentAllowLoadApplet,
            appInfo.codeId ?: "",
            appInfo.sequence,
            appType,
            appInfo.cryptInfo ?: "",
            null,
            success,
            fail
        )
    }

    companion object {
        /**
         * Log tag shared by this class and its nested callback classes.
         */
        private const val tag = "CheckUpdateState"
    }
}
