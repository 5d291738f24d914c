/*
 * Loads an applet over the network when this state starts. It first checks connectivity, then sets
 * up a ParallelGetter with an applet-info task and a package-download task. It also adds a
 * framework task, unless parsed framework info and its cached files are already on disk. A result
 * callback then merges the outcomes into appInfo and either saves and starts the app or applies
 * cached data. Each download and framework callback hands its result to a sink and counts down the
 * given latch on both its success and error paths.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.ParallelGetter
import com.syvonix.lib.applet.main.loader.TaskResult
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * A CheckUpdateBase state whose added work is loadApplet, run from onStart. activity, appInfo,
 * appletLoader, downloader, frameworkLoader, appStore and the report helpers are not declared
 * here, so they come from the base class.
 */
class NormalDownloadState(host: Host, appletLauncher: AppContext) : CheckUpdateBase(host, appletLauncher) {

    companion object {
        private const val TAG = "NormalDownloadState"
    }

    private fun loadApplet() {
        // Without a connection nothing is fetched. Error 10001 is reported with an empty title and
        // the localized network message, and replaceAppletName puts the configured applet text
        // into that hint.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val defaultHint = activity.getString(R.string.fin_applet_network_cannot_connect)
            reportError(10001, "", StringUtils.replaceAppletName(defaultHint, finAppConfig.appletText))
            return
        }

        // These request values are read before any task runs. The success callback later
        // overwrites appInfo.appId and sequence, so the request keeps the original values and
        // appId stays available as a fallback.
        val appId = StringUtils.nullToEmpty(appInfo.appId)
        val appType = StringUtils.nullToEmpty(appInfo.appType)
        val sequence = appInfo.sequence
        val grayConfigs = appInfo.grayAppletVersionConfigs


