/*
 * Hosts an H5 mini game and wraps it with play-time tracking, game detail, recommendation and
 * share dialogs, and a JS payment bridge. onCreate records a nanoTime baseline and subscribes to
 * bus events for closing, showing the detail page and app state changes. shenceGameStart emits
 * GameStart and runs a PausableTimer whose ticks persist a pending end record through
 * checkDuration. Pause, stop, release and destroy paths emit GameEnd through shenceGameEnd, which
 * stops after its first exit report. JS handlers resolve a pay method through the stored config
 * and the server, then create an order: type "1" opens a checkout page, while type "2" launches
 * PayActivity, whose result comes back through onActivityResult to the stored payCallback.
 * initDialog must set game before most methods run, because game is lateinit.
 */
package com.games.yikegames.base

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.annotation.LayoutRes
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatDialog
import androidx.databinding.ViewDataBinding
import ad.api.ApiResult
import app.network.ApiClient
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.OrderBean
import com.games.yikegames.logic.model.OrderRequestBean
import com.games.yikegames.logic.model.PayMethodBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.logic.network.model.ApiResponse
import com.games.yikegames.ui.activity.PayActivity
import com.games.yikegames.ui.web.UrlWebActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.PausableTimer
import com.games.yikegames.widget.jsbridge.JsCallback
import com.games.yikegames.widget.webview.RobustWebView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import app.gamedetail.GameDetailDialog
import app.gamedetail.GameDetailDialog2
import app.gamedetail.RecommendDialog
import app.gamedetail.RecommendDialog2
import app.gamemenu.GameDetailMenuDialog
import app.config.WebNavigator
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.session.AppStorage
import app.util.JsonUtils
import app.util.TopOnAdManager
import app.util.WebViewHolder
import app.util.launchInActivity
import app.account.PlayViewModel
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses supply the ad container and startTimeStamp. startTimeStamp is subtracted from and
 * compared with System.nanoTime readings, so it must be a nanoTime value, or 0 when it was never
 * recorded.
 */
