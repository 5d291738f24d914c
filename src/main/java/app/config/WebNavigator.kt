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
 * Intent-extra keys and the common jumps (web page, login, update dialog). A key written under
 * one of its names is read under another, so every name of a key returns the same value.
 */
object WebNavigator {
    const val extraKey = app.config.Keys.extraKey
    const val type = "type"

    val instance: WebNavigator get() = this

    fun extraKey(): String = extraKey
    fun getExtraKey(): String = extraKey
    fun webBeanKey(): String = extraKey
    fun webBeanExtraKey(): String = extraKey
    fun getGameKey(): String = app.config.Keys.gameKey
    fun gameExtraKey(): String = app.config.Keys.gameKey
    fun argumentKey(): String = "argument"
    fun cateIdKey(): String = "cate_id"
    fun markOnlyKey(): String = "mark_only"

    object Keys {
        const val appSerializableKey = app.config.Keys.appSerializableKey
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

    fun launchLogin(activity: Activity?) = openLogin(activity)

    fun checkUpdate(activity: FragmentActivity, checkApp: CheckAppBean) {
        AppUpdateDialogFragmentV2.newInstance(checkApp)
            .show(activity.supportFragmentManager, "AppUpdateDialog")
    }
}
