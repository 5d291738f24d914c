/*
 * Brings an applet's files on disk up to date for a host activity and reports the outcome through
 * a FinSimpleCallback on the UI thread. sync runs on a background task and takes one of two
 * routes. Subpackaged applets gather per-package files, while whole-package applets either reuse a
 * stream-load source file or unzip the package archive into the applet's source directory. After a
 * successful sync, a FinAppUnzippedInfo record is saved per store, framework version and appId.
 * needsUpdate compares the next call's app info against that record, so an unchanged applet skips
 * the work.
 */
package com.syvonix.lib.applet.sync

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.loader.stream.AppIdChecker
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.UnzipUtil
import java.io.File
import java.io.IOException

class AppSyncManager {

    companion object {
        /**
         * Writes the record that needsUpdate later reads back with the same store name, framework
         * version and appId; version, type, hashes and the subpackage flag in it decide whether a
         * later sync can be skipped.
         */
        fun saveUnzippedInfo(
            context: Context, appId: String,
            appType: String,
            appVersion: String,
            md5: String?,
            ftpkgSha256: String?,
            storeName: String,
            frameworkVersion: String,
            hasSubpackageInfo: Boolean
        ) {

            StorageUtil.saveUnzippedInfo(context, storeName, frameworkVersion, appId,
                    FinAppUnzippedInfo(
                            appId, appType, appVersion, md5, ftpkgSha256, hasSubpackageInfo
                    ))
        }
    }

