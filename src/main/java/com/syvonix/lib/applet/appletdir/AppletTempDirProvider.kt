/*
 * Supplies the temp area for an applet's files. Writes go to temp/<user> under the applet root.
 * Reads search that directory, then temp/<user> under the framework root, and then the framework's
 * temp directory itself.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

internal class AppletTempDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    override fun getDirsForRead(): List<File> {
        val dirs = ArrayList<File>()
        val appletRootDir = StorageUtil.getAppletRootDir(context, finAppletStoreName, appId)
        dirs.add(File(File(appletRootDir, DIR_NAME), getUserDir()))
        val frameworkRootDir = StorageUtil.getFrameworkRootDir(context, finAppletStoreName, frameworkVersion, appId)
        val tempDir = File(frameworkRootDir, DIR_NAME)
        dirs.add(File(tempDir, getUserDir()))
        // Files placed directly in the framework temp directory, with no user segment, are
        // searched last.
        dirs.add(tempDir)
        return dirs
    }

    override fun getDirForWrite(): File {
        val appletRootDir = StorageUtil.getAppletRootDir(context, finAppletStoreName, appId)
        val tempRootDir = File(appletRootDir, DIR_NAME)
        val usrDir = File(tempRootDir, getUserDir())
        // The write directory is created on demand, so callers can write into it straight away.
        if (!usrDir.exists()) {
            usrDir.mkdirs()
        }
        return usrDir
    }

    companion object {
        private const val DIR_NAME = "temp"

        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletTempDirProvider {
            // Builds the provider from an AppConfig's store name, framework version and app id.
            return AppletTempDirProvider(context, appConfig.finAppletStoreName, appConfig.frameworkVersion, appConfig.appId)
        }
    }
}
