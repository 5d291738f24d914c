package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.utils.AppletNameUtils
import com.syvonix.lib.applet.utils.MD5Utils
import java.io.File

internal abstract class AbsAppletDirProvider(
    val context: Context,
    val finAppletStoreName: String,
    val frameworkVersion: String,
    val appId: String
) {

    protected abstract fun getDirsForRead(): List<File>

    abstract fun getDirForWrite(): File

    /**
     * Throws IllegalArgumentException for a name that escapes the base. Otherwise returns an
     * existing file from the read directories, or a File in the write directory that may not exist
     * yet.
     */
    fun getFileCompat(fileName: String): File {
        require(staysInsideBase(fileName)) { "invalid file name: $fileName" }
        return getExistsFileCompat(fileName) ?: File(getDirForWrite(), fileName)
    }

    /**
     * Returns null, instead of throwing, for an escaping name, and returns null when no read
     * directory holds the file.
     */
    fun getExistsFileCompat(fileName: String): File? {
        if (!staysInsideBase(fileName)) return null
        for (dir in getDirsForRead()) {
            val file = File(dir, fileName)
            if (file.exists()) return file
        }
        return null
    }

    /**
     * Picks the user segment of a directory path: the MD5 of the user id when it is set, else the
     * product identification, else finapplet.
     */
    protected fun getUserDir(): String {
        var userId: String?
        var productId: String?
        if (AppletNameUtils.isSandboxMode(context)) {
            // In sandbox mode this config may be null, which leaves both ids null and selects
            // finapplet.
            val finAppConfig = FinAppClient.finAppConfig
            userId = finAppConfig?.userId
            productId = finAppConfig?.productIdentification
        } else {
            userId = FinAppEnv.finAppConfig.userId
            productId = FinAppEnv.finAppConfig.productIdentification
        }
        return if (userId.isNullOrEmpty()) {
            if (productId.isNullOrEmpty()) "finapplet" else productId
        } else {
            MD5Utils.getMD5String(userId)
        }
    }

    companion object {
        /**
         * Keeps a depth count over the segments, where empty and . segments leave it unchanged.
         * a/../b goes 1, 0, 1 and passes. a/../../b drops to -1 at the second .. and fails.
         */
        private fun staysInsideBase(relativePath: String): Boolean {
            var depth = 0
            for (segment in relativePath.split('/')) {
                when (segment) {
                    "", "." -> {}
                    ".." -> if (--depth < 0) return false
                    else -> depth++
                }
            }
            return true
        }

        private fun extractFinFileRelativePath(finFilePath: String): String? {
            val dirs = listOf("usr/", "temp/", "store/")
            var filePath = finFilePath.substringAfter("finfile://", "")
            for (fileDir in dirs) {
                if (filePath.startsWith(fileDir)) {
                    filePath = filePath.substringAfter(fileDir)
                    break
                }
            }
            return filePath.takeIf { it.isNotEmpty() }
        }

        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String
        ): String {
            // Non-strict conversion returns the input or an absolute path on every branch, so the
            // not-null assertion holds.
            return convertFinFilePath(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId,
                finFilePath
            )!!
        }

        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String,
            strict: Boolean = false
        ): String? {
            return convertFinFilePath(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId,
                finFilePath,
                strict
            )
        }

        // In strict mode only existing files resolve, and paths outside finfile:// yield null.
        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            finAppletStoreName: String,
            frameworkVersion: String,
            appId: String,
            finFilePath: String,
            strict: Boolean = false
        ): String? {
            // The providers are lazy, so only the one a branch uses gets built.
            val usrDirProvider by lazy {
                AppletUsrDirProvider(context, finAppletStoreName, frameworkVersion, appId)
            }
            val tempDirProvider by lazy {
                AppletTempDirProvider(context, finAppletStoreName, frameworkVersion, appId)
            }
            val storeDirProvider by lazy {
                AppletStoreDirProvider(context, finAppletStoreName, frameworkVersion, appId)
            }
            if (!finFilePath.startsWith("finfile://")) {
                return if (strict) null else finFilePath
            }
            if (finFilePath == "finfile://usr/" || finFilePath == "finfile://usr") {
                return usrDirProvider.getDirForWrite().absolutePath
            }
            if (finFilePath == "finfile://temp/" || finFilePath == "finfile://temp") {
                return tempDirProvider.getDirForWrite().absolutePath
            }
            if (finFilePath == "finfile://store/" || finFilePath == "finfile://store") {
                return storeDirProvider.getDirForWrite().absolutePath
            }
            return extractFinFileRelativePath(finFilePath).let { relativePath ->
                if (relativePath == null) return finFilePath
                // An escaping path is returned unchanged when not strict, so it never reaches the
                // require in getFileCompat.
                if (!staysInsideBase(relativePath)) {
                    return if (strict) null else finFilePath
                }
                if (finFilePath.startsWith("finfile://usr/")) {
                    if (strict) {
                        usrDirProvider.getExistsFileCompat(relativePath)?.absolutePath
                    } else {
                        usrDirProvider.getFileCompat(relativePath).absolutePath
                    }
                } else if (finFilePath.startsWith("finfile://temp/") || relativePath.startsWith("tmp_")) {
                    if (strict) {
                        tempDirProvider.getExistsFileCompat(relativePath)?.absolutePath
                    } else {
                        tempDirProvider.getFileCompat(relativePath).absolutePath
                    }
                } else if (finFilePath.startsWith("finfile://store/") || relativePath.startsWith("store_")) {
                    if (strict) {
                        storeDirProvider.getExistsFileCompat(relativePath)?.absolutePath
                    } else {
                        storeDirProvider.getFileCompat(relativePath).absolutePath
                    }
                } else {
                    finFilePath
                }
            }
        }
    }
}
