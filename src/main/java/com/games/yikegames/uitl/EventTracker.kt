/*
 * Sends the app's analytics. Each trackEvent call goes to Sensors Data, Firebase (with lowercased
 * names and values) and ThirdPartyTracker, and also to Adjust for a small set of game events,
 * while GameStart and GameEnd additionally drive a Sensors GameDuration timer and a server upload
 * of play time. The other track helpers only build parameter maps from GoodsBean, GamesBean or
 * interface results and pass them to trackEvent; the exposure helpers register views with Sensors
 * instead of sending right away. App open, resume and usage-duration reports go to the backend
 * through ApiClient callbacks that record failures in APP flags. scheduleNetworkCheck starts a
 * main-thread loop that retries those failed reports every 10 seconds while the network is up,
 * until clearHandlerCallbacks removes it.
 */
package com.games.yikegames.uitl

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import app.network.ApiClient
import app.config.GameCacheConfig
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustEvent
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.facebook.appevents.AppEventsLogger
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.AppUsedTime
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.network.base.RequestException
import com.games.yikegames.logic.network.model.ApiResponse
import com.google.firebase.analytics.FirebaseAnalytics
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.core.business.exposure.SAExposureConfig
import com.sensorsdata.analytics.android.sdk.core.business.exposure.SAExposureData
import com.sensorsdata.analytics.android.sdk.core.business.exposure.SAExposureListener
import com.sensorsdata.analytics.android.sdk.core.business.exposure.setExposureListener
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.session.AppStorage
import app.util.ThirdPartyTracker
import java.util.Locale
import java.util.concurrent.TimeUnit

object EventTracker {

    /**
     * Only event ids in this list are forwarded to Adjust by trackEvent; every other id reaches
     * only Sensors, Firebase and ThirdPartyTracker.
     */
    private val adjustEventNames = arrayListOf("GameStart", "GameEnd", "GameClick")

    // 用于控制是否正在上传使用时长
    private var uploadingUsage: Boolean = false

    /**
     * Removes every pending runnable on mainHandler, which stops the repeating network check,
     * because each check re-posts itself only through this handler.
     */
    fun clearHandlerCallbacks() {
        mainHandler.removeCallbacksAndMessages(null)
    }
    // 主线程Handler
    private val mainHandler = Handler(Looper.getMainLooper())
    // 网络判断
    fun scheduleNetworkCheck() {
        // Posts runNetworkCheck 10 seconds later; that run schedules the next one, so a single
        // call keeps a check firing about every 10 seconds until clearHandlerCallbacks.
        mainHandler.postDelayed({
            runNetworkCheck()
        }, 10000) // 延迟10秒执行网络检测
    }
    // 执行网络检测
    private fun runNetworkCheck() {
        // The availability result arrives asynchronously, and the next check is scheduled at once
        // without waiting for it, so the 10-second spacing does not include the time the lookup
        // takes.
        NetworkUtils.isAvailableAsync { isAvailable ->
            onNetworkAvailable(isAvailable)
        }
        // 递归调用，保证持续检测
        scheduleNetworkCheck()
    }
    // 有网络时执行的事件
    private fun onNetworkAvailable(isAvailable: Boolean?) {
        // An online result is the only trigger for retrying; when offline nothing happens, and the
        // APP failure flags stay set for a later check.
        if (isAvailable!!) {
            // Re-sends only the app open or resume reports whose APP failure flags are set.
            retryFailedReports()
        }
    }


