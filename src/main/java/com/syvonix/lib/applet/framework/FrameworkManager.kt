/*
 * Installs a framework zip for a store and version, and saves or reads back the installed
 * FrameworkInfo. Both install paths first remove the old framework file. They then unzip into the
 * version's framework directory with a password, and only after a successful unzip do they create
 * the flag file and write the info JSON; on failure they delete the source zip. The synchronous
 * path reports through its return value, and the asynchronous path through InstallListener and an
 * optional FrameworkCallback. resolveFrameworkVersion falls back to the saved info, and
 * matchesFrameworkZip checks archive file names.
 */
package com.syvonix.lib.applet.framework

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.UnzipUtil
import java.io.File

object FrameworkManager {

    /**
     * Blocks until unzip finishes and returns its result. The flag file and saved info are written
     * only on success, and an IO error thrown by those writes reaches the caller.
     */
    fun installFramework(
        context: Context,
        config: FinStoreConfig,
        file: File,
        info: FrameworkInfo
    ): Boolean {
        val storeName = config.storeName
        val version = info.version
        // 安装之前先删除框架文件
        deleteFrameworkFile(context, storeName, version)
        // 安装的放框架包目录
        val frameworkFile = StorageUtil.getFrameworkDir(context, storeName, version)
        val dir = frameworkFile.absolutePath
        val password = info.password
        // defaultIfEmpty picks info.password, or, when that is empty, the MD5 of "miniprogram"
        // followed by the version; for version 1.0.0 the string hashed is "miniprogram1.0.0".
        val pwd = defaultIfEmpty(
            password,
            MD5Utils.getMD5String("miniprogram$version")
        )
        val success = UnzipUtil.unzip(file.absolutePath, dir, pwd, null, null)
        // The flag file is created only after a successful unzip and before the info is saved. On
        // failure only the source zip is deleted; anything already extracted into dir is left in
        // place.
        if (success) {
            createFlagFile(context, storeName, version, dir)
            saveFrameworkInfo(context, storeName, info)
        } else {
            // 安装失败时删除框架包
            file.delete()
        }
        return success
    }


    /**
     * Returns at once. InstallListener later runs the same post-unzip steps as installFramework,
     * then notifies frameworkCallback if one was given.
     */
    fun installFrameworkAsync(
        context: Context,
        config: FinStoreConfig,
        file: File,
        info: FrameworkInfo,
        frameworkCallback: FrameworkCallback?
    ) {
        val storeName = config.storeName
        val version = info.version
        // 安装之前先删除框架文件
        deleteFrameworkFile(context, storeName, version)
        // 安装的放框架包目录
        val frameworkFile = StorageUtil.getFrameworkDir(context, storeName, version)
        val dir = frameworkFile.absolutePath
        val password = info.password
        val pwd = defaultIfEmpty(
            password,
            MD5Utils.getMD5String("miniprogram$version")
        )
        UnzipUtil.unzip(file.absolutePath, dir, pwd, null, null, InstallListener(
            context, storeName, version, dir, info, frameworkCallback, file))
    }

    /**
     * Removes only the path returned by StorageUtil.getFrameworkFile, and ignores whether the
     * delete succeeded.
     */
    fun deleteFrameworkFile(context: Context, storeName: String, version: String) {
        val frameworkFile = StorageUtil.getFrameworkFile(context, storeName, version)
        if (frameworkFile.exists()) {
            frameworkFile.delete()
        }
    }

    /**
     * A null dir is rebuilt from the store and version; createNewFile leaves an existing flag file
     * as it is.
     */
    fun createFlagFile(context: Context, storeName: String, version: String, dir: String?) {
        val path = dir ?: StorageUtil.getFrameworkDir(context, storeName, version).absolutePath
        File(path, StorageUtil.getFrameworkFlagFileName()).createNewFile()
    }

    /**
     * Overwrites the store's info file with the whole FrameworkInfo as JSON, so each store keeps
     * only the most recently saved info.
     */
    fun saveFrameworkInfo(context: Context, storeName: String, info: FrameworkInfo) {
        val file = File(StorageUtil.getFrameworkInfoFilePath(context, storeName))
        val json = gSon.toJson(info)
        file.writeText(json)

    }

    /**
     * Returns null when the info file is missing or its JSON cannot be parsed; parse errors are
     * only printed.
     */
    fun loadFrameworkInfo(context: Context, storeName: String): FrameworkInfo? {
        var info: FrameworkInfo? = null
        val file = StorageUtil.getFrameworkInfoFile(context, storeName)
        if (file.exists()) {
            try {
                info = gSon.fromJson(file.readText(), FrameworkInfo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return info
    }

    /**
     * Offline web applets always get "0.0.0". Otherwise the applet's own version wins, and the
     * saved info is read only when that version is null; an empty string skips the lookup and also
     * ends at "0.0.0".
     */
    fun resolveFrameworkVersion(applet: FinApplet, context: Context, storeName: String): String {
        if (!applet.isOfflineWeb){
            var frameworkVersion = applet.frameworkVersion
            if (frameworkVersion == null) {
                frameworkVersion = loadFrameworkInfo(context, storeName)?.version
            }
            if (!frameworkVersion.isNullOrEmpty()) {
                return frameworkVersion
            }
        }
        // 离线网页小程序或者未取到框架版本时返回默认版本
        return "0.0.0"
    }

    /**
     * Accepts the exact name framework-<version>.zip, or the same name with one extra dash suffix
     * before .zip. For version 1.2.3, "framework-1.2.3-b.zip" drops "-b" and matches, while
     * "framework-1.2.4.zip" does not.
     */
    fun matchesFrameworkZip(fileName: String, matchesVersion: String): Boolean {
        if (!fileName.endsWith(".zip")) {
            return false
        }
        val version = "framework-$matchesVersion.zip"
        return fileName == version || fileName.substringBeforeLast("-") + ".zip" == version
    }

    interface FrameworkCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Carries the install arguments into the unzip callback, so success and failure finish the
     * same steps as the synchronous path.
     */
    private class InstallListener(
        private val context: Context,
        private val storeName: String,
        private val version: String,
        private val dir: String,
        private val info: FrameworkInfo,
        private val frameworkCallback: FrameworkCallback?,
        private val file: File
    ) : UnzipCallback {
        override fun onFailure(message: String) {
            // 安装失败时删除框架包
            file.delete()
            frameworkCallback?.onFailure()
        }

        override fun onSuccess() {
            createFlagFile(context, storeName, version, dir)
            saveFrameworkInfo(context, storeName, info)
            frameworkCallback?.onSuccess()
        }

    }
}