    fun sync(
        host: Host,
        callback: FinSimpleCallback<Any>
    ) {

        val activity = host.activity
        // Every outcome of sync goes through this lambda. It hops to the UI thread and drops the
        // result if the activity is finishing or destroyed, so in that case the callback never
        // fires.
        val onResult: (isSuccess: Boolean, errorCode: Int?, errorMsg: String?) -> Unit =
            { isSuccess, errorCode, errorMsg ->
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) {
                        return@runOnUiThread
                    }

                    if (isSuccess) {
                        callback.onSuccess(null)
                    } else {
                        // A failure reported without both a code and a message is passed on as
                        // code -1 with an empty message.
                        if (errorCode != null && errorMsg != null) {
                            callback.onError(errorCode, errorMsg)
                        } else {
                            callback.onError(-1, "")
                        }
                    }
                }
            }

        // Everything below, including the asset copy and the unzip, runs off the UI thread; null
        // string fields become empty strings before they reach needsUpdate.
        runAsync {

            val finAppInfo = host.finAppInfo
            val appId = finAppInfo.appId.orEmpty()
            val appType = finAppInfo.appType.orEmpty()
            val appVersion = finAppInfo.appVersion.orEmpty()
            val md5 = finAppInfo.md5.orEmpty()
            val ftpkgSha256 = finAppInfo.ftpkgSha256.orEmpty()
            var path = finAppInfo.appPath
            val storeName = finAppInfo.finStoreConfig.storeName
            val isLocalAssetsApplet = finAppInfo.isLocalAssetsApplet
            val frameworkVersion = finAppInfo.frameworkVersion
            val packages = finAppInfo.packages
            val packageManager = host.getFinContext().packageManager
            val destinationDir = StorageUtil.getMiniAppSourceDir(activity, storeName, frameworkVersion, appId)
            val destinationPath = destinationDir.absolutePath

            // The host's package manager decides the route; a subpackaged applet with a null or
            // empty package list fails with code 13017 before any file is touched.
            if (packageManager.isSubpackagesLoad()) {
                // 存在按照分包加载的小程序
                if (packages == null || packages.isEmpty()) {
                    // package.json 缺失
                    onResult(
                        false,
                        13017,
                        activity.getString(R.string.fin_applet_package_json_null).defaultIfEmpty()
                    )
                } else {
                    var packageDirty = false
                    val sourceFiles = arrayListOf<File>()
                    // For each package, the list gets the package manager's package file when it
                    // exists, plus the store package file and the package info file for that
                    // package. packageDirty becomes true if at least one package manager file was
                    // found.
                    packages.forEach {
                        val packageFile = packageManager.getPackageFile(it.name)
                        if (packageFile.exists()) {
                            sourceFiles.add(packageFile)
                            packageDirty = true
                        }

                        sourceFiles.add(
                            StorageUtil.getMiniAppStorePackageFile(
                                activity,
                                storeName,
                                frameworkVersion,
                                appId,
                                it.name
                            )
                        )
                        sourceFiles.add(
                            StorageUtil.getMiniAppStorePackageInfoFile(
                                activity,
                                storeName,
                                frameworkVersion,
                                appId,
                                it
                            )
                        )
                    }

                    // Only the first package's ftpkgUrl is checked; the list cannot be empty here
                    // because that case was handled above. Stream load is switched on only when
                    // that URL is set and some package file already exists.
                    val ftpkgUrl = finAppInfo.packages[0].ftpkgUrl
                    if (isNotEmpty(ftpkgUrl) && packageDirty) {
                        AppIdChecker.setStreamLoad(appId, true)
                    }

                    // Local asset applets hand the package list and onResult to the package
                    // manager and skip the version check. Otherwise the collected files go to
                    // FileUtils2.retainFiles and the record is saved only when needsUpdate reports
                    // a difference; both remaining outcomes report success.
                    if (isLocalAssetsApplet) {
                        packageManager.loadLocalAssetsPackages(packages, onResult)
                    } else if (needsUpdate(
                            activity,
                            appId,
                            appType,
                            appVersion,
                            md5,
                            ftpkgSha256,
                            storeName,
                            frameworkVersion,
                            true
                        )
                    ) {
                        FileUtils2.retainFiles(destinationPath, sourceFiles)
                        saveUnzippedInfo(
                            activity,
                            appId,
                            appType,
                            appVersion,
                            md5,
                            ftpkgSha256,
                            storeName,
                            frameworkVersion,
                            true
                        )
                        onResult(true, null, null)
                    } else {
                        onResult(true, null, null)
                    }
                }
            } else {
                // Offline web applets with a package URL are marked for stream load before the
                // version check, so the flag is set even when the sync is then skipped.
                if (finAppInfo.isOfflineWeb) {
                    val ftpkgUrl = finAppInfo.ftpkgUrl
                    if (isNotEmpty(ftpkgUrl)) {
                        AppIdChecker.setStreamLoad(appId, true)
                    }
                }
                // needsUpdate is called with isSubpackagesLoad false here, so a record saved by
                // the subpackage route never matches and forces a resync.
                if (!needsUpdate(
                        activity,
                        appId,
                        appType,
                        appVersion,
                        md5,
                        ftpkgSha256,
                        storeName,
                        frameworkVersion,
                        false
                    )
                ) {
                    onResult(true, null, null)
                    return@runAsync
                }

                if (isLocalAssetsApplet) {
                    try {
                        // Copies "<appId>.zip" from the app's assets into the local assets
                        // directory and points path at the copy. An IOException leaves path null,
                        // which the blank check below turns into error 13015.
                        val source = activity.assets.open("$appId.zip")
                        path = StorageUtil.getLocalAssetsDir(activity, finAppInfo) + "$appId.zip"
                        FileUtils2.writeToFile(source, path!!)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        path = null
                    }
                }

                if (path.isNullOrBlank()) {
                    onResult(
                        false,
                        13015,
                        activity.getString(R.string.fin_applet_path_null).defaultIfEmpty()
                    )
                } else {
                    val source = packageManager.getSourceFile()
                    // In stream load mode nothing is unzipped. The source file must already exist,
                    // or the result is error 10010. The source file and the stream load file are
                    // then passed to FileUtils2.retainFiles for the destination directory before
                    // the record is saved.
                    if (AppIdChecker.isStreamLoad(appId)) {
                        if (!source.exists()) {
                            onResult(
                                false,
                                10010,
                                activity.getString(R.string.fat_file_not_exist)
                            )
                        } else {
                            val sourceFiles = arrayListOf<File>()
                            sourceFiles.add(source)
                            sourceFiles.add(
                                StorageUtil.getStreamLoadFile(
                                    activity,
                                    storeName,
                                    frameworkVersion,
                                    appId
                                )
                            )
                            FileUtils2.retainFiles(destinationPath, sourceFiles)
                            saveUnzippedInfo(
                                activity,
                                appId,
                                appType,
                                appVersion,
                                md5,
                                ftpkgSha256,
                                storeName,
                                frameworkVersion,
                                false
                            )
                            onResult(true, null, null)
                        }
                    } else {
                        // 清空待解压的目录
                        FileUtils2.delete(destinationPath)
                        // The package manager's source file is deleted too if present; then
                        // progress 103 is reported and the archive is unzipped.
                        if (source.exists()) {
                            FileUtils2.delete(source.absolutePath)
                        }

                        callback.onProgress(103, null)
                        // The third argument is the MD5 of the fixed prefix "miniprogram" followed
                        // by appId, so it differs per applet.
                        UnzipUtil.unzip(
                            path!!,
                            destinationPath,
                            MD5Utils.md5("miniprogram$appId"),
                            callback = object : UnzipCallback {
                                override fun onFailure(msg: String) {
                                    FLog.d(
                                        "FinAppSyncManager",
                                        "onFailure : $msg"
                                    )
                                    onResult(
                                        false,
                                        13004,
                                        activity.getString(R.string.fin_applet_unzip_failed)
                                    )
                                }

                                override fun onSuccess() {
                                    FLog.d("FinAppSyncManager", "onSuccess")
                                    // Progress 104 carries the archive's size in bytes as a
                                    // string; for example, a 2048-byte zip sends "2048". Success
                                    // is posted before the record is saved on this callback's
                                    // thread.
                                    val appletSize = File(path!!).length()
                                    callback.onProgress(
                                        104,
                                        appletSize.toString()
                                    )
                                    onResult(true, null, null)
                                    saveUnzippedInfo(
                                        activity,
                                        appId,
                                        appType,
                                        appVersion,
                                        md5,
                                        ftpkgSha256,
                                        storeName,
                                        frameworkVersion,
                                        false
                                    )
                                }
                            }
                        )
                    }
                }
            }

        }
    }

    /**
     * Returns true when no record exists for this store, framework version and appId. It also
     * returns true when the record's version, type, subpackage flag or content hashes differ from
     * the given values.
     */
    private fun needsUpdate(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        appMd5: String?,
        appFtpkgSha256: String,
        storeName: String,
        frameworkVersion: String,
        isSubpackagesLoad: Boolean
    ): Boolean {

        val unzippedInfo =
            StorageUtil.getUnzippedInfo(context, storeName, frameworkVersion, appId)
                ?: return true
        var needSync = true
        // sha256兼容处理
        val equalsFtpkgSha256 = if (unzippedInfo.appFtpkgSha256.isNullOrEmpty() && appFtpkgSha256.isEmpty()) false
                else unzippedInfo.appFtpkgSha256 == appFtpkgSha256
        // The content counts as unchanged if either the md5 or the SHA-256 matches; for example, a
        // changed md5 with an equal non-empty SHA-256 still skips the sync.
        if (unzippedInfo.appVersion == appVersion && unzippedInfo.appType == appType && (unzippedInfo.appMd5 == appMd5 || equalsFtpkgSha256)
            && unzippedInfo.isSubpackagesLoad == isSubpackagesLoad
        ) {
            needSync = false
        }
        return needSync
    }

}
