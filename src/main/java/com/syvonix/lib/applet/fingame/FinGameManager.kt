/*
 * Owns the life cycle of one app's game runtime. startGame fills a launch Bundle with storage
 * paths, an encoded timestamp and a user id, then hands it to BundleDispatcher with a new
 * FinGameRuntimeStarter as the callback. executeJavaScript later reaches the engine through that
 * starter's gameHandle, and destroyGame disposes it. The runtime field is the shared state: null
 * before startGame and after a destroy.
 */
package com.syvonix.lib.applet.fingame

import android.os.Bundle
import android.webkit.ValueCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.ComponentHostRegistry
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.component.GameCallback
import com.syvonix.lib.applet.service.ServiceBridge
import com.syvonix.lib.applet.utils.CryptoUtils
import com.syvonix.lib.game.BundleDispatcher
import com.syvonix.lib.game.GameEngine
import java.io.File

class FinGameManager(private val host: Host) : ServiceBridge {

    private var runtime: FinGameRuntimeStarter? = null

    fun onStart() {
    }

    /** The game's manager is made before its game's files are in (its runtime starts with startGame). */
    fun init() = FLog.i(TAG, "game of ${host.finAppInfo.appId} created")

    fun reset() {
    }

    fun destroyGame() {
        val appId = host.finAppInfo.appId
        val marker = ComponentHostRegistry.find(appId)
        // The runtime is disposed and onGameDestroy called only when the registered callback for
        // this appId is a GameCallback; otherwise the runtime is kept.
        if (marker?.callback is GameCallback) {
            runtime?.dispose()
            runtime = null
            (marker.callback as GameCallback).onGameDestroy()
        }
    }

    fun onMessage(type: String, data: String) {
    }

    fun onFileReceived(payload: File, type: String) {
    }

    override fun executeJavaScript(js: String, callback: ValueCallback<String>?) {
        // Rewrites service-bridge subscribe calls to the runtime's handler; with no runtime or
        // engine handle the script is dropped and callback is never called.
        val newJs = js.replace(
            "ServiceJSBridge.subscribeHandler",
            "loadRuntime()._ServiceJSBridgeSubscribeHandler"
        )
        runtime?.gameHandle?.loadWithCallback(
            newJs,
            object : GameEngine.DataCallback {
                override fun onData(result: String?, bundle: Bundle?) {
                    // The callback receives the result, or "null" when the result is null.
                    callback?.onReceiveValue(result ?: "null")
                }

                override fun onFailure(e: Throwable?) {

                }
            })
    }

    fun startGame() {
        // runtime is set before dispatch, so a second call before a destroy returns here.
        if (runtime != null) {
            return
        }
        val launchBundle = Bundle()
        val sourceApk = host.context.packageManager.sourceFile.parentFile
        host.appConfig.run {
            launchBundle.putString(
                "rt_runtime_storage_path_cache",
                getFinFileAbsolutePath(host.activity, "finfile://temp/")
            )
            launchBundle.putString(
                "rt_runtime_storage_path_core",
                getFinFileAbsolutePath(host.activity, "finfile://store/")
            )
            launchBundle.putString(
                "rt_runtime_storage_path_user",
                getFinFileAbsolutePath(host.activity, "finfile://usr/")
            )
        }
        launchBundle.putString(
            "rt_runtime_storage_path_app",
            sourceApk.absolutePath
        )
        FLog.i(TAG, "game start ${host.finAppInfo.appId}")
        // One day ahead: 24*60*60*1000 = 86,400,000 ms added to the current time, then encoded as
        // text.
        val timestamp = System.currentTimeMillis() + 24 * 60 * 60 * 1000
        launchBundle.putString(
            "rt_game_encrypted_timestamp",
            CryptoUtils.sm.encodeContentBySM(timestamp.toString())
        )
        val userId = host.finAppConfig.userId
        launchBundle.putString(
            "rt_game_user_id",
            if (userId.isNullOrEmpty()) "1" else host.finAppConfig.userId
        )
        runtime = FinGameRuntimeStarter(host, launchBundle)
        BundleDispatcher.dispatch(
            host.activity.applicationContext,
            launchBundle,
            runtime
        )
    }

    companion object {
        private const val TAG = "FinGameManager"
    }

}
