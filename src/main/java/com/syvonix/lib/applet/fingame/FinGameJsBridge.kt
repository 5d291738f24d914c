/*
 * Connects the game runtime to the host's service bridge: publish and invokeSync wrap their
 * arguments in an Event for host.serviceManager.bridge, and callbackToGame returns results to the
 * game by running a script in the engine.
 */
package com.syvonix.lib.applet.fingame

import android.os.Bundle
import com.syvonix.lib.applet.jsbridge.BaseJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.game.GameEngine
import org.json.JSONObject

class FinGameJsBridge(
    private val host: Host,
    private val gameAdapter: GameEngine
) : BaseJSBridge() {

    override fun publish(event: String, params: String, callbackId: String) {
        host.serviceManager.bridge.publish(Event(event, params, callbackId), this)
    }

    override fun invokeSync(event: String, params: String): String {
        return host.serviceManager.bridge.invokeSync(Event(event, params))
    }

    override fun getBridgeTag(): String = "FinGameJsBridge"

    override fun callbackToGame(callbackName: String, result: String) {
        // quote yields a JSON string literal; U+2028 and U+2029 are also escaped because they end
        // a line inside older JavaScript string literals.
        val resultLiteral = JSONObject.quote(result)
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        val js = "loadRuntime()._callCustomBridgeCallback($callbackName, $resultLiteral);"
        // The script runs on the main thread and its outcome, data or failure, is ignored.
        MainHandler.handler.post {
            gameAdapter.loadWithCallback(
                js,
                object : GameEngine.DataCallback {
                    override fun onData(result: String?, bundle: Bundle?) {

                    }

                    override fun onFailure(e: Throwable?) {

                    }
                })
        }
    }

}
