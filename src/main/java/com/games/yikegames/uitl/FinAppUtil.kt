package com.games.yikegames.uitl

import ad.api.AdMainApi
import ad.api.CommonApi
import ad.api.LoginApi
import ad.api.PayApi
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import app.config.GameCacheConfig
import app.menu.AppletMenuHandler
import app.session.AppStorage
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.BuildConfig
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.FinConfigBean
import com.jeremyliao.liveeventbus.LiveEventBus
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * Applet SDK set-up and the bookkeeping of the applet games the main process started: their play
 * timers, the ad state AdActivity keeps, and the GameEnd report.
 */
object FinAppUtil {

    val instance: FinAppUtil get() = this

    /**
     * Set by AdActivity around an ad shown over an applet: 1 while the ad starts, 0 once the
     * applet paused, 2 after the ad closed.
     */
    var runningApplets = 0

    /** Play time of each running applet game, by applet id; ticks once a second. */
    val timers = HashMap<String, PausableTimer>()

    /**
     * Configures the SDK with the applet store from the app config, then hands it the menu
     * handler and the host APIs (ads, pay, login, common) the applets call.
     */
    fun initFinApp(application: Application, config: FinConfigBean) {
        if (isInitSuccess()) return
        try {
            val storeConfig = FinStoreConfig(
                config.sdk_key ?: "",
                config.sdk_secret ?: "",
                config.api_server ?: "",
                config.apm_server ?: "",
                config.api_prefix ?: "",
                config.fingerprint ?: "",
                config.crypt_type ?: ""
            )
            val finAppConfig = FinAppConfig.Builder()
                .setFinStoreConfigs(listOf(storeConfig))
                .setUserId(AppStorage.getLoginInfo()?.id ?: "")
                .build()
                .apply {
                    // The X5 core from the app's own address (the tbs.core.url setting).
                    isUseLocalTbsCore = true
                    tbsCoreUrl = BuildConfig.TBS_CORE_URL
                }
            FinAppClient.init(application, finAppConfig, object : FinCallback<Any?> {
                override fun onSuccess(result: Any?) {
                    APP.isInitMiniProgram = true
                    FinAppClient.appletApiManager.setAppletHandler(AppletMenuHandler(application))
                    FinAppClient.extensionApiManager.registerApi(AdMainApi(application))
                    FinAppClient.extensionApiManager.registerApi(CommonApi(application))
                    FinAppClient.extensionApiManager.registerApi(LoginApi(application))
                    FinAppClient.extensionApiManager.registerApi(PayApi(application))
                    LogUtils.d("FinAppUtil", "applet SDK ready")
                }

                override fun onError(code: Int, error: String?) {
                    LogUtils.e("FinAppUtil", "applet SDK init failed", code, error)
                }

                override fun onProgress(status: Int, info: String?) {}
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isInitSuccess(): Boolean = APP.isInitMiniProgram

    /** Starts the play timer of an applet game that just opened. */
    fun startTimer(appId: String) {
        timers.remove(appId)?.stop()
        timers[appId] = PausableTimer(1000) {}.apply { start() }
    }

    /**
     * Sends GameEnd for an applet game with the details cached when it was opened. duration is in
     * ms; by default the game's timer so far.
     */
    fun reportGameEnd(
        appId: String,
        isBackstage: Boolean,
        isExit: Boolean,
        duration: Long = timers[appId]?.elapsedTime ?: 0L
    ) {
        try {
            val params = HashMap<String, Any?>()
            GameCacheConfig.cache[appId]?.let { game ->
                params["game_id"] = game.code
                params["game_name"] = EventTracker.getShenceGameName(game)
                params["category_id"] = game.shence?.category_id ?: ""
                params["group_id"] = game.shence?.group_id ?: ""
                params["game_orientation"] = if (game.screen == 0) "横屏" else "竖屏"
                params["activity_source"] = game.shence?.activity_source ?: ""
                params["tab_name"] = game.shence?.tab_name ?: ""
            }
            GameCacheConfig.largeCache[appId]?.loadDurationNs?.let {
                params["finclip_load_duration"] = it
            }
            params["app_id"] = appId
            params["duration"] = duration
            params["game_type"] = "finclip"
            params["operation_type"] = if (isExit) "exit" else if (isBackstage) "backstage" else "foreground"
            EventTracker.trackEvent("GameEnd", params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Closes an applet game on a request from the applet process: ends its session, takes the
     * loading cover down there and finishes the applet.
     */
    fun closeApplet2(appId: String) {
        try {
            if (timers.containsKey(appId)) {
                reportGameEnd(appId, false, true)
                timers.remove(appId)?.stop()
            }
            LiveEventBus.get<String>("mini_program_close").postAcrossProcess(appId)
            FinAppClient.appletApiManager.finishRunningApplet(appId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Brings the app's own task (not an applet's) back to the front. */
    fun bringMainTaskToFront(context: Context) {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.appTasks.firstOrNull {
                it.taskInfo.baseIntent.component?.className?.startsWith("com.syvonix.lib.applet") == false
            }?.moveToFront()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