    /**
     * 上报商品曝光（带额外参数）
     */
    fun trackGameExposure(view: View, item: GoodsBean, exposureIdentifier: String) {
        try {
            // Writes into the item's own shenceParams before reading them back, so the bean is
            // changed as a side effect; for example, a group_name list of ["Hot","New"] becomes
            // the single string "Hot,New".
            item.shenceParams?.channel = item.channel ?: ""
            item.shenceParams?.group_name = item.group_name?.joinToString(",")

            val params = hashMapOf<String, Any>()
            params["game_id"] = item.code
            params["game_name"] = getGoodsGameName(item)
            params["category_id"] = item.shenceParams?.category_id ?: ""
            params["group_id"] = item.shenceParams?.group_id ?: ""

            params["is_from_search"] = !TextUtils.isEmpty(item.shenceParams?.search_query)
            params["search_query"] = item.shenceParams?.search_query ?: ""
            // A screen value of 0 maps to the landscape label; every other value, including
            // unknown ones, maps to portrait.
            params["game_orientation"] = if (item.screen == 0) "横屏" else "竖屏"
            params["current_page"] = item.shenceParams?.current_page ?: ""
            params["previous_page"] = item.shenceParams?.previous_page ?: ""
            params["activity_source"] = item.shenceParams?.activity_source ?: ""
            params["channel"] = item.channel ?: ""

            params["tab_name"] = item.shenceParams?.tab_name ?: ""
            params["group_name"] = item.shenceParams?.group_name ?: ""
            params["source"] = item.shenceParams?.source ?: ""
            // tab_number is taken from category_number and falls back to an empty string, not 0 as
            // in trackFinclipGameStart.
            params["tab_number"] = item.shenceParams?.category_number ?: ""

            // Only Finclip games carry app_id; all other games are labeled "h5" and send no app_id
            // key.
            if (FinclipChecker.isFinclipGame(item)) {
                params["app_id"] = item.appId ?: ""
                params["game_type"] = "finclip"
            } else {
                params["game_type"] = "h5"
            }

            params["type"] = item.shenceParams?.type ?: ""

            // The cate_name and cate_id duplicates are added only for the "cate" type; they copy
            // tab_name and category_id.
            if (item.shenceParams?.type == "cate") {
                params["cate_name"] = item.shenceParams?.tab_name ?: ""
                params["cate_id"] = item.shenceParams?.category_id ?: ""
            }
            if (!TextUtils.isEmpty(item.shenceParams?.mark_name)) {
                params["mark_name"] = item.shenceParams?.mark_name ?: ""
            }

            // Nothing is sent yet: the map is attached to the view, and Sensors reports
            // GameExposure itself when the view becomes visible.
            addExposureView3(view, "GameExposure", params, exposureIdentifier)
        } catch (e: Exception) {
            // Any failure while building the map is printed and swallowed, so that view gets no
            // exposure registration.
            e.printStackTrace()
        }
    }

