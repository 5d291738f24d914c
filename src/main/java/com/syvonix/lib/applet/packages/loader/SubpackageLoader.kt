package com.syvonix.lib.applet.packages.loader

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import java.io.File

/**
 * Loads an applet's sub-package by name. The store serves an applet's package whole, so a
 * sub-package is loaded once the package is unzipped: its root folder in the package's files.
 */
class SubpackageLoader(private val host: Host) {

    /** A load's state: [status] 0 not started, 1 loaded, 2 loading, 3 failed; [code] its error code. */
    class LoadTask(var status: Int, var code: Int)

    fun load(name: String, callback: FinCallback<File>): LoadTask {
        val pkg = host.finAppInfo.packages?.firstOrNull { it.name == name }
        val dir = File(host.appConfig.getMiniAppSourceDir(host.activity), pkg?.root ?: name)
        return if (dir.exists()) {
            callback.onSuccess(dir)
            LoadTask(1, 0)
        } else {
            callback.onError(ERROR_NOT_FOUND, "sub-package $name is not in the applet's package")
            LoadTask(3, ERROR_NOT_FOUND)
        }
    }

    companion object {
        const val ERROR_NOT_FOUND = 13015
    }
}
