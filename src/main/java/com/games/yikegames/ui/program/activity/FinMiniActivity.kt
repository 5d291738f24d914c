/*
 * Runs one game inside this screen through the applet client. The game record arrives as a
 * serialized extra; initView sets orientation, top bar height and capsule handlers, and initData
 * starts the component and the recommendation fetch. SDK callbacks drive the loading overlay, the
 * download percentage, the retry panel and the isFrameDrawn and isGaming flags. Recommendations
 * come from local storage or from the view model's rankState flow, which ResponseCollector writes
 * into recommendList and storage. The close path and the menu read these shared flags and the list
 * to decide between finishing and first showing a recommendation dialog.
 */
package com.games.yikegames.ui.program.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.account.PlayViewModel
import app.binding.ActivityMiniBinding
import app.gamedetail.GameDetailDialog2
import app.gamedetail.RecommendDialog
import app.gamedetail.RecommendDialog2
import app.gamemenu.GameDetailMenuDialog
import app.network.AuthGuard
import app.session.AppStorage
import app.util.launchInActivity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentHolder
import com.syvonix.lib.applet.sdk.component.GameCallback
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.RecommBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.FinProgressView2
import com.games.yikegames.widget.load.PlaceHolderView
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * initView finishes the activity when the extra cannot be read, and loadGame finishes it
 * separately when the record has no appId, so both paths must be kept when changing startup.
 */
class FinMiniActivity : BaseActivity<ActivityMiniBinding>(R.layout.activity_mini_program_v2) {

    private var gameBean: GamesBean? = null

    /**
     * Set by onComponentCreated and released in onDestroy; it stays null until the SDK creates the
     * component.
     */
    private var componentHolder: ComponentHolder? = null
    private var shareDialog: GameDetailMenuDialog? = null
    private var isCutout: Boolean = false

    private var moreDialog: AppCompatDialog? = null
    /**
     * Records that close already opened the retention dialog, so a second close press finishes
     * instead of reopening it; the dialog's dismiss listener resets it.
     */
    private var isMoreDialogShowing = false
    /**
     * Becomes true on the first drawn game frame and is passed to close as isLoadFinished, so
     * retention only applies after the game has rendered.
     */
    private var isFrameDrawn: Boolean = false

    /**
     * Shared by the dialogs, isShowMoreDialog and ResponseCollector; while it is empty, the
     * retention dialog cannot be opened.
     */
    private var recommendList: MutableList<GoodsBean> = mutableListOf()
    private val gameViewModel by viewModels<PlayViewModel>()

    private val logTag = "FinMiniActivity"
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Set together with isFrameDrawn; it also chooses gameing or loading as the type of the menu
     * close event.
     */
    private var isGaming = false
    /**
     * Read once when the activity is constructed; only the exact string 1 turns retention on.
     */
    private var isRetainEnabled = AppStorage.getAppConfig().retain_switch == "1"
    private val delayHandler = Handler(Looper.getMainLooper())

    companion object Launcher {
        // The record is stored under the gameBean key, and initView reads it back with
        // getSerializableExtra under the same key, so the two strings must match.
        fun start(context: Context, gameBean: GamesBean?) {
            val intent = Intent(context, FinMiniActivity::class.java)
            intent.putExtra("gameBean", gameBean)
            context.startActivity(intent)
        }
    }

