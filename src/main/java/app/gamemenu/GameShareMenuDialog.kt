package app.gamemenu

import android.app.Activity
import com.games.yikegames.R
import com.games.yikegames.logic.model.MenuInfo
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * The menu of the video feed: replay from the first video, share, or download the current one.
 * VideoFeedFragment observes the three events.
 */
class GameShareMenuDialog(activity: Activity) : MenuSheetDialog(
    activity, mutableListOf(
        MenuInfo("event_refresh_video", activity.getString(R.string.detail_menu_refresh), R.drawable.detail_menu_refresh),
        MenuInfo("event_share_video", activity.getString(R.string.detail_menu_share), R.drawable.detail_menu_share),
        MenuInfo("event_download_video", activity.getString(R.string.detail_menu_download), R.drawable.detail_menu_download)
    )
) {
    override fun onMenuClick(key: String) {
        LiveEventBus.get<String>(key).post("")
    }
}