        // The info task reports through exactly one of onSuccess or onError, which is how
        // ParallelGetter learns the outcome of the applet lookup.
        val parallel = ParallelGetter(host)
                .setPreGetAppletInfoTask(object : ParallelGetter.AppletInfoCallback<FinApplet, ApiError> {
                    override fun execute(onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit) {
                        appContext.reportEvent("get_applet_info_start", true)
                        appletLoader.getAppletInfo(
                                host.isComponent,
                                appInfo._componentAllowLoadApplet,
                                appInfo.isLocalInterfaceApplet,
                                appId,
                                appType,
                                sequence,
                                null,
                                grayConfigs,
                                appInfo.startParams,
                                appInfo.extraData,
                                { info ->
                                    FLog.d(TAG, "setPreGetAppletInfoTask onSuccess ")
                                    appContext.reportEvent("get_applet_info_done", true)
                                    // Every field from the response replaces the local one. Only
                                    // appId falls back to the requested value: an empty info.id
                                    // keeps the original appId.
                                    appInfo.appId = StringUtils.defaultIfEmpty(info.id, appId)
                                    appInfo.codeId = info.codeId
                                    appInfo.userId = info.developer
                                    appInfo.developerStatus = info.developerStatus
                                    appInfo.appAvatar = info.icon
                                    appInfo.appDescription = info.description
                                    appInfo.coreDescription = info.coreDescription
                                    appInfo.appTitle = info.name
                                    appInfo.appThumbnail = info.thumbnail
                                    appInfo.appVersion = info.version
                                    appInfo.appVersionDescription = info.versionDescription
                                    appInfo.sequence = info.sequence
                                    appInfo.grayVersion = info.inGrayRelease
                                    appInfo.groupId = info.groupId
                                    appInfo.groupName = info.groupName
                                    appInfo.info = info.info
                                    appInfo.createdBy = info.createdBy
                                    appInfo.createdTime = info.createdTime
                                    appInfo.md5 = info.fileMd5
                                    appInfo.packages = info.packages
                                    appInfo.wechatLoginInfo = info.wechatLoginInfo
                                    appInfo.appTag = info.appTag
                                    appInfo.privacySettingType = info.privacySettingType
                                    appInfo.projectType = info.projectType
                                    appInfo.packageConfig = info.packageConfig
                                    appInfo.extraData = info.extraData
                                    appInfo.ftpkgUrl = info.ftpkgUrl
                                    appInfo.ftpkgSha256 = info.ftpkgSha256
                                    appInfo.preFetchUrl = info.preFetchUrl
                                    appInfo.backgroundFetchUrl = info.backgroundFetchUrl

                                    // appInfo is opened with bool = true as soon as the info is
                                    // applied, before the package or framework is ready. The later
                                    // call with bool = false happens in onComplete, after a fresh
                                    // download.
                                    openAppWithInfo(appInfo, bool = true)
                                    // The certificate-aware group load is used only when the
                                    // response sets isNeedCrt.
                                    if (info.isNeedCrt) {
                                        loadCrtGroup(info.groupId)
                                    } else {
                                        loadGroup(info.groupId)
                                    }
                                    // onSuccess comes last, so appInfo and the group load are
                                    // already updated when ParallelGetter is told the lookup
                                    // succeeded.
                                    onSuccess(info)
                                },
                                { e ->
                                    reportError(e.getErrorLocalCode(activity),
                                            e.getErrorTitle(activity), e.getErrorMsg(activity))

                                    onError(e)
                                })
                    }
                })
                .setDownloadAppletTask(object : ParallelGetter.DownloadAppletTask {
                    override fun download(applet: FinApplet, sink: ParallelGetter.DownloadCallbackSink, latch: CountDownLatch) {
                        // downloadOnly is false here, and a null frameworkVersion on the applet is
                        // passed as an empty string.
                        downloader.downloadApplet(
                                downloadOnly = false,
                                applet = applet,
                                frameworkVersion = StringUtils.nullToEmpty(applet.frameworkVersion),
                                callback = object : FinSimpleCallback<File>() {
                                    override fun onError(code: Int, message: String?) {
                                        FLog.d(TAG, "ParallelGetter.DownloadAppletTask onFailure $message")
                                        // A null message creates no ApiError. In that case code
                                        // 9000 with an empty title and message is shown, and the
                                        // sink receives a TaskResult whose value and error are
                                        // both null.
                                        val finError = if (message != null) ApiError.withError(message, code) else null
                                        onLoadError(
                                                finError?.getErrorLocalCode(activity) ?: 9000,
                                                StringUtils.nullToEmpty(finError?.getErrorTitle(activity)),
                                                StringUtils.nullToEmpty(finError?.getErrorMsg(activity)))

                                        sink.onResult(TaskResult(null, finError))

                                        // The latch is counted down only after the sink has its
                                        // result, on both the error and success paths. Skipping it
                                        // would leave anything awaiting the CountDownLatch
                                        // blocked.
                                        latch.countDown()
                                    }

                                    override fun onSuccess(file: File) {
                                        // packageSize is the downloaded file's length in bytes.
                                        appContext.reportEvent("download_applet_done", true, mapOf("packageSize" to file.length()))

                                        // A successful download is wrapped as a TaskResult with
                                        // the file and no error.
                                        sink.onResult(TaskResult(ParallelGetter.DownloadResult(false, file), null))

                                        latch.countDown()
                                    }
                                })

                        appContext.reportEvent("download_applet_start", true)
                    }
                })

