package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon

/**
 * Opens an applet's screen (FinAppHomeActivity, in the applet process) with what it needs: the
 * applet's info and the SDK's set-up as JSON, and the start's error when it failed before.
 */
object AppletIpcLauncher {

    const val EXTRA_FIN_APP_INFO = "finAppInfo"
    const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
    const val EXTRA_ERROR = "error"

    @JvmStatic
    @JvmOverloads
    fun launch(
        context: Context,
        info: FinAppInfo,
        error: Error? = null,
        isSingleTask: Boolean = false,
        isSingleProcess: Boolean = false,
        callback: FinCallback<*>? = null
    ) {
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(EXTRA_FIN_APP_INFO, gSon.toJson(info))
            .putExtra(EXTRA_FIN_APP_CONFIG, gSon.toJson(FinAppClient.finAppConfig))
        if (error != null) intent.putExtra(EXTRA_ERROR, gSon.toJson(error))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (!isSingleTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        AppletInfoCache.put(
            AppletInfo(info.appId.orEmpty(), info.codeId, info.appType, info.finStoreConfig?.storeName,
                info.frameworkVersion, FinAppHomeActivity::class.java.name)
        )
        context.startActivity(intent)
    }
}
