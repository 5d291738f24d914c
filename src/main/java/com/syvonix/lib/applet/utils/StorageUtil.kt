/*
 * Builds every path the runtime uses under filesDir, keyed by store name, framework version and
 * app id, so that each part of the runtime that reads or writes these files uses the same layout.
 * Most methods only build File objects, but the X5 core folder, the framework info file's folder
 * and, on save, the unzipped record's folder are created as a side effect. Several public methods
 * are aliases that return the same path under another name, so changing one path function changes
 * its aliases too. Whether a framework is installed depends on a flag file, not on its folder
 * being there.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * Where the runtime keeps its files, under filesDir/finapplet: per store (its name) the framework
 * versions, and per framework version and applet the applet's unzipped source and data.
 */
object StorageUtil {

    /**
     * Every path here sits under this folder of filesDir, so renaming it leaves files written
     * under the old name unreachable.
     */
    private const val ROOT_DIR_NAME = "finapplet"
    /**
     * Looked for inside a framework version's unzipped folder; a folder without it counts as not
     * installed, whatever else it holds.
     */
    private const val FRAMEWORK_FLAG_FILE = ".installed"

    /**
     * Lets other code build paths under the root by name without reading the constant.
     */
    @JvmStatic
    fun getRootDirName(): String = ROOT_DIR_NAME

    @JvmStatic
    fun getRootDir(context: Context): File = File(context.filesDir, ROOT_DIR_NAME)

    @JvmStatic
    fun getRootDirPath(context: Context): String = getRootDir(context).absolutePath

    /**
     * Each store gets its own subtree, with storeName used as one path segment as it is.
     */
    private fun storeDir(context: Context, storeName: String) = File(getRootDir(context), storeName)

    // framework: <store>/framework/<version>/ unzipped, <store>/framework/framework-<version>.zip
    @JvmStatic
    fun getFrameworkDir(context: Context, storeName: String, version: String): File =
        File(storeDir(context, storeName), "framework/$version")

    /**
     * The zip sits beside its unzipped folder, not inside it: store s with version 1.2 gives
     * finapplet/s/framework/framework-1.2.zip next to finapplet/s/framework/1.2/.
     */
    @JvmStatic
    fun getFrameworkFile(context: Context, storeName: String, version: String): File =
        File(storeDir(context, storeName), "framework/framework-$version.zip")

    /** The runtime's cache of downloaded media (images, videos). */
    @JvmStatic
    fun getImageLoaderPath(context: Context): String = File(context.cacheDir, "fin_media_cache").absolutePath

    /**
     * Exposes the flag name, so code that installs a framework can write the same file that
     * isFrameworkExists checks for.
     */
    @JvmStatic
    fun getFrameworkFlagFileName(): String = FRAMEWORK_FLAG_FILE

    /** Where the X5 core the host serves is downloaded (tbs/TbsCoreLoader), made when missing. */
    @JvmStatic
    fun getTbsCoreDir(context: Context): File = File(getRootDir(context), "tbs").apply { mkdirs() }

    /** The downloaded X5 core's address and ETag (a TbsCoreDownloadInfoCache). */
    @JvmStatic
    fun getTbsCoreCacheFile(context: Context): File = File(getTbsCoreDir(context), "tbs_core_download_info.json")

    /**
     * Creates the framework folder on every call, so callers can write the JSON without a check;
     * it sits beside the version folders.
     */
    @JvmStatic
    fun getFrameworkInfoFile(context: Context, storeName: String): File =
        File(storeDir(context, storeName), "framework/frameworkInfo.json").also { it.parentFile?.mkdirs() }

    /**
     * Same file, and the same folder creation, as getFrameworkInfoFile.
     */
    @JvmStatic
    fun getFrameworkInfoFilePath(context: Context, storeName: String): String =
        getFrameworkInfoFile(context, storeName).absolutePath

    /**
     * Alias of getFrameworkInfoFile, and it also creates the folder.
     */
    @JvmStatic
    fun frameworkInfoFile(context: Context, storeName: String): File = getFrameworkInfoFile(context, storeName)

    /** A framework version is there once its unzipped folder holds the install flag. */
    @JvmStatic
    fun isFrameworkExists(context: Context, storeName: String, version: String?): Boolean =
        version != null && File(getFrameworkDir(context, storeName, version), FRAMEWORK_FLAG_FILE).exists()

    /**
     * Alias of isFrameworkExists, so a null version is false.
     */
    @JvmStatic
    fun hasFramework(context: Context, storeName: String, version: String?): Boolean =
        isFrameworkExists(context, storeName, version)

    /**
     * Another alias of isFrameworkExists.
     */
    @JvmStatic
    fun isFrameworkCached(context: Context, storeName: String, version: String?): Boolean =
        isFrameworkExists(context, storeName, version)

