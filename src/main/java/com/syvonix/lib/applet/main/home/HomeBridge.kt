package com.syvonix.lib.applet.main.home

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.ValueCallback
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import java.io.File

/** A web game's (or an offline web applet's) web view container, as its manager (AppletHostManager) drives it. */
interface HomeBridge {

    val rootLayout: ViewGroup

    val isWebViewAttached: Boolean

    fun executeJavaScript(js: String, callback: ValueCallback<String>?)

    /** Loads the game's frame (the framework's game page with the game's globals). */
    fun loadGameFrame()

    /** The game's settings (game.json), then its script, once the frame loaded. */
    fun prepareGameLayout()

    fun onSubPackageTaskState(taskId: Int, moduleName: String, state: String)

    fun onSubPackageProgress(taskId: Int, moduleName: String, progress: Int, totalBytesWritten: Int, totalBytesExpectedToWrite: Int)

    fun injectScriptFile(file: File)

    fun loadAvatar(circleCrop: Boolean, function: (Bitmap?) -> Unit)

    fun sendToPageJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) =
        executeJavaScript(IJSBridgeEventSender.subscribe("FinChatJSBridge", event, params, viewId), callback)

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) =
        executeJavaScript(IJSBridgeEventSender.subscribe("ServiceJSBridge", event, params, viewId), callback)
}
