/*
 * Tells whether the current process is the app's main one and gives other processes their own
 * WebView data. The process name comes from matching this process's pid against ActivityManager's
 * running app processes. The main process is the one whose name equals the package name. On
 * Android P and later a non-main process gets a WebView data directory suffix.
 */
package app.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.webkit.WebView

object ProcessUtils2 {
    fun getProcessName(cxt: Context): String? {
        val pid = Process.myPid()
        val am =
            cxt.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null list yields null, which makes isMainProcess answer false.
        val runningApps = am.runningAppProcesses ?: return null
        for (procInfo in runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName
            }
        }
        return null
    }

    /**
     * 判断是否主进程
     */
    fun isMainProcess(context: Context): Boolean {
        return getProcessName(context) == readPackageName(context)
    }

    /**
     * 设置 WebView 目录隔离
     *
     * @param isMainProcess 是否是主进程
     * @param pkgName       包名
     */
    fun setWebViewDataDirectory(isMainProcess: Boolean, pkgName: String?) {
        val isAtLeastP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        // The suffix must be set before the process creates any WebView; the main process keeps
        // the default directory, and a blank name leaves it unchanged.
        if (!isMainProcess && isAtLeastP) {
            if (pkgName.isNullOrBlank()) {
                return
            }
            WebView.setDataDirectorySuffix(pkgName)
        }
    }

    private fun readPackageName(context: Context): String {
        return context.packageName
    }
}