abstract class BaseMiniActivity<DB : ViewDataBinding>(@LayoutRes contentLayoutResId: Int = 0) :
    BaseActivity<DB>(contentLayoutResId) {
    /**
     * Read only by showGoodsDetailPage: when it is already true there, the detail dialog opens at
     * once instead of waiting for a collector.
     */
    var isSuccessLoad = false

    abstract val adViewContainer: FrameLayout
    /**
     * A value of 0 means "not recorded". The load duration is then measured from startNs up to the
     * moment of reporting.
     */
    abstract val startTimeStamp: Long

    private var mIsCutout = false

    /**
     * Scoped to this activity by viewModels(). rankState feeds the recommendation collector and
     * userState feeds the detail-page collector.
     */
    private val gameViewModel: PlayViewModel by viewModels()

    /**
     * Assigned by initDialog. Any earlier read, including the bus handler for
     * event_show_introduce_page, throws UninitializedPropertyAccessException.
     */
    lateinit var game: GamesBean

    var isShowIntroPage = false

    //玩六游戏推荐列表
    private var moreGoodsDialog: AppCompatDialog? = null

    //分享弹窗
    var shareDialog: GameDetailMenuDialog? = null

    //推荐游戏列表
    var hotGames: List<GoodsBean> = mutableListOf()

    /**
     * Stored by initDialog and used later when the share dialog is laid out.
     */
    private var isLand = false

    private var isShowDetail = false//是否展示详情页面

    /**
     * Set whenever the game goes to the background. It is cleared on resume only once hasStarted
     * is true, and that resume emits a fresh GameStart.
     */
    private var hasPause = false//是否已经暂停
    private var hasStarted = false//是否已经开始了计时
    /**
     * Becomes true only after an exit report, and from then on every shenceGameEnd call returns
     * immediately.
     */
    protected var isUploadShenceGameEnd = false//是否已经上报过游戏时长
    private var isShowMore = false//是否已经展示更多页面
    private var isLoadFinished = false//浏览器是否加载完成
    /**
     * While true, processMoreDialog skips the per-game first-open check in AppStorage.
     */
    private var isEveryTime = true//是否每次都弹出宅六页面
    /**
     * Read once from the stored config when the activity is constructed; only the value "1" turns
     * retention on, so later config changes do not affect this instance.
     */
    private var isShowWanliuDialog = AppStorage.getAppConfig().retain_switch == "1"//是否需要弹出宅六页面
    var MAX_PERCENT = 80
    var webView: RobustWebView? = null

    var mProcess = 0 //加载进度

    /**
     * Passed to PayActivity.startPayForResult and matched again in onActivityResult.
     */
    private val REQUEST_CODE_PAY = 20001//支付请求码
    /**
     * Created lazily by the first shenceGameStart; each tick hands its value to checkDuration.
     */
    private var timerUtil: PausableTimer? = null

    /**
     * onRelease drops every pending callback and message on this handler.
     */
    var innerHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the JS callback of the most recent in-app order until the PayActivity result arrives;
     * a newer order replaces it.
     */
    private var payCallback: JsCallback? = null
    /**
     * The nanoTime baseline for h5_load_duration in both checkDuration and shenceGameEnd.
     */
    private var startNs: Long = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onStop reports play time only while this flag is false, so it is cleared on creation,
        // and again after each background resume.
        TopOnAdManager.enabled = false

        initRecommend()

        // Closing the detail page releases the shared web view and sends the exit report, but does
        // not finish the activity.
        LiveEventBus.get<String>("event_close_detail_page").observe(this) {
            onRelease()
        }
        LiveEventBus.get<String>("event_show_introduce_page").observe(this) {
            // screen == 0 is treated as landscape, the same mapping used for the game_orientation
            // property.
            showBottomDialog(game.screen == 0)
        }
        LiveEventBus.get<Boolean>("event_app_state_change").observe(this) {
            // true pauses tracking and false resumes it; a null payload throws because of the !!.
            pauseOrResume(it!!)
        }

        startNs = System.nanoTime()
        // Lets the shared web view follow this activity's lifecycle.
        WebViewHolder.lazyWebView.addHostLifecycleObserver(this)
    }

    private fun hasNotchInOppo(context: Context): Boolean {
        return context.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
    }

    private fun initRecommend() {
        // The collection runs in a coroutine tied to this activity, and each rankState value is
        // handed to RecommendResponseCollector.
        launchInActivity {
            gameViewModel.rankState.collect(
                RecommendResponseCollector(
                    false,
                    "loading...",
                    false,
                    false,
                    this@BaseMiniActivity
                )
            )
        }
    }

    /**
     * isDisPlayCutout has an empty default body, so implementers only have to provide
     * displayCutout.
     */
    interface CallBackCutout {
        fun displayCutout()
        fun isDisPlayCutout(isCutout: Boolean) {}
    }

    @RequiresApi
    fun getNotchParams(callBack: CallBackCutout) {
        val decorView = window.decorView
        val runnable = NotchParamsRunnable(decorView, callBack)
        decorView.post(runnable)
    }

    /**
     * Called on every timer tick with the elapsed duration. It saves the same properties GameEnd
     * would carry as JSON under "game_end_shence_data", so a pending end record stays in storage;
     * onRelease overwrites it with an empty string.
     */
    private fun checkDuration(duration: Long) {
        try {
            val map = HashMap<String, Any?>()
            map["game_id"] = game.code
            map["game_name"] = EventTracker.getShenceGameName(game)
            map["category_id"] = game.shence?.category_id ?: ""
            map["group_id"] = game.shence?.group_id ?: ""
            map["group_rank_position"] = game.shence?.group_rank_position ?: ""
            map["category_rank_position"] = game.shence?.category_rank_position ?: ""
            map["is_from_search"] = TextUtils.isEmpty(game.shence?.search_query).not()
            map["search_query"] = game.shence?.search_query ?: ""
            map["game_orientation"] = if (game.screen == 0) "横屏" else "竖屏"
            map["current_page"] = game.shence?.current_page ?: ""
            map["previous_page"] = game.shence?.previous_page ?: ""
            map["activity_source"] = game.shence?.activity_source ?: ""
            // Example: startNs = 1_000_000_000 and startTimeStamp = 3_500_000_000 give an
            // h5_load_duration of 2500 ms.
            if(startTimeStamp!=0L){
                map["h5_load_duration"] = TimeUnit.NANOSECONDS.toMillis(startTimeStamp - startNs)
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeStamp)
            }else{
                map["h5_load_duration"] = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            }
            map["duration"] = duration
            map["multlang"] = game.shence?.multlang ?: ""
            map["adseq"] = game.shence?.adseq ?: ""
            map["channel"] = game.shence?.channel ?: ""
            map["tab_name"] = game.shence?.tab_name ?: ""
            map["category_number"] = game.shence?.category_number ?: 0
            map["group_number"] = game.shence?.group_number ?: 0
            map["type"] = "h5"
            val string = JsonUtils.mapToJson(map)
            // A null result from mapToJson throws here, and the catch below only prints it, so
            // nothing is saved for that tick.
            AppStorage.saveString("game_end_shence_data", string!!)
            LogUtils.d("${game.code} h5小游戏 保存时长结束 duration:${duration}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the detail dialog once and reuses it while it exists; the dismiss listener clears the
     * field so the next call builds a new one. isFromExit is captured when the dialog is created,
     * so a later call with a different value does not change what happens on dismiss. The exposure
     * event is sent on every call, even if the dialog was already showing.
     */
    fun showBottomDialog(isLand: Boolean, isFromExit: Boolean = false) {
        if (bottomSheetDialog == null) {
            bottomSheetDialog = GameDetailDialog(this, game).apply {
                setOnDismissListener {
                    bottomSheetDialog = null
                    if (isFromExit)
                        processMoreDialog()
                }
            }
            // The window layout is applied after show(), and it is applied again each time a
            // hidden dialog is shown.
            bottomSheetDialog?.show()
            formatDialogStyle(bottomSheetDialog, isLand, mIsCutout)
        } else if (bottomSheetDialog?.isShowing == false) {
            bottomSheetDialog?.show()
            formatDialogStyle(bottomSheetDialog, isLand, mIsCutout)
        }
        val map = HashMap<String, Any?>()
        map["game_id"] = game.code
        map["game_name"] = EventTracker.getShenceGameName(game)
        map["category_id"] = game.shence?.category_id ?: ""
        map["group_id"] = game.shence?.group_id ?: ""
        map["group_rank_position"] = game.shence?.group_rank_position ?: ""
        map["category_rank_position"] = game.shence?.category_rank_position ?: ""
        map["search_query"] = game.shence?.search_query ?: ""
        map["game_orientation"] = if (game.screen == 0) "横屏" else "竖屏"
        map["current_page"] = game.shence?.current_page ?: ""
        map["previous_page"] = game.shence?.previous_page ?: ""
        map["channel"] = game.shence?.channel ?: ""
        map["tab_name"] = game.shence?.tab_name ?: ""
        // These two fall back to an empty string here, while the GameStart and GameEnd events fall
        // back to 0.
        map["category_number"] = game.shence?.category_number ?: ""
        map["group_number"] = game.shence?.group_number ?: ""
        map["game_type"] = "h5"
        map["type"] = game.shence?.type ?: ""
        map["cate_name"] = game.shence?.tab_name ?: ""
        map["cate_id"] = game.shence?.category_id ?: ""
        // mark_name is sent only when it is non-empty.
        if (TextUtils.isEmpty(game.shence?.mark_name).not()) {
            map["mark_name"] = game.shence?.mark_name ?: ""
        }
        EventTracker.trackEvent("GamedetailPopupExposure", map)
        LogUtils.e("Game 详情页曝光..", map.toString())
    }

    /**
     * The window width starts at the screen width, or at the shorter side in landscape, and
     * setLayout then decides the final width. Example, 2400x1080 in landscape: the share dialog
     * gets 1080 and the detail dialog gets 2400; in portrait both fill the parent.
     */
    private fun formatDialogStyle(
        sheetDialog: AppCompatDialog?,
        isLand: Boolean,
        isCutout: Boolean,
        isFromShare: Boolean = false
    ) {
        LogUtils.d("formatDialogStyle:", ScreenUtils.getAppScreenWidth(),ScreenUtils.getAppScreenHeight())
        val attributes = sheetDialog?.window?.attributes
        attributes?.width = ScreenUtils.getAppScreenWidth()
        if(isLand){
            attributes?.width = min(ScreenUtils.getAppScreenHeight(),ScreenUtils.getAppScreenWidth())
        }
        attributes?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // The attributes object is assigned back so the window applies the new width and gravity.
        sheetDialog?.window?.attributes = attributes
        val top = getStatusBarHeight(this)
        var realTop = ScreenUtils.getAppScreenHeight()
        if (isLand) {
            realTop = min(ScreenUtils.getAppScreenHeight(),ScreenUtils.getAppScreenWidth())
        }

        if (isLand)
        {
            if(isFromShare){
                sheetDialog?.window?.setLayout(
                    min(ScreenUtils.getAppScreenHeight(),ScreenUtils.getAppScreenWidth()),
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }else{
                sheetDialog?.window?.setLayout(
                    max(ScreenUtils.getAppScreenHeight(),ScreenUtils.getAppScreenWidth()),
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }
        else {
            sheetDialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    private fun formatRecomDialogStyle(
        sheetDialog: AppCompatDialog?,
        isLand: Boolean,
        isCutout: Boolean
    ) {
        val attributes = sheetDialog?.window?.attributes
        attributes?.width = ScreenUtils.getAppScreenWidth()
        attributes?.height = ScreenUtils.getAppScreenHeight()
        attributes?.gravity = Gravity.CENTER
        sheetDialog?.window?.attributes = attributes
        sheetDialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Holds the detail dialog; it is null before the first show and after each dismiss.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Returns true when the recommendation dialog was shown instead of closing, and false after
     * finishing. It shows the dialog only if retention is on, the caller reports the load as
     * finished, the game has started, it was not already shown for this attempt, and
     * isShowMoreDialog() is false (no visible dialog and a non-empty hotGames). Otherwise, for
     * example when close is called again while the dialog is visible, it releases and finishes.
     */
    fun close(isFromMenu: Boolean = false, isLoadFinished: Boolean = false): Boolean {
        if (isFromMenu) {
            val map = HashMap<String, Any>()
            map["game_id"] = game.code ?: ""
            map["game_name"] = EventTracker.getShenceGameName(game)
            // "gameing" once shenceGameStart has run; otherwise "loading".
            map["type"] = if (hasStarted) "gameing" else "loading"
            EventTracker.trackEvent("menu_close_click", map)
        }
        if (isShowWanliuDialog && isLoadFinished) {
            if (!isShowMoreDialog() && !isShowMore && hasStarted) {
                showMoreDialog()
                isShowMore = true
                return true
            }
            isShowMore = false
            onRelease()
            finish()
        } else {
            onRelease()
            finish()
        }
        return false
    }

    /**
     * Must run before anything that reads game. With retention on, it also sends the game code to
     * the view model before loading the detail data.
     */
    fun initDialog(isLand: Boolean, game: GamesBean) {
        this.isLand = isLand
        this.game = game

        if (isShowWanliuDialog) {
            gameViewModel.submitCode(game.code)
        }
        showGoodsDetailPage(isLand, game)
    }

    /**
     * Each call launches another userState collector. A logged-in user gets fetchByCode and
     * everyone else gets fetchStatus; both take the same game code.
     */
    fun showGoodsDetailPage(isLand: Boolean, game: GamesBean) {
        launchInActivity {
            gameViewModel.userState.collect(
                GoodsDetailResponseCollector(
                    false,
                    "loading...",
                    true,
                    false,
                    this@BaseMiniActivity,
                    isLand
                )
            )
        }

        if (AppStorage.isLoggedIn()) gameViewModel.fetchByCode(game.code)
        else gameViewModel.fetchStatus(game.code)

        if (isSuccessLoad)
            showBottomDialog(isLand)
    }

    /**
     * Server code 1 with a checkout_url opens that page and answers the JS side with success, with
     * the order JSON under "msg". Code 1 without a URL fails with the server info. Code 1001 also
     * shows the message as a toast and adds "code": 1001. Any other code fails with the server
     * info, and a network error returns ApiResult.failure().
     */
    private fun createMtpOrder(orderRequestBean: OrderRequestBean, callback: JsCallback) {
        ApiClient.createOrder(orderRequestBean).enqueue(object : Callback<ApiResponse<OrderBean>> {
            override fun onFailure(call: Call<ApiResponse<OrderBean>>, t: Throwable) {
                LogUtils.e("createMtpOrder", "onFailure:" + t.message)
                logWithTime("createMtpOrder：", " 失败 ${t.message ?: ""}")
                val failure = ApiResult.failure()
                callback.onCallBack(failure.toString())
            }

            override fun onResponse(
                call: Call<ApiResponse<OrderBean>>,
                response: Response<ApiResponse<OrderBean>>
            ) {
                try {
                    val data = response.body()?.data
                    val code = response.body()?.code
                    val msg = response.body()?.info
                    LogUtils.d("createMtpOrder onResponse", data)
                    if (code == 1) {
                        if (data == null || TextUtils.isEmpty(data.checkout_url)) {
                            logWithTime("createMtpOrder：", " 失败 code:$code msg:$msg")
                            val failure = ApiResult.failureWithError(response.body()?.info ?: "")
                            callback.onCallBack(failure.toString())
                        } else {
                            // Success here means the order was created and its checkout page
                            // opened, not that payment finished.
                            jumpH5(callback, data.checkout_url ?: "")
                            val success = ApiResult.success()
                            success.put("msg", JsonUtils.toJson(data))
                            callback.onCallBack(success.toString())
                        }
                    } else if (code == 1001) {
                        logWithTime("createMtpOrder：", " 失败 code:$code msg:$msg")
                        msg?.let { ToastUtils.showLong(it) }
                        val failure = ApiResult.failureWithError(msg ?: "")
                        failure.put("code", 1001)
                        callback.onCallBack(failure.toString())
                    } else {
                        logWithTime("createMtpOrder：", " 失败 code:$code msg:$msg")
                        val failure = ApiResult.failureWithError(response.body()?.info ?: "")
                        callback.onCallBack(failure.toString())
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })
    }

    /**
     * Opens the URL in UrlWebActivity, passing WebBean("Pay", url, false) under
     * WebNavigator.extraKey; a failed start is only printed.
     */
    private fun jumpH5(callback: JsCallback, url: String) {
        try {
            val webBean = WebBean("Pay", url, false)
            val intent = Intent(this, UrlWebActivity::class.java)
            intent.putExtra(WebNavigator.extraKey, webBean)
            startActivity(intent)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * On code 1 with both mch_order_no and goods_id present, it copies them into the request,
     * parks the JS callback in payCallback and starts PayActivity; the JS side is answered later
     * in onActivityResult. Other outcomes answer at once: "network error" on transport failure,
     * server info for bad codes, and code 1001 for 1001.
     */
    private fun createGoogleOrder(orderRequestBean: OrderRequestBean, callback: JsCallback) {
        try {
            logWithTime("请求创建谷歌订单开始", " ")
            ApiClient.createOrder(orderRequestBean)
                .enqueue(object : Callback<ApiResponse<OrderBean>> {
                    override fun onFailure(call: Call<ApiResponse<OrderBean>>, t: Throwable) {
                        LogUtils.e("createOrder", "onFailure:" + t.message)
                        logWithTime("请求创建谷歌订单结束：", " 创建失败:${t.message}")
                        val failure = ApiResult.failureWithError("network error")
                        callback.onCallBack(failure.toString())
                    }

                    override fun onResponse(
                        call: Call<ApiResponse<OrderBean>>,
                        response: Response<ApiResponse<OrderBean>>
                    ) {
                        try {
                            val data = response.body()?.data
                            val code = response.body()?.code
                            val msg = response.body()?.info
                            LogUtils.d("createOrder onResponse", data)
                            if (code == 1) {
                                if (data == null || TextUtils.isEmpty(data.mch_order_no) || TextUtils.isEmpty(
                                        data.goods_id
                                    )
                                ) {
                                    logWithTime("请求创建谷歌订单结束：", " 失败 code:$code msg:$msg")
                                    val failure = ApiResult.failureWithError(msg ?: "")
                                    callback.onCallBack(failure.toString())
                                } else {
                                    logWithTime(
                                        "请求创建谷歌订单结束：",
                                        " 成功：${data.goods_id},${data.mch_order_no}"
                                    )
                                    // These values are non-null here because the check above
                                    // rejects null or empty ones.
                                    orderRequestBean.gsOrderId = data.mch_order_no!!
                                    orderRequestBean.goods_id = data.goods_id!!
                                    // Overwrites any earlier pending callback, so only the latest
                                    // order's JS caller hears the PayActivity result.
                                    payCallback = callback
                                    PayActivity.startPayForResult(
                                        this@BaseMiniActivity,
                                        orderRequestBean,
                                        REQUEST_CODE_PAY
                                    )
                                }
                            } else if (code == 1001) {
                                logWithTime("请求创建谷歌订单结束：", " 失败 code:$code msg:$msg")
                                msg?.let { ToastUtils.showLong(it) }
                                val failure = ApiResult.failureWithError(msg ?: "")
                                failure.put("code", 1001)
                                callback.onCallBack(failure.toString())
                            } else {
                                logWithTime("请求创建谷歌订单结束：", " 失败 code:$code msg:$msg")
                                val failure = ApiResult.failureWithError(msg ?: "")
                                callback.onCallBack(failure.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            logWithTime("请求创建谷歌订单结束：", " 未知错误")
                            val failure = ApiResult.failureWithError("unKnow error")
                            callback.onCallBack(failure.toString())
                        }

                    }

                })
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onCallBack(ApiResult.failureWithError("unKnow error").toString())
        }


    }

    /**
     * A pay method can be requested only with a stored config uid. If the uid is empty, the config
     * is fetched and saved first; the request goes ahead only if the new config has a non-empty
     * uid, otherwise the listener gets "uid is not exist".
     */
    private fun getPayMethod(listener: PayMethodListener) {
        val appConfig = AppStorage.getAppConfig()
        if (TextUtils.isEmpty(appConfig.uid)) {
            ApiClient.getConfig().enqueue(object : Callback<ApiResponse<ConfigBean>> {
                override fun onFailure(call: Call<ApiResponse<ConfigBean>>, t: Throwable) {
                    LogUtils.e("AppRepository", "onFailure:" + t.message)
                    listener.error("request config failure")
                }

                override fun onResponse(
                    call: Call<ApiResponse<ConfigBean>>,
                    response: Response<ApiResponse<ConfigBean>>
                ) {
                    try {
                        val data = response.body()?.data
                        LogUtils.d("AppRepository onResponse", data)
                        // The fetched config is saved whenever data is non-null, even when its uid
                        // is empty.
                        data?.let { AppStorage.saveAppConfig(it) }
                        if (data != null && !TextUtils.isEmpty(data.uid)) {
                            requestPayMethod(listener)
                        } else {
                            listener.error("uid is not exist")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        listener.error("uid is not exist")
                    }
                }

            })
        } else {
            requestPayMethod(listener)
        }
    }

    /**
     * Only code 1 with a non-empty type reaches success(type); every other response calls error
     * with the server info, or with an empty string when there is none. If success throws, the
     * catch also calls error with "unKnow error".
     */
    private fun requestPayMethod(listener: PayMethodListener) {
        logWithTime("请求获取支付方式开始", " ")
        ApiClient.getPayMethod().enqueue(object : Callback<ApiResponse<PayMethodBean>> {
            override fun onFailure(call: Call<ApiResponse<PayMethodBean>>, t: Throwable) {
                LogUtils.e("getPaymentMethod", "onFailure:" + t.message)
                listener.error("request getPaymentMethod failure")
                logWithTime("请求获取支付方式结束：", " 未知错误")
            }

            override fun onResponse(
                call: Call<ApiResponse<PayMethodBean>>,
                response: Response<ApiResponse<PayMethodBean>>
            ) {
                try {
                    val data = response.body()?.data
                    val integer = response.body()?.code
                    LogUtils.d("getPaymentMethod onResponse", data)
                    if (integer == 1) {
                        if (data == null || TextUtils.isEmpty(data.type)) {
                            logWithTime("请求获取支付方式结束：", " 失败：没有获取到返回类型")
                            listener.error(response.body()?.info ?: "")
                        } else {
                            logWithTime("请求获取支付方式结束：", " 成功：支付方式：${data.type}")
                            listener.success(data.type ?: "")
                        }
                    } else {
                        logWithTime("请求获取支付方式结束：", " 失败：没有获取到返回类型")
                        listener.error(response.body()?.info ?: "")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener.error("unKnow error")
                }
            }

        })
    }

    //查询订单
    private fun queryOrder(orderNo: String, callback: JsCallback) {
        logWithTime("请求查询订单开始：", " ")
        // The server response and the JS reply are both handled inside OrderQueryCallback, which
        // receives the callback and this activity.
        ApiClient.queryOrder(orderNo).enqueue(OrderQueryCallback(callback, this))
    }


    /**
     * JSONObject.getString, getInt and getDouble throw on a missing key, so the ?: fallbacks apply
     * only when param is null (then num = 1, price = 1.0f, type = 1). A missing key lands in the
     * catch and returns "unKnow error". A null or unknown payMethod fails with "no support pay
     * method", because String?.equals returns false for null.
     */
    internal fun createOrderByType(
        param: JSONObject?,
        payMethod: String?,
        callback: JsCallback
    ) {
        try {
            val goodsId = param?.getString("goods_id")
            val goodsName = param?.getString("goods_name") ?: ""
            val goodsDesc = param?.getString("goods_desc") ?: ""
            val goodsSubCategory = param?.getString("goods_sub_category") ?: ""
            val goodsCategory = param?.getString("goods_category") ?: ""
            val gameId = game.code
            val num = param?.getInt("num") ?: 1
            val price = param?.getDouble("goods_price") ?: 1
            val type = param?.getInt("goods_type") ?: 1
            val cover = param?.getString("goods_pic") ?: ""
            // Pay method "1" validates goods_id, goods_name, goods_desc and goods_sub_category
            // before ordering; pay method "2" sends the fields without that check, with an empty
            // goods_id fallback.
            if (payMethod.equals("1")) {
                //合法检测
                if (goodsId == null || TextUtils.isEmpty(goodsName) || TextUtils.isEmpty("1000000000000000000h5pay") || TextUtils.isEmpty(
                        goodsDesc
                    ) || TextUtils.isEmpty(goodsSubCategory)
                ) {
                    callback.onCallBack(ApiResult.failureWithError("params is null").toString())
                    return
                }
                val requestBean = OrderRequestBean(
                    1,
                    "",
                    num,
                    goodsId,
                    goodsName,
                    goodsCategory,
                    goodsSubCategory,
                    price.toFloat(),
                    type,
                    gameId,
                    goodsDesc,
                    cover,
                    "en"
                )
                createMtpOrder(requestBean, callback)
            } else if (payMethod.equals("2")) {
                val requestBean = OrderRequestBean(
                    2,
                    "",
                    num,
                    goodsId ?: "",
                    goodsName,
                    goodsCategory,
                    goodsSubCategory,
                    price.toFloat(),
                    type,
                    gameId,
                    goodsDesc,
                    cover,
                    "en"
                )
                createGoogleOrder(requestBean, callback)
            } else {
                logWithTime("判断支持方式", " no support pay method")
                callback.onCallBack(ApiResult.failureWithError("no support pay method").toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onCallBack(ApiResult.failureWithError("unKnow error").toString())
        }
    }

    /**
     * Reads the platform dimen "status_bar_height" and returns 0 when the resource id is not
     * found.
     */
    private fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }


    /**
     * Pausing records hasPause, pauses the timer, reports a "backstage" GameEnd and then stops the
     * timer. Order matters: shenceGameEnd reads elapsedTime after the pause and before the stop.
     * Resuming restarts both timers, and, only after an earlier pause once the game had started,
     * emits a "backstage" GameStart and clears TopOnAdManager.enabled so the next onStop reports
     * again.
     */
    private fun pauseOrResume(isPause: Boolean) {
        if (isPause) {
            LogUtils.d("离开游戏页面，上报游戏时长")
            hasPause = true
            timerUtil?.pause()
            shenceGameEnd(false)
            timerUtil?.stop()
        } else {
            LogUtils.d("进入游戏页面 是否已经加载好：$hasStarted hasPause:$hasPause ")
            EventTracker.resumeGameDurationTimer()
            timerUtil?.resume()
            if (hasPause && hasStarted) {
                hasPause = false
                shenceGameStart(game, false)
                TopOnAdManager.enabled = false
            }
        }
    }

    fun dismissMoreDialog() {
        moreGoodsDialog?.dismiss()
    }

    fun dismissShareDialog() {
        shareDialog?.dismiss()
    }

    /**
     * Records menu_click, then falls back to the cached recommendations in AppStorage when
     * hotGames is empty. If both are empty it returns before any dialog or exposure event. The
     * dialog is built once; its dismiss listener clears both the field and isShowMore, so a later
     * close can show it again.
     */
    fun showMoreDialog() {
        try {
            val map = HashMap<String, Any>()
            map["game_id"] = game.code ?: ""
            map["game_name"] = EventTracker.getShenceGameName(game)
            EventTracker.trackEvent("menu_click", map)
            EventTracker.logFirebaseSimpleEvent(APP.context, "game_menu")
            if (hotGames.isEmpty()) {
                val gamePlayRecom = AppStorage.getGamePlayRecom()
                if (gamePlayRecom.isEmpty()) {
                    return
                }
                hotGames = gamePlayRecom
            }
            if (moreGoodsDialog == null) {
                if (game.screen == 1) {
                    // Build.VERSION_CODES.O is API 26. Portrait games (screen 1) get
                    // RecommendDialog on 26+, the others get RecommendDialog2, and older versions
                    // fall back to GameDetailDialog2.
                    moreGoodsDialog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        RecommendDialog(this, game, hotGames)
                    } else {
                        GameDetailDialog2(this, game, hotGames)
                    }
                } else {
                    moreGoodsDialog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        RecommendDialog2(this, game, hotGames)
                    } else {
                        GameDetailDialog2(this, game, hotGames, false, true)
                    }
                }
                moreGoodsDialog?.setOnDismissListener {
                    moreGoodsDialog = null
                    isShowMore = false
                }
                moreGoodsDialog?.show()
            } else if (moreGoodsDialog?.isShowing == false) {
                moreGoodsDialog?.show()
            }

            // The card and target game fields are sent empty; the current game is reported as the
            // previous game.
            val map1 = HashMap<String, Any?>()
            map1["card_id"] = ""
            map1["game_id"] = ""
            map1["game_name"] = ""
            map1["game_position"] = ""
            map1["prev_game_id"] = game.code
            map1["prev_game_name"] = EventTracker.getShenceGameName(game)
            map1["current_page"] = game.shence?.current_page ?: ""
            map1["previous_page"] = game.shence?.previous_page ?: ""
            map1["channel"] = game.shence?.channel ?: ""
            map1["tab_name"] = game.shence?.tab_name ?: ""
            map1["category_number"] = game.shence?.category_number ?: 0
            map1["group_number"] = game.shence?.group_number ?: 0
            EventTracker.trackEvent("RecommendationGameExposure", map1)
            LogUtils.e("Game 推荐页曝光..", map1.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Runs when a detail dialog opened from exit is dismissed. isFirst is always true while
     * isEveryTime is set; otherwise AppStorage decides per game code. The activity finishes when
     * retention is off, recommendations are showing or missing, or this is not the first open.
     * Otherwise the recommendation dialog is shown.
     */
    private fun processMoreDialog() {
        val isFirst = if (!isEveryTime) {
            AppStorage.isFirstOpenDetail(game.code)
        } else true
        if (!isShowWanliuDialog || isShowMoreDialog() || !isFirst) {
            onRelease()
            finish()
        } else {
            showMoreDialog()
        }
    }


    /**
     * isFromShare makes a landscape share dialog take the shorter screen side as its width.
     */
    fun showShareDialog() {
        val map = HashMap<String, Any>()
        map["game_id"] = game.code ?: ""
        map["game_name"] = EventTracker.getShenceGameName(game)
        EventTracker.trackEvent("menu_click", map)
        if (shareDialog == null) {
            shareDialog = GameDetailMenuDialog(this, game)
            shareDialog?.show()
            formatDialogStyle(shareDialog, isLand, mIsCutout, true)
        } else if (shareDialog?.isShowing == false) {
            shareDialog?.show()
            formatDialogStyle(shareDialog, isLand, mIsCutout, true)
        }
    }

    /**
     * Registers the common handlers first, then the payment handlers, on the same web view.
     */
    fun initH5Ad(
        robustWebView: RobustWebView,
        topBannerView: FrameLayout,
        bottomBannerView: FrameLayout
    ) {
        registerCommonPlugin(robustWebView, topBannerView, bottomBannerView)
        registerPayPlugin(robustWebView)
    }

    /**
     * Adds three JS handlers: queryOrder, which expects JSON with order_no; createOrder, which
     * resolves the pay method and then hands the raw data to PayRequestListener; and
     * getPaymentMethod, which only reports the resolved type through PayTypeListener.
     */
    fun registerPayPlugin(robustWebView: RobustWebView) {
        LogUtils.d("registerPay")
        robustWebView.registerHandler("queryOrder") { data, function ->
            try {
                val orderNo = JSONObject(data).getString("order_no") ?: ""
                if (!TextUtils.isEmpty(orderNo))
                    // An empty order_no is answered with "no order_no" without calling the server.
                    queryOrder(orderNo, function!!)
                else function.onCallBack(ApiResult.failureWithError("no order_no").toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        robustWebView.registerHandler("createOrder") { data, function ->
            try {
                getPayMethod(PayRequestListener(function, this, data))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        robustWebView.registerHandler("getPaymentMethod") { data, function ->
            try {
                getPayMethod(PayTypeListener(function))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 开始记录游戏时长
     */
    fun shenceGameStart(game: GamesBean, isFirstStart: Boolean = true) {
        // Set first so that close() and pauseOrResume treat the game as started from here on.
        hasStarted = true
        val map = HashMap<String, Any?>()
        map["game_id"] = game.code
        map["game_name"] = EventTracker.getShenceGameName(game)
        map["category_id"] = game.shence?.category_id ?: ""
        map["group_id"] = game.shence?.group_id ?: ""
        map["group_rank_position"] = game.shence?.group_rank_position ?: ""
        map["category_rank_position"] = game.shence?.category_rank_position ?: ""
        map["start_type"] = game.shence?.start_type ?: ""
        map["is_from_search"] = TextUtils.isEmpty(game.shence?.search_query).not()
        map["search_query"] = game.shence?.search_query ?: ""
        map["game_orientation"] = if (game.screen == 0) "横屏" else "竖屏"
        map["current_page"] = game.shence?.current_page ?: ""
        map["previous_page"] = game.shence?.previous_page ?: ""
        map["activity_source"] = game.shence?.activity_source ?: ""
        map["multlang"] = game.shence?.multlang ?: ""
        map["adseq"] = game.shence?.adseq ?: ""
        map["channel"] = game.shence?.channel ?: ""
        map["tab_name"] = game.shence?.tab_name ?: ""
        map["category_number"] = game.shence?.category_number ?: 0
        map["group_number"] = game.shence?.group_number ?: 0
        map["game_type"] = "h5"
        // The first start is reported as "foreground"; starts after a resume from the background
        // pass false and are reported as "backstage".
        if(isFirstStart){
            map["operation_type"] = "foreground"
        }else{
            map["operation_type"] = "backstage"
        }
        EventTracker.trackEvent("GameStart", map)
        LogUtils.e("${game.code} h5小游戏加载完成.. 是否是首次打开${isFirstStart}", map.toString())

        // The first call creates the timer with 1000 and routes each tick to checkDuration; later
        // calls resume the existing timer before start().
        if (timerUtil == null) {
            timerUtil = PausableTimer(1000) {
                checkDuration(it)
            }
        } else {
            timerUtil?.resume()
        }
        timerUtil?.start()
        isLoadFinished = true
    }


    /**
     * An exit report (isExit true) sets the flag, so it is sent once: onRelease and onDestroy both
     * ask for one, and only the first produces an event. Background reports are "backstage" and
     * can repeat until that exit. The duration is timerUtil.elapsedTime, or 0 when no timer
     * exists.
     */
    private fun shenceGameEnd(isExit: Boolean) {
        try {
            if (isUploadShenceGameEnd) {
                LogUtils.e("已上报结束，不在后续上报")
                return
            }
            if (isExit) {
                isUploadShenceGameEnd = true
            }
            val map = HashMap<String, Any?>()
            map["game_id"] = game.code
            map["game_name"] = EventTracker.getShenceGameName(game)
            map["category_id"] = game.shence?.category_id ?: ""
            map["group_id"] = game.shence?.group_id ?: ""
            map["group_rank_position"] = game.shence?.group_rank_position ?: ""
            map["category_rank_position"] = game.shence?.category_rank_position ?: ""
            map["is_from_search"] = TextUtils.isEmpty(game.shence?.search_query).not()
            map["search_query"] = game.shence?.search_query ?: ""
            map["game_orientation"] = if (game.screen == 0) "横屏" else "竖屏"
            map["current_page"] = game.shence?.current_page ?: ""
            map["previous_page"] = game.shence?.previous_page ?: ""
            map["activity_source"] = game.shence?.activity_source ?: ""
            // Same load-duration rule as checkDuration; example: startTimeStamp 0 and 4 s since
            // startNs give 4000 ms.
            if(startTimeStamp!=0L){
                map["h5_load_duration"] = TimeUnit.NANOSECONDS.toMillis(startTimeStamp - startNs)
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeStamp)
            }else{
                map["h5_load_duration"] = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            }
            map["duration"] = timerUtil?.elapsedTime ?: 0L
            map["multlang"] = game.shence?.multlang ?: ""
            map["adseq"] = game.shence?.adseq ?: ""
            map["channel"] = game.shence?.channel ?: ""
            map["tab_name"] = game.shence?.tab_name ?: ""
            map["category_number"] = game.shence?.category_number ?: 0
            map["group_number"] = game.shence?.group_number ?: 0
            map["game_type"] = "h5"
            if(isExit){
                map["operation_type"] = "exit"
            }else{
                map["operation_type"] = "backstage"
            }
            EventTracker.trackEvent("GameEnd", map)
            LogUtils.e("${game.code} h5小游戏结束.. 是否关闭：$isExit", map.toString(),
                "时长：" + "${timerUtil?.elapsedTime ?: 0L}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Also returns true when hotGames is empty, so callers treat "nothing to recommend" the same
     * as "already showing".
     */
    fun isShowMoreDialog(): Boolean {
        return moreGoodsDialog?.isShowing == true || hotGames.isEmpty()
    }


    fun isShowShareDialog(): Boolean {
        return false
    }

    /**
     * Only pauses the two timers. The GameEnd report is left to onStop.
     */
    override fun onPause() {
        super.onPause()
        EventTracker.pauseGameDurationTimer()
        LogUtils.d("H5游戏页面暂停，计时器暂停")
        timerUtil?.pause()
    }

    /**
     * The exit report here does nothing if onRelease already sent it.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomSheetDialog?.dismiss()
        shenceGameEnd(true)
        timerUtil?.reset()
    }

    /**
     * Sends the exit report, stops and resets the timer, and clears the saved pending record. It
     * then blanks the shared web view and detaches it by removing every child of its current
     * parent, and finally drops queued handler work.
     */
    fun onRelease() {
        shenceGameEnd(true)
        timerUtil?.stop()
        timerUtil?.reset()
        AppStorage.saveString("game_end_shence_data", "")
        WebViewHolder.lazyWebView.loadUrl("about:blank")
        if (WebViewHolder.lazyWebView.webView.parent is ViewGroup) {
            val parent = WebViewHolder.lazyWebView.webView.parent as ViewGroup
            parent.removeAllViews()
        }
        innerHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Handles only PayActivity's success and fail codes for REQUEST_CODE_PAY. The finally block
     * answers payCallback even if parsing throws. Success requires both the success code and an
     * OrderRequestBean under "orderInfo"; otherwise a failure goes back with whatever fields were
     * already put into resultMsg.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (PayActivity.failCode == resultCode || PayActivity.successCode == resultCode) {
            if (requestCode == REQUEST_CODE_PAY) {
                val resultMsg = JSONObject()
                var success = false
                try {
                    val serializableExtra = data?.getSerializableExtra("orderInfo")
                    if (serializableExtra != null && serializableExtra is OrderRequestBean) {
                        val orderInfo = serializableExtra
                        LogUtils.d("收到回调：", requestCode, resultCode, orderInfo)
                        resultMsg.put("goods_id", orderInfo.goods_id)
                        resultMsg.put("order_id", orderInfo.gsOrderId)
                        resultMsg.put("buy_num", orderInfo.buy_num)
                        // Order type 1 maps to "monetapay", 2 maps to "google", and anything else
                        // falls back to "monetapay".
                        val payType = when (orderInfo.type) {
                            1 -> "monetapay"
                            2 -> "google"
                            else -> "monetapay"
                        }
                        if (resultCode == PayActivity.successCode) {
                            resultMsg.put("mch_order_no", orderInfo.mch_order_no)
                            success = true
                            shencePaySuccess(payType, orderInfo.goods_name, orderInfo.game_code)
                        } else {
                            // Failed payments send the same payment_success event, plus the "data"
                            // extra as the reason; a null extra leaves the reason key out.
                            shencePaySuccess(payType, orderInfo.goods_name, orderInfo.game_code, data?.getStringExtra("data"))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (success) {
                        val success = ApiResult.success()
                        success.put("msg", resultMsg)
                        payCallback?.onCallBack(success.toString())
                    } else {
                        val failure = ApiResult.failure()
                        failure.put("msg", resultMsg)
                        payCallback?.onCallBack(failure.toString())
                    }
                }

            }
        }
    }

    /**
     * Null name or code is sent as an empty string, and tracking errors are only printed.
     */
    fun shencePayRequest(eventName: String, type: String, name: String?, code: String?) {
        try {
            val map = HashMap<String, Any>()
            map["type"] = type
            map["game_name"] = name ?: ""
            map["game_id"] = code ?: ""
            LogUtils.d("eventName:${eventName}", "ad_type:${type}", "name:${name}", "code:${code}")
            EventTracker.trackEvent(eventName, map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The default reason "" puts an empty reason key on success events; only a null reason leaves
     * the key out.
     */
    fun shencePaySuccess(type: String, name: String?, code: String?, reason: String? = "") {
        try {
            val map = HashMap<String, Any>()
            map["type"] = type
            map["game_name"] = name ?: ""
            map["game_id"] = code ?: ""
            if (reason != null) {
                map["reason"] = reason
            }
            LogUtils.d("payment_success:", "ad_type:${type}", "name:${name}", "code:${code}")
            EventTracker.trackEvent("payment_success", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null strings become "" and slider entries are joined with "|", e.g. ["a.png", "b.png"] gives
     * "a.png|b.png". It also writes item.name_en into the current game's shence and passes that
     * same shence object to the new bean, so the current game's tracked name changes too. Requires
     * game to be set.
     */
    fun transformGameBean(item: GoodsBean): GamesBean {
        val name = if (item.name == null) "" else item.name!!
        val logo = if (item.logo == null) "" else item.logo!!
        val slider = if (item.slider == null) "" else item.slider!!.joinToString("|")
        val cover = if (item.cover == null) "" else item.cover!!
        game.shence?.game_name = item.name_en ?: ""
        return GamesBean(
            name,
            logo,
            slider,
            cover,
            "",
            item.remark ?: "",
            logo,
            item.remark ?: "",
            item.screen,
            0,
            item.code,
            0,
            item.follow,
            item.link ?: "",
            item.mark ?: ArrayList(),
            false,
            false,
            item.code,
            item.num_read,
            item.num_score,
            item.ytblink,
            game.shence
        )
    }

    // 状态栏适配留空
    fun setMarginTopEqualStatusBarHeight(view: View, isLand: Boolean) {
    }

    internal fun logWithTime(log: String, message: String) {
    }

    /**
     * The pay-method resolution in this class answers through this interface; success receives the
     * server's type string, e.g. "1" or "2" for createOrderByType.
     */
    interface PayMethodListener {
        fun error(msg: String)

        @Throws(JSONException::class)
        fun success(payMethod: String)
    }

    /**
     * Sends screen_view with fixed names on every resume, then runs the resume branch of
     * pauseOrResume, which restarts tracking after the app returns from the background.
     */
    override fun onResume() {
        super.onResume()
        val params = mutableMapOf<String,Any>()
        params["screen_name"] = "game_detail_page"
        params["screen_class"] = "GameDetailActivity"
        EventTracker.logFirebaseEvent(this,
            "screen_view",
            params)
        pauseOrResume(false)
    }

    /**
     * The duration is reported here rather than in onPause. It is skipped while
     * TopOnAdManager.enabled is true; onCreate and every resume set it back to false.
     */
    override fun onStop() {
        super.onStop()
        //返回true时，不自动结束游戏时长
        if (!TopOnAdManager.enabled) {
            LogUtils.d("H5游戏页面置于后台 上传本次游戏时长")
            // hasPause lets the next onResume emit a new GameStart; as in pauseOrResume, the
            // report happens between the timer pause and stop.
            hasPause = true
            timerUtil?.pause()
            shenceGameEnd(false)
            timerUtil?.stop()
        }
    }

}