    /**
     * isGone = true sets GONE, so hiding removes the overlay from layout instead of leaving empty
     * space.
     */
    private fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            binding.clGameLoad.isVisible = true
        } else {
            binding.clGameLoad.isGone = true
        }
    }

    /**
     * Also called again by the retry button, so each retry starts a new component request.
     */
    private fun loadGame() {
        val appId = gameBean?.appId
        // TextUtils.isEmpty is true for null as well as an empty string, so a record without an
        // appId finishes the activity.
        if (TextUtils.isEmpty(appId)) {
            LogUtils.d("不是小程序，进入错误页面")
            finish()
            return
        }
        // appId is non-null here because the isEmpty check above already returned for null.
        val request = IFinAppletRequest.fromAppId(appId!!)
        request.singleProcess = false
        request.gameType = IFinAppletRequest.GameType.Native
        request.taskMode = IFinAppletRequest.TaskMode.MULTI
        FinAppClient.appletApiManager.startComponent(this, request, object : GameCallback {

            // The holder is kept so that onDestroy can destroy it.
            override fun onComponentCreated(component: ComponentHolder) {
                componentHolder = component
                LogUtils.d(logTag, "小组件创建成功")
            }

            override fun onContentLoaded() {
                LogUtils.d(logTag, "页面加载成功, 小游戏未适配")
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                LogUtils.d(logTag, "小组件加载失败, 小游戏未适配")
            }

            override fun onSuccess(appId: String?) {
                LogUtils.d(logTag, "小组件加载成功, 小游戏未适配")
            }

            override fun onGameDestroy() {
                LogUtils.d(logTag, "dialog game onGameDestroy")
                setLoadingVisible(false)
            }

            // A download failure shows the retry panel instead of finishing the activity.
            override fun onGameDownloadError(code: Int, message: String?) {
                LogUtils.d(logTag, "dialog game onGameDownloadError $code $message")
                showLoadFailedPrompt()
            }

            override fun onGameDownloadProgress(total: Int, written: Int) {
                LogUtils.d(logTag, "dialog game onGameStartProgress total $total written $written")
                // Multiplying by 100.0 makes the division floating point, so small ratios are not
                // truncated before scaling; example: total 200, written 50 gives 5000.0 / 200 =
                // 25.0, shown as (25%).
                val percent = (written * 100.0 / total).toInt()
                val progressView = findViewById<FinProgressView2>(R.id.progressView)
                progressView.visibility = View.VISIBLE
                progressView.setFakeTotalAndCurrentCount(percent)
                val textPercent = findViewById<TextView>(R.id.textPercent)
                textPercent.text = " ($percent%)"
            }

            override fun onGameDownloadSuccess() {
                LogUtils.d(logTag, "dialog game onGameDownloadSuccess")
            }

            // The first drawn frame marks loading as finished: the overlay is hidden, the capsule
            // leaves close-only mode and close begins to treat the game as running.
            override fun onGameDrawFrame() {
                setLoadingVisible(false)
                isFrameDrawn = true
                isGaming = true
                hideLoadingView()
                LogUtils.d(logTag, "dialog game onGameDrawFrame")
            }

            override fun onGameRunning() {
                LogUtils.d(logTag, "dialog game onGameRunning")
            }

            // The SDK hands over its game view, which is placed into gameContainer.
            override fun onGameViewCreated(view: View, config: JSONObject) {
                binding.gameContainer.addView(view)
                LogUtils.d(logTag, "小游戏加载成功 $config")
            }

        })

    }

    /**
     * Skipped while finishing; setCloseOnly(false) reverses the close-only state set in initView
     * and on retry.
     */
    private fun hideLoadingView() {
        if (!isFinishing) {
            val container1 = binding.clGameLoad
            container1.isGone = true
            binding.capsule.setCloseOnly(false)
        }
    }

    /**
     * Logs the failure and tracks app_refresh_show before showing the refresh panel; the same
     * logMap is reused for the click event.
     */
    private fun showLoadFailedPrompt() {
        LogUtils.e(
            "finclip 页面加载失败！",
            gameBean?.game_title,
            gameBean?.compressed
        )
        val logMap = HashMap<String, Any?>()
        logMap["refresh_type"] = "finclip"
        logMap["game_id"] = gameBean?.code ?: ""
        logMap["game_name"] = EventTracker.getShenceGameName(gameBean)
        logMap["type"] = "finclip"
        EventTracker.trackEvent("app_refresh_show", logMap)

        binding.refreshLayout.isVisible = true
        // Each failure sets a new listener, which replaces the previous one on the button. A retry
        // restarts loading, shows the overlay again and returns the capsule to its startup state.
        findViewById<View>(R.id.btn_click).setOnClickListener {
            EventTracker.trackEvent("app_refresh_click", logMap)
            loadGame()
            binding.clGameLoad.isVisible = true
            binding.capsule.setCloseOnly(true)
            binding.refreshLayout.isGone = true
        }
    }

    /**
     * Pins the dialog to the bottom center. setLayout runs after the attributes are applied, so
     * its width wins: in landscape the share menu gets the shorter screen side and other dialogs
     * the longer side, and portrait uses full width and height. Example: a landscape 2400x1080
     * screen gives the share menu 1080 and other dialogs 2400.
     */
    private fun formatDialogStyle(
        sheetDialog: AppCompatDialog?,
        isLand: Boolean,
        isCutout: Boolean,
        isFromShare: Boolean
    ) {
        LogUtils.d(
            "formatDialogStyle:",
            ScreenUtils.getAppScreenWidth(),
            ScreenUtils.getAppScreenHeight()
        )
        val dialogWindow = sheetDialog?.window
        val attributes = dialogWindow?.attributes
        attributes?.width = ScreenUtils.getAppScreenWidth()
        if (isLand) {
            attributes?.width =
                min(ScreenUtils.getAppScreenHeight(), ScreenUtils.getAppScreenWidth())
        }
        attributes?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        sheetDialog?.window?.attributes = attributes
        val statusBarHeight = getStatusBarHeight(this)
        val screenHeight = ScreenUtils.getAppScreenHeight()
        if (isLand) {
            min(ScreenUtils.getAppScreenHeight(), ScreenUtils.getAppScreenWidth())
        }
        if (isLand) {

            if (isFromShare) {
                sheetDialog?.window?.setLayout(
                    min(
                        ScreenUtils.getAppScreenHeight(),
                        ScreenUtils.getAppScreenWidth()
                    ), ViewGroup.LayoutParams.MATCH_PARENT
                )
            } else {
                sheetDialog?.window?.setLayout(
                    max(
                        ScreenUtils.getAppScreenHeight(),
                        ScreenUtils.getAppScreenWidth()
                    ), ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

        } else {
            sheetDialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Looks up the platform dimen by name; getIdentifier returns 0 for an unknown name, and this
     * method then returns 0.
     */
    private fun getStatusBarHeight(context: Context): Int {
        // 获得状态栏高度
        val resourceId: Int =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Returns true when the retention dialog was shown and the activity stays open, false when
     * finish was called. Without the config switch or a drawn frame it finishes at once.
     */
    fun close(isFromMenu: Boolean, isLoadFinished: Boolean): Boolean {
        if (isFromMenu) {
            val logMap = HashMap<String, Any?>()
            logMap["game_id"] = gameBean?.code ?: ""
            logMap["game_name"] = EventTracker.getShenceGameName(gameBean)
            logMap["type"] = if (isGaming) "gameing" else "loading"
            EventTracker.trackEvent("menu_close_click", logMap)
        }
        if (isRetainEnabled && isLoadFinished) {
            // The first press, with recommendations available and the game running, shows the
            // dialog. A second press, a visible dialog or an empty list finishes the activity,
            // because isShowMoreDialog is true for an empty list.
            if (!isShowMoreDialog() && !isMoreDialogShowing && isGaming) {
                showMoreDialog()
                isMoreDialogShowing = true
            } else {
                isMoreDialogShowing = false
                finish()
                return false
            }
            return true
        }
        finish()
        return false
    }

    /**
     * A missing extra or one of the wrong type throws on the cast and is caught, which leaves
     * gameBean null; the activity then finishes before any views are set up.
     */
    override fun initView() {
        try {
            gameBean = this.intent.getSerializableExtra("gameBean") as GamesBean
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (gameBean == null) {
            finish()
            return
        }
        BarUtils.setStatusBarVisibility(this, false)
        val params: LinearLayout.LayoutParams
        // Portrait uses a 51dp top bar. Landscape uses 29dp and switches the three placeholders to
        // landscape.
        if (gameBean?.isPortrait == true) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ConvertUtils.dp2px(51f)
            )
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ConvertUtils.dp2px(29f)
            )
            findViewById<PlaceHolderView>(R.id.placeHolder).toLandscape()
            findViewById<PlaceHolderView>(R.id.placeHolderL).toLandscape()
            findViewById<PlaceHolderView>(R.id.placeHolderR).toLandscape()
        }
        binding.topBar.layoutParams = params

        // The capsule starts in close-only mode with the retry panel hidden until the first frame
        // draws or a failure occurs.
        binding.capsule.setCloseOnly(true)
        binding.refreshLayout.isGone = true

        // isShowShareDialog returns false, so each click dismisses any visible recommendation
        // dialog and then opens the bottom menu.
        binding.capsule.setOnMenuClickListener {
            EventTracker.logFirebaseSimpleEvent(APP.context, "game_menu")
            if (isShowShareDialog()) {
                dismissShareDialog()
                showMoreDialog()
            } else {
                if (isShowMoreDialog()) dismissMoreDialog()
                showShareDialog()
            }
        }

        // Passes isFrameDrawn as isLoadFinished; the boolean that close returns is not used here.
        binding.capsule.setOnCloseClickListener {
            close(true, isFrameDrawn)
        }
        // Any event_close_detail_page event closes this screen while the observer is active for
        // this lifecycle.
        LiveEventBus.get<String>("event_close_detail_page").observe(this) {
            finish()
        }
    }

    /**
     * Cached recommendations are used directly, and only an empty cache triggers a request by game
     * code. The collector starts in both cases, so a later emission still replaces the list.
     */
    override fun initData() {
        loadGame()
        val localData = AppStorage.getGamePlayRecom()
        if (localData.isEmpty()) {
            gameBean?.code?.let { gameViewModel.submitCode(it) }  //获取更多推荐
        } else {
            recommendList.addAll(localData)
        }
        observeRecommendations()
    }

    /**
     * The collector is built with start and completion loading turned off and without the
     * post-login check. Only list updates, failure logging and dismissal when info is present take
     * effect.
     */
    private fun observeRecommendations() {
        launchInActivity {
            gameViewModel.rankState.collect(
                ResponseCollector(
                    false,
                    "loading...",
                    false,
                    false,
                    this@FinMiniActivity
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Releases the SDK component after the activity is destroyed and drops the reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        componentHolder?.destroy()
        componentHolder = null
    }

    fun dismissMoreDialog() {
        moreDialog?.dismiss()
    }

    fun dismissShareDialog() {
        shareDialog?.dismiss()

    }

    /**
     * True when the recommendation dialog is visible or when there is nothing to show; close
     * treats either case as a reason to finish.
     */
    fun isShowMoreDialog(): Boolean {
        return (moreDialog != null && moreDialog?.isShowing == true) || recommendList.isEmpty()
    }

    fun isShowShareDialog(): Boolean {
        return false
    }

    //游戏底部浮窗
    fun showShareDialog() {
        // The menu dialog is created once and kept. Later calls show it only if it is hidden, and
        // formatDialogStyle runs after each show.
        gameBean?.apply {
            val logMap = HashMap<String, Any?>()
            logMap["game_id"] = code ?: ""
            logMap["game_name"] = EventTracker.getShenceGameName(this@apply)
            EventTracker.trackEvent("menu_click", logMap)
            val isLand = !isPortrait
            if (shareDialog == null) {
                shareDialog = GameDetailMenuDialog(
                    this@FinMiniActivity, this
                )
                shareDialog?.show()
                formatDialogStyle(shareDialog, isLand, isCutout, true)
            } else {
                if (shareDialog?.isShowing == false) {
                    shareDialog?.show()
                    formatDialogStyle(shareDialog, isLand, isCutout, true)
                }
            }
        }
    }

    /**
     * Falls back to the cached recommendations when the list is empty. Dialog type depends on
     * screen and API level: screen 1 gets RecommendDialog on API 26+, other values get
     * RecommendDialog2, and older devices get GameDetailDialog2.
     */
    fun showMoreDialog() {
        try {
            gameBean?.apply {
                val logMap = HashMap<String, Any?>()
                logMap["game_id"] = code ?: ""
                logMap["game_name"] = EventTracker.getShenceGameName(this)
                EventTracker.trackEvent("menu_click", logMap)
                EventTracker.logFirebaseSimpleEvent(APP.context, "game_menu")
                if (recommendList.isEmpty()) {
                    val localData = AppStorage.getGamePlayRecom()
                    if (localData.isEmpty()) {
                        // This return leaves showMoreDialog entirely, because apply is inline, so
                        // exposure tracking is skipped.
                        return
                    } else {
                        // Assigns a new list built from the cache instead of filling the existing
                        // one.
                        recommendList = localData.toMutableList()
                    }
                }
                if (moreDialog == null) {
                    moreDialog = if (screen == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            RecommendDialog(
                                this@FinMiniActivity,
                                this,
                                recommendList,
                                finishOwnerOnDismiss = false
                            )
                        } else {
                            GameDetailDialog2(
                                this@FinMiniActivity,
                                this,
                                recommendList,
                                finishOwnerOnExit = false
                            )
                        }

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            RecommendDialog2(
                                this@FinMiniActivity,
                                this,
                                recommendList,
                                closeActivityOnExit = false
                            )
                        } else {
                            GameDetailDialog2(
                                this@FinMiniActivity,
                                this,
                                recommendList,
                                false,
                                true,
                                false
                            )
                        }
                    }
                    // Dismissal clears the reference and the flag, so the next call builds a new
                    // dialog with the current list.
                    moreDialog?.setOnDismissListener {
                        moreDialog = null
                        isMoreDialogShowing = false
                    }
                    moreDialog?.show()

                } else {
                    if (moreDialog?.isShowing == false) {
                        moreDialog?.show()
                    }
                }
                // Exposure is tracked each time this point is reached, including when the dialog
                // was already showing.
                val logMap2 = HashMap<String, Any?>()
                logMap2["card_id"] = ""
                logMap2["game_id"] = ""//可为空
                logMap2["game_name"] = ""//可为空
                logMap2["game_position"] = ""
                logMap2["prev_game_id"] = code
                logMap2["prev_game_name"] = EventTracker.getShenceGameName(this)
                logMap2["current_page"] = shence?.current_page ?: ""
                logMap2["previous_page"] = shence?.previous_page ?: ""
                logMap2["channel"] = shence?.channel ?: ""
                logMap2["tab_name"] = shence?.tab_name ?: ""
                logMap2["category_number"] = shence?.category_number ?: 0
                logMap2["group_number"] = shence?.group_number ?: 0
                EventTracker.trackEvent("RecommendationGameExposure", logMap2)
                LogUtils.e("Game 推荐页曝光..", logMap2.toString())
            }
        } catch (e: java.lang.Exception) {
            // Any exception while building or showing the dialog is printed and not rethrown.
            e.printStackTrace()
        }
    }

    /**
     * Turns each rankState response into loading UI, logging or a list update, and writes through
     * the held activity into its recommendList.
     */
    private class ResponseCollector(
        private val showToastOnStart: Boolean,
        private val toastMessage: String,
        private val isAuthRequest: Boolean,
        private val isPostLogin: Boolean,
        private val activity: FinMiniActivity
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            handleResponse(value)
        }

        private suspend fun handleResponse(response: BaseResponse) {
            when (response) {
                is StartResponse -> {
                    if (showToastOnStart) {
                        APP.eventViewModel.showLoading(toastMessage)
                    }
                }

                is FailureResponse -> {
                    LogUtils.e("请求失败 = $response ")
                    // Failure info, when present, dismisses loading with that text. The logout
                    // check runs only for post-login collectors, and a missing code becomes 1.
                    response.info?.let { APP.eventViewModel.dismissLoading(it) }
                    if (isPostLogin) {
                        AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                    }
                    response.exception.apply {
                        LogUtils.e(
                            "弹窗推荐获取失败！",
                            errorInfo(),
                            cause
                        )
                    }
                }

                is SuccessResponse -> {
                    // Success data is cast to RecommBean. A null list leaves the in-memory list
                    // and the cache unchanged; otherwise the list is cleared, the cache is
                    // overwritten and the new items are added.
                    val data = response.data as RecommBean
                    LogUtils.d("弹窗推荐获取成功！")
                    data.list?.apply {
                        activity.recommendList.clear()
                        AppStorage.saveGamePlayRecom(this)
                        activity.recommendList.addAll(this)
                    }
                }

                is CompletionResponse -> {
                    // Pairs with the StartResponse branch, so loading is dismissed only if it was
                    // shown.
                    if (showToastOnStart) {
                        APP.eventViewModel.dismissLoading(toastMessage)
                    }
                }

                is EmptyResponse -> {

                }
            }
        }
    }
}
