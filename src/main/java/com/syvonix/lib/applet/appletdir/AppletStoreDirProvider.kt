/*
 * Supplies the store area for an applet's files. Writes go to store/<user> under the applet root.
 * Reads look there first and then in store/<user> under the framework root.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

internal class AppletStoreDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    override fun getDirsForRead(): List<File> {
        val dirs = ArrayList<File>()
        val appletRootDir = StorageUtil.getAppletRootDir(context, finAppletStoreName, appId)
        // getUserDir reads the config on each call, so these paths follow the config values at the
        // time of the call.
        dirs.add(File(appletRootDir, "$DIR_NAME/${getUserDir()}"))
        val frameworkRootDir = StorageUtil.getFrameworkRootDir(context, finAppletStoreName, frameworkVersion, appId)
        dirs.add(File(frameworkRootDir, "$DIR_NAME/${getUserDir()}"))
        return dirs
    }

    override fun getDirForWrite(): File {
        val appletRootDir = StorageUtil.getAppletRootDir(context, finAppletStoreName, appId)
        val tempRootDir = File(appletRootDir, DIR_NAME)
        val usrDir = File(tempRootDir, getUserDir())
        // The write directory is created on demand before it is returned.
        if (!usrDir.exists()) {
            usrDir.mkdirs()
        }
        return usrDir
    }

    companion object {
        private const val DIR_NAME = "store"

        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletStoreDirProvider {
            // Builds the provider from an AppConfig's store name, framework version and app id.
            return AppletStoreDirProvider(context, appConfig.finAppletStoreName, appConfig.frameworkVersion, appConfig.appId)
        }
    }
}
