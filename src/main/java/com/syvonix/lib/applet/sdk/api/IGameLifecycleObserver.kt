/*
 * Callbacks a host receives as an applet game's view is created, runs, draws frames and is
 * destroyed.
 */
package com.syvonix.lib.applet.sdk.api

import android.view.View
import org.json.JSONObject

interface IGameLifecycleObserver {
    fun onGameViewCreated(appId: String, view: View, config: JSONObject)

    fun onGameRunning(appId: String)

    fun onGameDrawFrame(appId: String)

    fun onDestroy(appId: String)
}