        // The framework info cache on disk is consulted only when the update is not forced and the
        // applet is not a local-interface applet.
        val forceUpdate = appInfo.isForceUpdate
        var frameworkInfo: FrameworkInfo? = null
        var isFrameworkCached = false
        if (!forceUpdate && !appInfo.isLocalInterfaceApplet) {
            val storeName = appStore.storeName
            val file = StorageUtil.frameworkInfoFile(activity, storeName)
            if (file.exists()) {
                try {
                    // If the file is missing, fails to parse, or names a version that
                    // isFrameworkCached rejects, the cache is not used and the framework task runs
                    // instead. Parse errors are printed and then ignored.
                    val readText = file.readText()
                    val info = gSon.fromJson(readText, FrameworkInfo::class.java)
                    frameworkInfo = info
                    isFrameworkCached = StorageUtil.isFrameworkCached(activity, storeName, info.version)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The framework task is skipped only when parsed info exists and its files are cached. In
        // every other case the framework is loaded again.
        if (!appInfo.isForceUpdate && frameworkInfo != null && isFrameworkCached) {
            // 使用磁盘缓存的基础库信息
            parallel.setFrameworkInfo(frameworkInfo)

        } else {
            parallel.setFrameworkTask(object : ParallelGetter.FrameworkTask<FinApplet> {

                // On success, the result is stored on appInfo before it reaches the sink. On
                // error, the failure is reported immediately and also passed to the sink. Either
                // path counts the latch down once.
                override fun load(
                        applet: FinApplet,
                        frameworkSink: ParallelGetter.FrameworkSink,
                        latch: CountDownLatch
                ) {

                    // customFrameworkVersion comes from appInfo.extraData, which the info task may
                    // already have replaced with the server's value.
                    frameworkLoader.loadFramework(applet = applet,
                            store = appStore,
                            allowPreLoad = true,
                            customFrameworkVersion = appInfo.extraData,
                            onLoadSuccess = { result ->
                                appInfo.frameworkInfo = result
                                frameworkSink.onSuccess(TaskResult(result, null))

                                latch.countDown()
                            }, onLoadError = { errMsg, errCode ->
                        val finError = ApiError.withError(errMsg, errCode)

                        reportError(finError.getErrorLocalCode(activity),
                                finError.getErrorTitle(activity), finError.getErrorMsg(activity))

                        frameworkSink.onError(TaskResult(null, finError))

                        latch.countDown()
                    })
                }
            })
        }

        parallel.setResultCallback(object : ParallelGetter.ResultCallback {

            override fun onComplete(
                    applet: FinApplet,
                    info: FrameworkInfo?,
                    result: ParallelGetter.DownloadResult
            ) {
                // Offline web applets always get a placeholder FrameworkInfo with version 0.0.0,
                // whatever info arrived. All other applets take info as given, and it may be null.
                if (appInfo.isOfflineWeb) {
                    appInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
                } else {
                    appInfo.frameworkInfo = info
                }

                // applet and appInfo end up sharing the same frameworkInfo. path and appPath are
                // set only when the download produced a file.
                applet.frameworkInfo = appInfo.frameworkInfo
                result.file?.let {
                    applet.apply {
                        this.path = it.absolutePath
                    }
                    appInfo.appPath = applet.path
                }

                // A cached result only copies the applet data into appInfo. A fresh result is
                // saved, then opened with bool = false and started. onAppletReady runs in both
                // cases.
                if (result.isCached) {
                    applyAppletInfo(appInfo, applet)

                } else {
                    saveApplet(applet)

                    openAppWithInfo(appInfo, bool = false)
                    startApp(appInfo)
                }

                onAppletReady(applet)
            }

            override fun onGetFrameworkException(exception: ApiError) {
                FLog.d(TAG, "onGetFrameworkException $exception")
                // Framework failures go to reportError and applet failures to onLoadError, the
                // same split used by the framework and download callbacks above.
                reportError(exception.getErrorLocalCode(activity), exception.getErrorTitle(activity), exception.getErrorMsg(activity))
            }

            override fun onGetAppletException(exception: ApiError) {
                FLog.d(TAG, "onGetAppletException $exception")
                onLoadError(exception.getErrorLocalCode(activity),exception.getErrorTitle(activity),exception.getErrorMsg(activity))
            }

        })
    }

    /**
     * Loading begins only after the base start logic has run.
     */
    override fun onStart() {
        super.onStart()
        loadApplet()
    }
}
