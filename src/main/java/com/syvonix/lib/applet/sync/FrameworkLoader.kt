/*
 * A path that is null or names no regular file fails at once with 13009 on the caller's thread.
 * Otherwise the install runs on a new thread, and its outcome is posted to the main thread.
 */
package com.syvonix.lib.applet.sync

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MainHandler
import java.io.File

/** Installs a framework package from a file on the device (local and offline starts). */
object FrameworkLoader {

    /** The version local framework packages are installed as. */
    const val LOCAL_VERSION = "0.0.0"

    /**
     * With no store config given, the package goes to the local store (LOCAL_FIN_STORE_NAME), with
     * the other fields empty but the last, "MD5".
     */
    @JvmStatic
    @JvmOverloads
    fun loadFramework(
        context: Context,
        frameworkPath: String?,
        callback: FinCallback<FrameworkInfo>,
        storeConfig: FinStoreConfig = FinStoreConfig("", "", FinStoreConfig.LOCAL_FIN_STORE_NAME, "", "", "", "MD5")
    ) {
        // A null path becomes File(""), which is no file, so the check below fails it.
        val file = File(frameworkPath ?: "")
        if (!file.isFile) {
            callback.onError(13009, "no framework package at $frameworkPath")
            return
        }
        Thread {
            // onSuccess gets this same object, whose version is always LOCAL_VERSION.
            val info = FrameworkInfo(version = LOCAL_VERSION)
            val ok = FrameworkManager.installFramework(context, storeConfig, file, info)
            MainHandler.runOnUiThread {
                if (ok) callback.onSuccess(info) else callback.onError(13009, "framework package $frameworkPath could not be installed")
            }
        }.start()
    }
}