    /**
     * 小程序游戏加载完成后上报 GameStart
     */
    fun trackFinclipGameStart(appId: String) {
        try {
            val params = hashMapOf<String, Any>()
            // If appId is not in the game cache, the event still goes out with only app_id, game_type and
            // operation_type.
            val gamesBean = GameCacheConfig.cache[appId] as GamesBean?
            if (gamesBean != null) {
                // Field names here come from GamesBean.shence, which is a different source from
                // the GoodsBean.shenceParams used by the exposure and click helpers.
                params["game_id"] = gamesBean.code
                params["game_name"] = getShenceGameName(gamesBean)
                params["category_id"] = gamesBean.shence?.category_id ?: ""
                params["group_id"] = gamesBean.shence?.group_id ?: ""
                params["group_rank_position"] = gamesBean.shence?.group_rank_position ?: ""
                params["category_rank_position"] = gamesBean.shence?.category_rank_position ?: ""
                params["start_type"] = gamesBean.shence?.start_type ?: ""
                params["is_from_search"] = !TextUtils.isEmpty(gamesBean.shence?.search_query)
                params["search_query"] = gamesBean.shence?.search_query ?: ""
                params["game_orientation"] = if (gamesBean.screen == 0) "横屏" else "竖屏"
                params["current_page"] = gamesBean.shence?.current_page ?: ""
                params["previous_page"] = gamesBean.shence?.previous_page ?: ""
                params["activity_source"] = gamesBean.shence?.activity_source ?: ""
                params["multlang"] = gamesBean.shence?.multlang ?: ""
                params["adseq"] = gamesBean.shence?.adseq ?: ""
                params["channel"] = gamesBean.shence?.channel ?: ""
                params["tab_name"] = gamesBean.shence?.tab_name ?: ""
                // The category and group numbers fall back to the number 0 rather than an empty
                // string, so the property type stays numeric.
                params["category_number"] = gamesBean.shence?.category_number ?: 0
                params["group_number"] = gamesBean.shence?.group_number ?: 0
            }
            params["app_id"] = appId
            params["game_type"] = "finclip"
            // These three keys are set after the cache block, so they are present even when the
            // game is missing from the cache.
            params["operation_type"] = "foreground"
            // Because the id is GameStart, trackEvent also forwards the event to Adjust and starts
            // the Sensors GameDuration timer.
            trackEvent("GameStart", params)
            LogUtils.e("Game加载完成..", params.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取 Shence 游戏名称，优先使用 GoodsBean 中的 shence.game_name，
     * 否则使用 GoodsBean 中的 name_en。
     */
    fun getGoodsGameName(goodsBean: GoodsBean?): String {
        // A null bean makes both branches produce an empty string.
        return if (!TextUtils.isEmpty(goodsBean?.shenceParams?.game_name)) {
            goodsBean?.shenceParams?.game_name ?: ""
        } else {
            goodsBean?.name_en ?: ""
        }
    }

    /**
     * 从 CategoryBean 中获取 name_en，为空时返回空字符串。
     */
    fun getCategoryNameEn(categoryBean: CategoryBean?): String {
        return categoryBean?.name_en ?: ""
    }

    fun getCategoryTitleEn(categoryBean: CategoryBean?): String {
        return categoryBean?.title_class_en ?: ""
    }

    fun getCategoryTitle(categoryBean: CategoryBean?): String = categoryBean?.title_class ?: ""

    /**
     * 从 GamesBean 中获取 Shence Name 名称，如果 Shence Name 为 null，则返回空字符串。
     */
    fun getShenceGameName(gamesBean: GamesBean?): String {
        // Reads shence, not shenceParams, so a GamesBean and a GoodsBean for the same game can
        // give different names.
        return gamesBean?.shence?.game_name ?: ""
    }

    @JvmStatic
    fun logFirebaseEvent(context: Context?, eventName: String?, params: Map<String, Any?>?) {
        try {
            // Every value is stringified and lowercased, so a Boolean true becomes "true" and a
            // null value becomes the text "null"; keys are lowercased with Locale.ROOT so the
            // result does not depend on the device locale.
            val bundle = Bundle().apply {
                params?.forEach { (key, value) ->
                    putString(key.lowercase(Locale.ROOT), value.toString().lowercase(Locale.ROOT))
                }
            }
            // A null context throws here, and the exception is caught below, so the event is
            // silently not logged; a null name is logged as an empty string.
            FirebaseAnalytics.getInstance(context!!).logEvent((eventName ?: "").lowercase(Locale.ROOT), bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun logAppEventsFacebook(context: Context, eventId: String, params: Map<String, Any>) {
        try {
            val bundle = Bundle()
            // Values of any type not listed in this when, such as Float or a nested map, are
            // dropped without notice, and the rest are still sent.
            params.forEach { (key, value) ->
                when (value) {
                    is Boolean -> bundle.putBoolean(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is String -> bundle.putString(key, value)
                    is BooleanArray -> bundle.putBooleanArray(key, value)
                    is IntArray -> bundle.putIntArray(key, value)
                    is LongArray -> bundle.putLongArray(key, value)
                    is DoubleArray -> bundle.putDoubleArray(key, value)
                }
            }
            AppEventsLogger.newLogger(context).logEvent(eventId, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun logFirebaseSimpleEvent(context: Context?, eventId: String) {
        try {
            // Lowercases with the device's default locale, unlike logFirebaseEvent, which uses
            // Locale.ROOT; no parameters are attached.
            val eventName = eventId.lowercase(Locale.getDefault())
            val bundle = Bundle()
            FirebaseAnalytics.getInstance(context!!).logEvent(eventName, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setFirebaseUserId(context: Context, userId: String) {
        FirebaseAnalytics.getInstance(context).setUserId(userId)
    }

    fun trackSimpleEvent(eventId: String) {
        // With null params, Sensors gets an empty property object, and for Adjust ids the
        // partner-parameter cast fails and is caught, so Adjust still receives the bare event.
        trackEvent(eventId, null)
    }

    /**
     * 上报事件（带参数）
     */
    fun trackEvent(eventId: String, params: Map<String, Any?>?, needAdjust: Boolean = true) {
        try {
            // A null params map gives an empty JSONObject; this same object is later passed to
            // trackTimerEnd for GameEnd.
            val eventParams = JSONObject().apply {
                params?.forEach { (key, value) -> put(key, value) }
            }

            SensorsDataAPI.sharedInstance().track(eventId, eventParams)
            if ("PushExposure" == eventId) {
            }

            if (adjustEventNames.contains(eventId)) {
                val adjustEvent = AdjustEvent(eventId)
                try {
                    // The cast fails for null params; that failure is caught by the inner try, so
                    // Adjust.trackEvent below still runs without partner parameters.
                    adjustEvent.partnerParameters = params as MutableMap<String, String>
                } catch (e: Exception) {
                    // 处理异常情况，如果无法转换为 MutableMap，则忽略此步骤
                    e.printStackTrace()
                }
                Adjust.trackEvent(adjustEvent)
            }

            // 判断页面停留时间事件
            if (needAdjust) {
                if ("GameStart" == eventId) {
                    // Starts the Sensors timer that pauseGameDurationTimer and
                    // resumeGameDurationTimer act on and that GameEnd closes.
                    SensorsDataAPI.sharedInstance().trackTimerStart("GameDuration")
                    LogUtils.e("GAME_DURATION GameStart")
                } else if ("GameEnd" == eventId) {
                    // Ends the timer started by GameStart and emits GameDuration with the same
                    // properties as this GameEnd event.
                    SensorsDataAPI.sharedInstance().trackTimerEnd("GameDuration", eventParams)
                    try {
                        val game_id = params?.get("game_id")
                        val duration = params?.get("duration")
                        // The server upload happens only when game_id is a String and duration is
                        // a Long; for example, an Int duration of 120 is skipped without any
                        // message.
                        if (game_id is String && duration is Long) {
                            reportGameDuration(game_id, duration)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    LogUtils.e("GAME_DURATION GameEnd")
                }
            }
            // Firebase and ThirdPartyTracker receive every event regardless of id or needAdjust;
            // both use the app-wide context, not a caller's.
            logFirebaseEvent(APP.context, eventId, params)
            ThirdPartyTracker.onEvent(APP.context, eventId, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 通知第三方 App打开事件
     */
    fun trackAppOpenAttribution() {
        try {
            val store = AppStorage
            var install: String = store.getInstall()

            // The first call with no stored value saves "google", so later calls read that value
            // back instead of falling into this branch.
            if (TextUtils.isEmpty(install)) {
                install = "google"
                store.saveInstall(install)
            }

            val params = hashMapOf<String, Any>()
            params["store_source"] = install

            // The attribution can be null, for example before Adjust has attribution data; then
            // only store_source is sent.
            val attribution: AdjustAttribution? = Adjust.getAttribution()
            if (attribution != null) {
                params["tracker_token"] = attribution.trackerToken ?: ""
                params["tracker_name"] = attribution.trackerName ?: ""
                params["network"] = attribution.network ?: ""
                params["campaign"] = attribution.campaign ?: ""
                params["adgroup"] = attribution.adgroup ?: ""
                params["creative"] = attribution.creative ?: ""
                params["click_label"] = attribution.clickLabel ?: ""
                params["adid"] = attribution.adid ?: ""
                params["fb_install_referrer"] = attribution.fbInstallReferrer ?: ""
            }
            // This event goes to Firebase only, not through trackEvent, so Sensors, Adjust and
            // ThirdPartyTracker do not see it.
            logFirebaseEvent(APP.context, "app_open", params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun pauseGameDurationTimer() {
        // Pauses the same GameDuration timer that a GameStart with needAdjust true starts; time
        // spent paused is left out until resumeGameDurationTimer.
        SensorsDataAPI.sharedInstance().trackTimerPause("GameDuration")
        LogUtils.e("GAME_DURATION pausePage")
    }

    fun resumeGameDurationTimer() {
        SensorsDataAPI.sharedInstance().trackTimerResume("GameDuration")
        LogUtils.e("GAME_DURATION resumePage")
    }

    /**
     * 处理 广告事件埋点
     */
    fun trackAdEvent(eventName: String, adType: String, game_id: String?, game_name: String?) {
        // Null game id or name is sent as an empty string; the event name is passed through
        // unchanged, so ad events reach Adjust only if their name is in adjustEventNames.
        val params = hashMapOf<String, Any>()
        params["ad_type"] = adType
        params["game_id"] = game_id ?: ""
        params["game_name"] = game_name ?: ""
        LogUtils.d("eventName:" + eventName, "ad_type:" + adType, "game_id:" + game_id, "game_name:" + game_name)
        trackEvent(eventName, params)
    }

    fun trackGameClick(goodsBean: GoodsBean?, eventName: String, click_type: String = "") {
        try {
            val params = hashMapOf<String, Any>()
            // A null bean still produces the event, just with an empty parameter map.
            if (goodsBean != null) {
                params["game_id"] = goodsBean.code
                params["game_name"] = getGoodsGameName(goodsBean)

                val shenceParams = goodsBean.shenceParams
                params["tab_name"] = shenceParams?.tab_name ?: ""
                params["tab_number"] = shenceParams?.category_number ?: ""

                params["group_name"] = shenceParams?.group_name ?: ""
                params["group_number"] = shenceParams?.group_number ?: ""

                params["cate_id"] = shenceParams?.category_id ?: ""
                // cate_name repeats tab_name, and tab_number comes from category_number, the same
                // mapping used for exposures.
                params["cate_name"] = shenceParams?.tab_name ?: ""
                if (!TextUtils.isEmpty(shenceParams?.type)) {
                    params["type"] = shenceParams?.type ?: ""
                }
                if (FinclipChecker.isFinclipGame(goodsBean)) {
                    params["game_type"] = "finclip"
                } else {
                    params["game_type"] = "h5"
                }
                // app_id is always present here, even for h5 games, as an empty string when the
                // bean has none.
                params["app_id"] = goodsBean.appId ?: ""
                // The default empty click_type adds no key, so only callers that pass a type get
                // click_type.
                if (!TextUtils.isEmpty(click_type)) {
                    params["click_type"] = click_type
                }
                if (!TextUtils.isEmpty(shenceParams?.mark_name)) {
                    params["mark_name"] = shenceParams?.mark_name ?: ""
                }
            }
            trackEvent(eventName, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackRedeemClick(goodsBean: GoodsBean?, stayType: String) {
        try {
            val params = hashMapOf<String, Any>()
            if (goodsBean != null) {
                // The code is used as-is after the elvis operator; a null bean sends only
                // location.
                params["game_id"] = goodsBean.code ?: ""
                params["game_name"] = getGoodsGameName(goodsBean)
            }
            params["location"] = stayType
            trackEvent("redeem_click", params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackRedeemShow(list: List<GoodsBean>, isLowVersion: Boolean) {
        try {
            val params = hashMapOf<String, Any>()
            var game_ids = ""
            var game_names = ""
            // Joins codes and names with commas and no trailing comma; for example, codes A and B
            // give "A,B", and an empty list sends empty strings.
            for (i in 0 until list.size) {
                game_ids += list[i].code
                game_names += getGoodsGameName(list[i])
                if (i != list.size - 1) {
                    game_ids += ","
                    game_names += ","
                }
            }
            params["game_id"] = game_ids
            params["game_name"] = game_names
            // The flag selects between the two type labels; no other value is possible.
            params["type"] = if (isLowVersion) "lowversion" else "topversion"
            trackEvent("redeem_show", params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackInterfaceError(interfaceName: String, it: RequestException) {
        try {
            val params = hashMapOf<String, Any>()
            params["interfaceName"] = interfaceName
            // A missing error code is reported as -1, which is the same value the network failure
            // callbacks pass.
            params["code"] = it.errorCode ?: -1
            params["message"] = it.errorMessage ?: ""
            trackEvent("interface", params)
            LogUtils.i("接口埋点: 接口名称 $interfaceName", params, it.cause, it.message, it.errorMessage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackInterfaceSuccess(interfaceName: String) {
        val params = hashMapOf<String, Any>()
        params["interfaceName"] = interfaceName
        // Code 1 marks success, as opposed to -1 or server codes in the failure paths; there is no
        // try here, but trackEvent catches its own errors.
        params["code"] = 1
        params["message"] = ""
        trackEvent("interface", params)
        LogUtils.i("接口埋点: 接口名称" + interfaceName, params)
    }

    fun trackInterfaceResult(interfaceName: String, code: Int?, message: String?) {
        try {
            val params = hashMapOf<String, Any>()
            params["interfaceName"] = interfaceName
            // A null code becomes -1 and a null message becomes an empty string, so the interface
            // event always has all three keys.
            params["code"] = code ?: -1
            params["message"] = message ?: ""
            trackEvent("interface", params)
            LogUtils.i("接口埋点: 接口名称 $interfaceName", params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun reportAppLaunch(isFirst: Boolean) {
        // true sends the full open report; false goes through the pause-time checks in
        // reportAppResume, which may send nothing.
        if (isFirst) {
            LogUtils.e("上报APP打开，首次打开")
            reportAppOpen()
        } else {
            reportAppResume()
        }
    }


    /**
     * APP打开上报
     */
    private fun reportAppOpen() {
        try {
            // Clears the failure flag before trying, so a flag left from an earlier attempt is
            // reset whenever a new attempt starts; retryFailedReports reads this flag.
            APP.uploadAppOpenFailure = false
            val uid = AppStorage.getAppConfig().uid
            // Without a uid, the report is deferred: the flag is set and the method returns before
            // the open upload and the usage-duration upload.
            if (TextUtils.isEmpty(uid)) {
                APP.uploadAppOpenFailure = true
                return
            }
            ApiClient.uploadAppOpen().enqueue(object : Callback<ApiResponse<Void>> {
                // onResponse runs for any HTTP reply, so the failure flag is set only by
                // onFailure, that is, when no reply arrives.
                override fun onResponse(call: Call<ApiResponse<Void>>, response: Response<ApiResponse<Void>>) {
                    LogUtils.e("APP打开 启动上报成功", "onResponse:", response.body()?.data ?: "")
                    trackInterfaceSuccess("statSendData_Open")
                }

                override fun onFailure(call: Call<ApiResponse<Void>>, t: Throwable) {
                    APP.uploadAppOpenFailure = true
                    LogUtils.e("APP打开 启动上报失败", "onFailure:" + t.message)
                    val integer = -1
                    val message = t.message
                    trackInterfaceResult("statSendData_Open", integer, message ?: "")
                }
            })

            // Runs right after enqueuing, without waiting for the open report, and sends only
            // finished, unsent usage entries.
            uploadUsageDuration(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * APP再次打开上报，需要判断条件
     * 当前时间减去上报退到后台的时间大于等于15秒才上报
     */
    private fun reportAppResume() {
        try {
            val store = AppStorage
            // The stored value is compared against System.nanoTime, so it is a nanoTime stamp;
            // values of 100 or less, such as an unset 0, skip all resume reporting.
            val pauseDuration = store.getAppPauseDuration()
            if (pauseDuration > 100) {
                val current = System.nanoTime()
                // For example, a stamp taken 20 seconds ago gives 20000 ms, which passes the 15000
                // check; 10 seconds gives 10000 and nothing is sent.
                val millis = TimeUnit.NANOSECONDS.toMillis(current - pauseDuration)
                val resumeFrequency: Int = 15000
                if (millis >= resumeFrequency) {
                    LogUtils.e("上报APP打开，放置后台" + millis + " 超过" + resumeFrequency + " ，再次回到前台")
                    // 86,400,000 ms is 24 hours; a gap at least this long also sends a full open
                    // report, and the resume report below is still sent.
                    val limiterTime = 24 * 60 * 60 * 1000L
                    if (millis >= limiterTime) {
                        LogUtils.e("上报APP打开，隔日打开 ，再次回到前台，上报首次打开")
                        reportAppOpen()
                    }
                    // Resets this flag for the current attempt; it is set again on a missing uid
                    // or a network failure and read by retryFailedReports.
                    APP.uploadAppOpenNumberFailure = false
                    val uid = store.getAppConfig().uid
                    if (TextUtils.isEmpty(uid)) {
                        APP.uploadAppOpenNumberFailure = true
                        return
                    }
                    ApiClient.uploadAppResume().enqueue(object : Callback<ApiResponse<Void>> {
                        override fun onResponse(call: Call<ApiResponse<Void>>, response: Response<ApiResponse<Void>>) {
                            LogUtils.e("放置后台" + millis + " 超过" + resumeFrequency + " APP 再次回到前台 启动次数上报成功")
                            trackInterfaceSuccess("statSendData_Back")
                        }

                        override fun onFailure(call: Call<ApiResponse<Void>>, t: Throwable) {
                            LogUtils.e("放置后台" + millis + " 超过" + resumeFrequency + " APP 再次回到前台 启动次数上报失败", "onFailure:" + t.message)
                            APP.uploadAppOpenNumberFailure = true
                            trackInterfaceResult("statSendData_Back", -1, t.message)
                        }
                    })
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 上传游戏时长
     */
    private fun reportGameDuration(game_id: String, duration: Long) {
        ApiClient.uploadGameTimes(game_id, duration).enqueue(object : Callback<ApiResponse<Void>> {
            override fun onResponse(call: Call<ApiResponse<Void>>, response: Response<ApiResponse<Void>>) {
                // Success needs both a body and its success field; an HTTP reply without either is
                // reported as -1 with the server's info text.
                if (response.body() != null && response.body()!!.success) {
                    LogUtils.d("上报时长到JP服务器 上报成功 ", "onResponse:", response.body()?.data ?: "")
                    trackInterfaceSuccess("staticGameTimes")
                } else {
                    LogUtils.e("上报时长到JP服务器 上报失败 onFailure:" + (response.body()?.info ?: ""))
                    trackInterfaceResult("staticGameTimes", -1, response.body()?.info ?: "")
                }
            }

            override fun onFailure(call: Call<ApiResponse<Void>>, t: Throwable) {
                LogUtils.e("上报时长到JP服务器 上报失败", "onFailure:" + t.message)
                val integer = -1
                val message = t.message
                trackInterfaceResult("staticGameTimes", integer, message ?: "")
            }
        })
    }


    /**
     * app使用时长上报
     */
    fun uploadUsageDuration(firstOpen: Boolean) {
        try {
            val mInstance = AppStorage
            val useTimes: Iterable<AppUsedTime> = mInstance.getAppUsedTimeList()
            var allDuration = 0L
            val ids = ArrayList<Int>()
            // On first open, only finished entries count; on other calls, unfinished ones count
            // too. For example, with a finished 30 and an unfinished 20, the first gives 30 and
            // the second gives 50.
            if (firstOpen) {
                for (entry in useTimes) {
                    if (entry.duration > 0 && !entry.isUpload && entry.isFinish) {
                        allDuration += entry.duration
                        ids.add(entry.id)
                    }
                }
                LogUtils.e("APP打开，查询有未上报的数据，时长：$allDuration")
            } else {
                for (entry in useTimes) {
                    if (entry.duration > 0 && !entry.isUpload) {
                        allDuration += entry.duration
                        ids.add(entry.id)
                    }
                }
                LogUtils.e("APP手动关闭，上报app使用时长，时长：$allDuration")
            }
            // While an earlier upload is in flight, nothing is sent and the entries stay stored,
            // so a later call picks them up again.
            if (allDuration > 0 && !uploadingUsage) {
                uploadingUsage = true
                // The total is sent as a decimal string, and the ids travel with the callback so
                // exactly the summed entries are removed on success.
                ApiClient.uploadUsageDuration(allDuration.toString()).enqueue(UsageUploadCallback(ids))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Owns the ids of the entries summed for one upload; both branches clear uploadingUsage so the
     * next uploadUsageDuration call can send.
     */
    class UsageUploadCallback(private val ids: List<Int>) : Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
            uploadingUsage = false
            // Removal happens for any HTTP reply, whatever its body, so those entries are not
            // counted again.
            AppStorage.removeUsedTimeByIds(ids)
            LogUtils.e("APP关闭 上报时长成功：")
            trackInterfaceSuccess("statSendData_Close")
        }

        override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
            // The entries are kept on failure, so their durations are included in the next
            // upload's total.
            uploadingUsage = false
            LogUtils.e("APP关闭 上报时长失败：", "onFailure:" + t.message)
            trackInterfaceResult("statSendData_Close", -1, t.message ?: "")
        }
    }

    fun retryFailedReports() {
        try {
            // Each flag is checked on its own, so both reports can be retried in one pass; the
            // resume retry goes through the pause-time checks again.
            if (APP.uploadAppOpenFailure) {
                reportAppLaunch(true)
            }
            if (APP.uploadAppOpenNumberFailure) {
                reportAppLaunch(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 为 View 添加神策曝光埋点
     */
    fun addSimpleExposureView(view: View, eventId: String, params: Map<String, Any?>) {
        try {
            val eventParams = JSONObject()
            try {
                // A JSONException stops the loop at the failing key, so later keys are dropped but
                // the view is still registered with the keys added so far.
                params.forEach { (key, value) -> eventParams.put(key, value) }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val exposureConfig = SAExposureConfig(1.0f, 1.0, true)
            val exposureData: SAExposureData = SAExposureData(eventId, eventParams, exposureConfig)
            // Sensors sends the exposure event itself when the view is shown; this call only
            // attaches the data to the view.
            SensorsDataAPI.sharedInstance().addExposureView(view, exposureData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 为 View 添加带曝光标识和监听的神策曝光埋点
     */
    fun addExposureView3(
        view: View,
        eventId: String,
        params: Map<String, Any>,
        exposureIdentifier: String
    ) {
        try {
            val eventParams = JSONObject()
            try {
                params.forEach { (key, value) -> eventParams.put(key, value) }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val exposureConfig = SAExposureConfig(1.0f, 1.0, true)
            // Unlike addSimpleExposureView, this passes the caller's identifier and attaches
            // ExposureListener before registering.
            val exposureData: SAExposureData = SAExposureData(eventId, eventParams, exposureIdentifier, exposureConfig)
            //参数确认: 曝光的通知由这里监听处理
            exposureData.setExposureListener(ExposureListener())
            SensorsDataAPI.sharedInstance().addExposureView(view, exposureData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * shouldExposure always returns true, so no exposure is ever suppressed, and didExposure takes
     * no action after an exposure is reported.
     */
    class ExposureListener : SAExposureListener {
        override fun shouldExposure(view: View?, exposureData: SAExposureData): Boolean {
            return true
        }

        override fun didExposure(view: View?, exposureData: SAExposureData) {
        }
    }
}
