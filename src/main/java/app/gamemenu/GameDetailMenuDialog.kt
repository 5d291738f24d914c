package app.gamemenu

import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.games.yikegames.R
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.MenuInfo
import com.games.yikegames.ui.mine.activity.FeedBackAppletActivity
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * The capsule menu of a game screen. Each action but feedback is an event the game screens observe:
 * reload the game, share it, pin it to the desktop (Android 8 and up), open its detail sheet;
 * feedback opens the feedback screen for the game, as the applets' menu does.
 */
class GameDetailMenuDialog(private val activity: AppCompatActivity, private val game: GamesBean) :
    MenuSheetDialog(activity, menuItems(activity)) {

    override fun onMenuClick(key: String) {
        when (key) {
            "refresh" -> LiveEventBus.get<GamesBean>("event_game_refresh").post(game)
            "share" -> LiveEventBus.get<String>("event_share_link").broadcast(game.code, true, true)
            "desktop" -> LiveEventBus.get<GamesBean>("event_game_desktop").post(game)
            "info" -> LiveEventBus.get<String>("event_show_introduce_page").post(game.code)
            "feedback" -> FeedBackAppletActivity.start(activity, game.icon, game.game_title)
        }
    }

    private companion object {
        fun menuItems(activity: AppCompatActivity): MutableList<MenuInfo> {
            val items = mutableListOf(
                MenuInfo("refresh", activity.getString(R.string.detail_menu_refresh), R.drawable.detail_menu_refresh),
                MenuInfo("share", activity.getString(R.string.detail_menu_share), R.drawable.detail_menu_share)
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                items.add(MenuInfo("desktop", activity.getString(R.string.detail_add_desktop), R.drawable.detail_menu_desktop))
            }
            items.add(MenuInfo("info", activity.getString(R.string.detail_menu_info), R.drawable.detail_menu_info))
            items.add(MenuInfo("feedback", activity.getString(R.string.detail_menu_feedback), R.drawable.ic_menu_help))
            return items
        }
    }
}
