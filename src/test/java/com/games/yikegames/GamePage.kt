package com.games.yikegames

import android.app.Activity
import android.content.Intent
import app.config.WebNavigator
import com.blankj.utilcode.util.GsonUtils
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.ui.program.activity.OneMiniProgramActivity
import com.games.yikegames.widget.webview.GPWebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A game's page in the player's web view, calling the app through the page's bridge. */
class GamePage(player: Activity) {
    private val web = AppStart.find(player.window.decorView) { it is GPWebView } as GPWebView
    private val bridge = shadowOf(web).getJavascriptInterface("GPBridgeNative")
    private var calls = 0
    private val answers = HashMap<String, String>()

    /** Calls the app's [handler] with [data]; the id to get its answer with. */
    fun send(handler: String, data: String): String {
        val id = "cb${++calls}"
        bridge.javaClass.getMethod("call", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(bridge, handler, data, id)
        return id
    }

    /** The app's answer to call [id], as the page's bridge gets it. */
    fun answer(id: String): String {
        AppStart.idle(10) {
            Regex("""_answer\("(cb\d+)",(".*")\)$""").find(shadowOf(web).lastEvaluatedJavascript ?: "")?.let {
                answers[it.groupValues[1]] = JSONObject("{\"a\":${it.groupValues[2]}}").getString("a")
            }
            id in answers
        }
        return answers[id]!!
    }

    fun call(handler: String, data: String) = answer(send(handler, data))

    companion object {
        /** The player with [game] in it, opened as the player's pinned shortcut opens it. */
        fun playing(game: GamesBean): Activity {
            val intent = Intent(RuntimeEnvironment.getApplication(), OneMiniProgramActivity::class.java)
                .setAction(Intent.ACTION_VIEW).putExtra(WebNavigator.gameKey, GsonUtils.toJson(game))
            return Robolectric.buildActivity(OneMiniProgramActivity::class.java, intent).setup().get()
        }
    }
}
