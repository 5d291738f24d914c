package com.games.yikegames.uitl

import android.content.Intent
import app.config.GameCacheConfig
import app.config.WebNavigator
import app.session.AppStorage
import app.session.GameCache
import app.util.JsonUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.FinSAObject
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import com.games.yikegames.ui.program.activity.FourMiniProgramActivity
import com.games.yikegames.ui.program.activity.OneMiniProgramActivity
import com.games.yikegames.ui.program.activity.ThreeMiniProgramActivity
import com.games.yikegames.ui.program.activity.TwoMiniProgramActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * What a click on a game does everywhere in the app: reports GameClick, then opens the detail page,
 * or, when the click already means "play" (passDetail), starts the game: applet games through the
 * applet SDK, H5 games in a mini-program screen.
 */
object GoodsClickReporter {

    fun reportClick(goods: GoodsBean, isConfirm: Boolean = false, mName: String = "") {
        EventTracker.trackGameClick(goods, "GameClick", mName)
        if (isConfirm) {
            play(goods)
        } else {
            DetailMiddleActivity.start(APP.context, goods)
        }
    }

    /** Opens the detail page; track also reports the click. */
    fun openGameDetail(goods: GoodsBean, track: Boolean) {
        if (track) EventTracker.trackGameClick(goods, "GameClick", "detail")
        DetailMiddleActivity.start(APP.context, goods)
    }

    fun isFinAppGame(goods: GoodsBean): Boolean = FinclipChecker.isFinclipGame(goods)

    /** Opens an applet game by its id, with the details cached when it was last opened. */
    fun reportClick(appId: String) = reportClick(appId, "", GameCacheConfig.cache[appId])

    fun reportClick(appId: String, code: String, bean: GamesBean?) {
        val params = HashMap<String, Any?>()
        params["game_id"] = bean?.code ?: code
        params["game_name"] = EventTracker.getShenceGameName(bean)
        params["app_id"] = appId
        params["game_type"] = "finclip"
        EventTracker.trackEvent("GameClick", params)
        startApplet(appId, bean)
    }

    private fun play(goods: GoodsBean) {
        val game = toGamesBean(goods)
        // The play history feeds the home "recently played" row, the widget and recommendations.
        AppStorage.addPlayRecord(goods)
        AppStorage.addGamePlayHistory(goods.code)
        GameCache.saveGame(game)
        if (isFinAppGame(goods)) {
            startApplet(goods.appId!!, game)
        } else {
            playH5(game)
        }
    }

    /**
     * Opens an H5 game in the screen of its orientation. With the config's load_style 0
     * (GameCacheConfig.enabled) the detail page preloads the game in the shared WebView, and Two
     * (landscape) or Four (portrait) shows that page; One and Three load the game themselves.
     */
    fun playH5(game: GamesBean) {
        val screen = when {
            game.isPortrait && GameCacheConfig.enabled -> FourMiniProgramActivity::class.java
            game.isPortrait -> OneMiniProgramActivity::class.java
            GameCacheConfig.enabled -> TwoMiniProgramActivity::class.java
            else -> ThreeMiniProgramActivity::class.java
        }
        val intent = Intent(APP.context, screen)
        intent.putExtra(WebNavigator.gameKey, GsonUtils.toJson(game))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        APP.context.startActivity(intent)
    }

    /**
     * Caches the game under its applet id for both processes (the loading cover, the menu and the
     * analytics read it there), then asks the SDK to open the applet.
     */
    private fun startApplet(appId: String, game: GamesBean?) {
        try {
            if (game != null) {
                game.appId = appId
                GameCacheConfig.cache.put(appId, game)
                val games = HashMap<String, GamesBean>()
                JsonUtils.parseCache(AppStorage.getString("appid_game_info", ""))?.let { games.putAll(it) }
                games[appId] = game
                AppStorage.saveString("appid_game_info", GsonUtils.toJson(games))
                AppStorage.saveString("current_game_info", GsonUtils.toJson(game))
            }
            // The open time; MiniProgramHelper turns it into the load duration.
            GameCacheConfig.largeCache.put(appId, FinSAObject(System.nanoTime()))
            val request = IFinAppletRequest.fromAppId(appId)
            request.setGameType(IFinAppletRequest.GameType.Native)
            FinAppClient.appletApiManager.startApplet(APP.context, request, object : FinCallback<String> {
                override fun onSuccess(result: String) {
                    FinAppUtil.startTimer(appId)
                    LiveEventBus.get<String>("mini_program_open").postAcrossProcess(appId)
                }

                override fun onError(code: Int, error: String?) {
                    LogUtils.e("GoodsClickReporter", "applet $appId did not open", code, error)
                }

                override fun onProgress(status: Int, info: String?) {}
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The game screens' bean, as BaseMiniActivity.transformGameBean builds it. */
    private fun toGamesBean(goods: GoodsBean) = GamesBean(
        game_title = goods.name ?: "",
        logo = goods.logo ?: "",
        images = goods.slider?.joinToString("|") ?: "",
        cover = goods.cover ?: "",
        game_describe = goods.remark ?: "",
        icon = goods.logo ?: "",
        game_intro = goods.remark ?: "",
        screen = goods.screen,
        id = goods.id,
        code = goods.code,
        follow = goods.follow,
        compressed = goods.link ?: "",
        game_type = goods.mark ?: ArrayList(),
        appId = goods.appId,
        num_read = goods.num_read,
        num_score = goods.num_score,
        ytblink = goods.ytblink,
        shence = goods.shenceParams,
        isUnity = goods.game_engine == "1"
    )
}
