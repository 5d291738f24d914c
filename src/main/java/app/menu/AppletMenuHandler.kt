/*
 * Supplies the applet host's extra "more" menu items and handles their clicks.
 * getRegisteredMoreMenuItems builds the item list, and each item's first argument is the id that
 * onRegisteredMoreMenuItemClicked matches in its when. A click first records a tracking event,
 * with the game id and name looked up in GameCacheConfig.cache by applet id. It then acts: it
 * finishes the running applet, or it calls goShare, goFeedback or goAddDesktop in the applet
 * process with a callback that logs the reply. The other handler hooks return false or null, or do
 * nothing.
 */
package app.menu

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuType
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.games.yikegames.R
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import app.config.GameCacheConfig
import app.session.GameCache
import app.util.CrashLogViewer
import org.json.JSONObject

class AppletMenuHandler(context: Context) : IAppletHandler {
    /**
     * Nullable so that the resource lookup and CrashLogViewer.open are skipped through safe calls
     * when it is null.
     */
    private var context: Context? = context

    override fun contact(jsonObject: JSONObject): Boolean {
        return false
    }

    override fun launchApp(s: String?): Boolean {
        return false
    }

    override fun getWebViewCookie(s: String): MutableMap<*, *>? {
        return null
    }

    override fun onNavigationBarCloseButtonClicked(s: String) {
        try {
            // Looks up the applet that is in front now, not one passed in by the host; the cache
            // lookup below may then find no game.
            val currentAppletId = FinAppClient.getAppletApiManager().getCurrentAppletId()
            //点击菜单
            var pamarms: HashMap<String, String> = HashMap()
            // With no cached game the event carries only "type", for example {type=add_desktop}; a
            // null code is sent as "".
            var bean: GamesBean? = GameCacheConfig.cache[currentAppletId]
            if (bean != null) {
                pamarms.put("game_id", bean.code ?: "")
                pamarms.put("game_name", EventTracker.getShenceGameName(bean))
            }
            pamarms.put("type", "add_desktop")
            EventTracker.trackEvent("menu_detail_click", pamarms)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun getPhoneNumber(iAppletCallback: IAppletHandler.IAppletCallback) {

    }

    override fun getUserInfo(): MutableMap<*, *>? {
        return null
    }

    override fun getGrayAppletVersionConfigs(s: String): MutableList<*>? {
        return null
    }

    /**
     * Items go in as Refresh, Share, AddDesktop and Feedback, so below API 26 the list holds three
     * items and from API 26 up it holds four.
     */
    override fun getRegisteredMoreMenuItems(appId: String): MutableList<MoreMenuItem> {
        var items: MutableList<MoreMenuItem> = java.util.ArrayList()
        items.add(MoreMenuItem("Refresh", "Refresh", "", R.drawable.ic_menu_refresh, MoreMenuType.COMMON, true))
        items.add(MoreMenuItem("Share", "Share", "", R.drawable.ic_menu_share, MoreMenuType.COMMON, true))
        // The AddDesktop item is offered only from Android O (API 26) up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GameCache.init()
            // Falls back to the literal "Add Desktop" when there is no context or resources.
            var tmp = context?.resources?.getString(R.string.tips_add_desktop) ?: "Add Desktop"
            items.add(MoreMenuItem("AddDesktop", tmp, "", R.drawable.ic_menu_addstore, MoreMenuType.COMMON, true))
        }
        items.add(MoreMenuItem("Feedback", "Feedback", "", R.drawable.ic_menu_help, MoreMenuType.COMMON, true))

        // built but not added to the menu
        MoreMenuItem("Feedback2", "Feedback", "", R.drawable.ic_menu_site, MoreMenuType.COMMON, true)
        MoreMenuItem("Exit", "Exit", "", R.drawable.ic_menu_close, MoreMenuType.COMMON, true)
        return items
    }

    override fun getJSSDKConfig(jsonObject: JSONObject, iAppletCallback: IAppletHandler.IAppletCallback) {

    }
    /**
     * Handles an item by the id it was registered with; an id that matches no branch does nothing
     * beyond the success reply.
     */
    override fun onRegisteredMoreMenuItemClicked(appId: String, path: String, menuItemId: String, str: String?, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) {
        try {
            // Success is reported to the host before the action runs, so a later failure is never
            // passed to this callback and is only printed.
            callback.onSuccess(null)
            when (menuItemId) {
                "Feedback2"   -> {
                    context?.let {
                        CrashLogViewer.open(it)
                    }
                }
                "Refresh"     -> {
                    //点击菜单
                    var pamarms: HashMap<String, String> = HashMap()
                    // Unlike onNavigationBarCloseButtonClicked, the game is looked up by the appId
                    // passed in here.
                    var bean: GamesBean? = GameCacheConfig.cache[appId]
                    if (bean != null) {
                        pamarms.put("game_id", bean.code ?: "")
                        pamarms.put("game_name", EventTracker.getShenceGameName(bean))
                    }
                    pamarms.put("type", "refresh")
                    EventTracker.trackEvent("menu_detail_click", pamarms)

                    // The order is: record the event, finish the running applet, then report the
                    // click to GoodsClickReporter.
                    FinAppClient.getAppletApiManager().finishRunningApplet(appId)
                    //用户点击菜单点击刷新时产生
                    GoodsClickReporter.reportClick(appId);
                }
                "Share"       -> {
                    var pamarms: HashMap<String, String> = HashMap()
                    var bean: GamesBean? = GameCacheConfig.cache[appId]
                    if (bean != null) {
                        pamarms.put("game_id", bean.code ?: "")
                        pamarms.put("game_name", EventTracker.getShenceGameName(bean))
                    }
                    pamarms.put("type", "share")
                    EventTracker.trackEvent("menu_detail_click", pamarms)

                    // The call targets the current applet id, or "" if there is none, and passes
                    // the clicked appId as the goShare argument; ShareCallback only logs the
                    // reply.
                    FinAppClient.getAppletApiManager().callInAppletProcess(
                        FinAppClient.getAppletApiManager().getCurrentAppletId() ?: "",
                        "goShare",
                        appId, ShareCallback()
                    )
                }
                "Exit"        -> {

                    //点击菜单
                    var pamarms: HashMap<String, String> = HashMap()
                    var bean: GamesBean? = GameCacheConfig.cache[appId]
                    if (bean != null) {
                        pamarms.put("game_id", bean.code ?: "")
                        pamarms.put("game_name", EventTracker.getShenceGameName(bean))
                    }
                    // This branch sends "exit_click" with app_id instead of a menu_detail_click
                    // event with a type.
                    pamarms.put("app_id", appId)
                    EventTracker.trackEvent("exit_click", pamarms)

                    // Closes the applet after its exit event has been recorded.
                    FinAppClient.getAppletApiManager().closeApplet(appId)
                }
                "Feedback"    -> {
                    //点击菜单
                    var pamarms: HashMap<String, String> = HashMap()
                    var bean: GamesBean? = GameCacheConfig.cache[appId]
                    if (bean != null) {
                        pamarms.put("game_id", bean.code ?: "")
                        pamarms.put("game_name", EventTracker.getShenceGameName(bean))
                    }
                    pamarms.put("type", "feedback")
                    EventTracker.trackEvent("menu_detail_click", pamarms)

                    // Same pattern as Share: the call targets the current applet and passes appId
                    // on; FeedbackCallback logs the reply.
                    FinAppClient.getAppletApiManager().callInAppletProcess(
                        FinAppClient.getAppletApiManager().getCurrentAppletId() ?: "",
                        "goFeedback",
                        appId, FeedbackCallback()
                    )

                }
                "AddDesktop"  -> {
                    // A local try, so a failure here is printed inside this branch and does not
                    // reach the outer catch.
                    try {
                        //点击菜单
                        var pamarms: HashMap<String, String> = HashMap()
                        var bean: GamesBean? = GameCacheConfig.cache[appId]
                        if (bean != null) {
                            pamarms.put("game_id", bean.code ?: "")
                            pamarms.put("game_name", EventTracker.getShenceGameName(bean))
                        }
                        pamarms.put("type", "add_desktop")
                        EventTracker.trackEvent("menu_detail_click", pamarms)

                        FinAppClient.getAppletApiManager().callInAppletProcess(
                            FinAppClient.getAppletApiManager().getCurrentAppletId() ?: "",
                            "goAddDesktop",
                            appId, AddDesktopCallback()
                        )
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            }

        } catch (exception: Exception) {
            // Exceptions end here as stack traces, because the callback has already been given
            // success.
            exception.printStackTrace()
        }
    }

    override fun chooseAvatar(callback: IAppletHandler.IAppletCallback) {
    }

    override fun shareAppMessage(appId: String, path: Bitmap?, callback: IAppletHandler.IAppletCallback) {

    }

    override fun feedback(bundle: Bundle): Boolean {
        return false
    }
}