    // applet: <store>/<frameworkVersion>/<appId>/ with source/ and unzipped.json
    @JvmStatic
    fun getMiniAppDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(storeDir(context, storeName), "$frameworkVersion/$appId")

    /**
     * Returns the per-applet folder, the same File as getMiniAppDir, not a framework folder.
     */
    @JvmStatic
    fun getFrameworkRootDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        getMiniAppDir(context, storeName, frameworkVersion, appId)

    /**
     * Holds the applet's downloaded package zips and their JSON records.
     */
    @JvmStatic
    fun getAppletPackageDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "package")

    /**
     * The applet's unzipped source, beside package/ in the same applet folder.
     */
    @JvmStatic
    fun getMiniAppSourceDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "source")

    /**
     * A null name still makes a path, because the template prints it as null.zip.
     */
    @JvmStatic
    fun getMiniAppStorePackageFile(context: Context, storeName: String, frameworkVersion: String, appId: String, name: String?): File =
        File(getAppletPackageDir(context, storeName, frameworkVersion, appId), "$name.zip")

    /**
     * Uses pkg.name as the base name, so a package's zip and its record pair up as name.zip and
     * name.json in one folder.
     */
    @JvmStatic
    fun getMiniAppStorePackageInfoFile(context: Context, storeName: String, frameworkVersion: String, appId: String, pkg: Package): File =
        File(getAppletPackageDir(context, storeName, frameworkVersion, appId), "${pkg.name}.json")

    /**
     * One stream file for each store, framework version and app id, kept in the applet folder
     * beside source/ and package/.
     */
    @JvmStatic
    fun getStreamLoadFile(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "stream.ftpkg")

    // per applet, across framework versions: <store>/applet/<appId>/ (data), <store>/archive/<appId>/ (downloads)
    @JvmStatic
    fun getAppletDirWithoutFramework(context: Context, storeName: String, appId: String): File =
        File(storeDir(context, storeName), "applet/$appId")

    /**
     * Alias of getAppletDirWithoutFramework; its path has no framework version, so data there is
     * kept across framework versions.
     */
    @JvmStatic
    fun getAppletRootDir(context: Context, storeName: String, appId: String): File =
        getAppletDirWithoutFramework(context, storeName, appId)

    /**
     * Also the same folder as getAppletDirWithoutFramework.
     */
    @JvmStatic
    fun getAppletUserDir(context: Context, storeName: String, appId: String): File =
        getAppletDirWithoutFramework(context, storeName, appId)

    /**
     * Downloads per applet, separate from the applet's data folder under applet/.
     */
    @JvmStatic
    fun getAppArchive(context: Context, storeName: String, appId: String): File =
        File(storeDir(context, storeName), "archive/$appId")

    /**
     * Ends with a separator, so callers can append file names directly; the store comes from
     * info.finStoreConfig.
     */
    @JvmStatic
    fun getLocalAssetsDir(context: Context, info: FinAppInfo): String =
        getAppArchive(context, info.finStoreConfig.storeName, info.appId).absolutePath + File.separator

    /**
     * The record of an unzip, one per framework version and applet.
     */
    private fun unzippedInfoFile(context: Context, storeName: String, frameworkVersion: String, appId: String) =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "unzipped.json")

    /**
     * Returns null both when no record exists and when the record can't be read or parsed.
     */
    @JvmStatic
    fun getUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String): FinAppUnzippedInfo? {
        val file = unzippedInfoFile(context, storeName, frameworkVersion, appId)
        // No record for this framework version gives null, not an exception.
        if (!file.exists()) return null
        return try {
            // Reads the whole file and maps it with the shared Gson instance.
            gSon.fromJson(file.readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            // Unreadable or malformed JSON is treated the same as no record.
            null
        }
    }

    /**
     * Stores the record that getUnzippedInfo reads back for the same store, framework version and
     * app id.
     */
    @JvmStatic
    fun saveUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String, info: FinAppUnzippedInfo) {
        val file = unzippedInfoFile(context, storeName, frameworkVersion, appId)
        // The applet folder may not exist yet, so it is made before the write.
        file.parentFile?.mkdirs()
        // Replaces any earlier record in full.
        file.writeText(gSon.toJson(info))
    }

    /** The JS engine's (J2V8's) folder, with a separator at its end. */
    @JvmStatic
    fun getJ2V8Dir(context: Context): String = File(getRootDir(context), "j2v8").absolutePath + File.separator

    /** Where the engine's native libraries are unzipped, with a separator at its end. */
    @JvmStatic
    fun getJ2V8LibDir(context: Context): String = getJ2V8Dir(context) + "lib" + File.separator

    /** The engine's native library for the CPU architecture [arch]. */
    @JvmStatic
    fun getNativeLibPath(context: Context, arch: String): String = getJ2V8LibDir(context) + arch + File.separator + "libj2v8.so"
}
