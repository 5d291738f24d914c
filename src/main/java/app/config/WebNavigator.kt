package app.config

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ActivityUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.CheckAppBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.ui.login.activity.LoginActivity
import com.games.yikegames.ui.main.dialog.AppUpdateDialogFragmentV2
import com.games.yikegames.ui.web.UrlWebActivity

/**
 * Intent-extra keys and the common jumps (web page, login, update dialog).
 */
object WebNavigator {
    /** The web page a UrlWebActivity shows (a WebBean); also the search word and a shortcut's game. */
    const val extraKey = "extra_data"

    /** The game (GamesBean as JSON) a mini-program screen plays. */
    const val gameKey = "game_data"
    const val type = "type"

    fun argumentKey(): String = "argument"
    fun cateIdKey(): String = "cate_id"
    fun markOnlyKey(): String = "mark_only"

    object Keys {
        /** The update offer (CheckAppBean) in the update dialog's arguments. */
        const val appSerializableKey = "check_app"
    }

    /** Opens the page in UrlWebActivity over the screen in front. */
    fun open(webBean: WebBean) {
        val top: Activity? = ActivityUtils.getTopActivity()
        val context: Context = top ?: APP.context
        val intent = Intent(context, UrlWebActivity::class.java).putExtra(extraKey, webBean)
        if (top == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun openLogin(activity: Activity?) {
        if (activity != null) LoginActivity.launch(activity) else LoginActivity.launchFromApp()
    }

    fun checkUpdate(activity: FragmentActivity, checkApp: CheckAppBean) {
        AppUpdateDialogFragmentV2.newInstance(checkApp)
            .show(activity.supportFragmentManager, "AppUpdateDialog")
    }
}
