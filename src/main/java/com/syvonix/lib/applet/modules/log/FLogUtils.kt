/*
 * Turns SDK events into tagged FLog calls: applet state changes, download requests and results,
 * the SDK init config, and offline-package messages. Each helper uses its own fixed tag so entries
 * can be filtered by event kind, and applet-related lines carry an "[appId=…]" prefix.
 */
package com.syvonix.lib.applet.modules.log

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.xlog.XLogLevel

fun logAppletStatus(appId: String, oldState: AppletState, newState: AppletState) {
    FLog.i(
        "appletStatus",
        "[appId=$appId] from ${AppletState.stateNames.nameOf(oldState)} to ${AppletState.stateNames.nameOf(
            newState
        )}"
    )
}

fun logDownloadRequest(appId: String, url: String) {
    FLog.i("download", "[appId=$appId] will download url:$url")
}

fun logDownloadResponse(
    success: Boolean,
    appId: String,
    url: String,
    fileName: String,
    errorMsg: String
) {
    if (success) {
        FLog.i("download", "[appId=$appId] download success url:$url fileName:$fileName")
    } else {
        // Failed downloads go out at warning level and add the error message, so they show up
        // above info-level success lines.
        FLog.w(
            "download",
            "[appId=$appId] download fail url:$url fileName:$fileName error:$errorMsg"
        )
    }
}

fun logFinSdkInit(finAppConfig: FinAppConfig) {
    // The config is converted to JSON with gSon only when logging is enabled and FLog.logLevel is
    // at or below XLogLevel.LEVEL_INFO.
    if (FLog.isEnableLog && FLog.logLevel <= XLogLevel.LEVEL_INFO) {
        FLog.i(
            "sdkInit",
            gSon.toJson(finAppConfig)
        )
    }
}

fun logOfflinePackage(msg: String) {
    FLog.i("offlinePackage", msg)
}
