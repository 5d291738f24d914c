package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import android.graphics.Typeface
import com.syvonix.lib.applet.utils.ActivityScopedHolder
import org.json.JSONObject
import java.io.File

/**
 * A game applet's side that the game modules (fonts, orientation, sub-packages) work through: one
 * per screen. The fonts it loads are kept by family name; its events go to the game's service.
 */
class GameManager private constructor(private val activity: FinAppHomeActivity) {

    private val fonts = HashMap<String, Typeface>()

    /** Loads the font file [file] (once a family); the family name (the file's name) the game uses it by. */
    fun loadFont(file: File): String {
        val family = file.nameWithoutExtension
        fonts.getOrPut(family) { Typeface.createFromFile(file) }
        return family
    }

    /** Turns the screen to [value] ("portrait", "landscape" or "landscapeReverse"), then calls [done]. */
    fun setDeviceOrientation(value: String, done: () -> Unit) {
        activity.requestedOrientation = when (value) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "landscapeReverse" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> throw IllegalArgumentException("unknown orientation $value")
        }
        done()
    }

    /** Sends the event [event] with [data] (JSON text) to the game's service. */
    fun sendEvent(event: String, data: String) {
        activity.host.sendToServiceJSBridge(event, data)
    }

    /** The sub-package [name] is in [file]: the game's scripts load it from there. */
    fun onSubpackageLoaded(file: File, name: String) {
        activity.host.finGameManager?.onFileReceived(file, name)
    }

    /** The load of the sub-package [name] ended in [state] ("success" or "fail"). */
    fun onSubpackageStateChange(name: String, state: String) {
        activity.host.finGameManager?.onMessage(name, state)
        sendEvent(LOAD_TASK_EVENT, JSONObject().put("loadTaskId", name.hashCode()).put("state", state).toString())
    }

    /** The load of the sub-package [name] has written [written] of [total] bytes ([percent] %). */
    fun onSubpackageProgress(name: String, percent: Int, written: Int, total: Int) {
        sendEvent(
            LOAD_TASK_EVENT, JSONObject().put("loadTaskId", name.hashCode()).put("state", "progressUpdate")
                .put("progress", percent).put("totalBytesWritten", written).put("totalBytesExpectedToWrite", total).toString()
        )
    }

    companion object {
        private const val LOAD_TASK_EVENT = "onLoadSubPackageTaskStateChange"
        private val managers = ActivityScopedHolder<GameManager>()

        @JvmStatic
        fun getInstance(activity: FinAppHomeActivity): GameManager = managers.getOrPut(activity) { GameManager(activity) }
    }
}
