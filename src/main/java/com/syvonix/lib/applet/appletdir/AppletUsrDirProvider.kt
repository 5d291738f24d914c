/*
 * Resolves where an applet keeps per-user data. Writes go to a "userdata" subtree under the
 * applet's user directory. Reads look in the same relative path under both the user directory and
 * the package directory for the framework version.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

internal class AppletUsrDirProvider(context: Context,
                           finAppletStoreName: String,
                           frameworkVersion: String,
                           appId: String)
    : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    override fun getDirForWrite(): File {
        val appletUsrDir = StorageUtil.getAppletUserDir(context, finAppletStoreName, appId)

        val usrDataDir = File(appletUsrDir, DIR_NAME)
        // The leaf comes from the base class's getUserDir(), so each user has a separate folder;
        // the folder is created if absent so callers can write into it directly.
        val def = File(usrDataDir, getUserDir())
        if (!def.exists()) {
            def.mkdirs()
        }
        return def
    }

    override fun getDirsForRead(): List<File> {
        val dirs = arrayListOf<File>()
        val appletUsrDir = StorageUtil.getAppletUserDir(context, finAppletStoreName, appId)
        // The user-data location comes first in the list, ahead of the packaged location; neither
        // directory is created or checked for existence here.
        dirs.add(File(appletUsrDir, "$DIR_NAME/${getUserDir()}"))

        val appletPkgDir = StorageUtil.getAppletPackageDir(context, finAppletStoreName, frameworkVersion, appId)
        dirs.add(File(appletPkgDir, "$DIR_NAME/${getUserDir()}"))
        return dirs
    }

    companion object {
        private const val DIR_NAME = "userdata"

        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletUsrDirProvider {
            return AppletUsrDirProvider(context,
                    appConfig.finAppletStoreName,
                    appConfig.frameworkVersion,
                    appConfig.appId)
        }
    }

}
