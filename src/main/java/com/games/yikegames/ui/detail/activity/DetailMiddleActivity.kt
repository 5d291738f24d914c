/*
 * Shows a game detail screen for a GoodsBean passed in the launching Intent, converting it to a
 * GamesBean and binding the title, description, labels, screenshots and icons. It then collects
 * four PlayViewModel flows and submits the game code, so a later detail response rebinds the
 * screen with server data. Pressing play either starts a native game component through
 * FinAppClient or loads the game link into the shared WebViewHolder web view, while a progress bar
 * stands in for the play button. A created game view is hosted in GameMenuDialog or a full-screen
 * Dialog whose capsule opens the share or recommendation dialogs, and both are kept in fields and
 * reused. onRelease and onDestroy detach the shared web view's listener, load about:blank and drop
 * every pending handler callback.
 */
package com.games.yikegames.ui.detail.activity

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentHolder
import com.syvonix.lib.applet.sdk.component.GameCallback
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.ImageBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.RecommBean
import com.games.yikegames.logic.model.GameFollowBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.activity.MediaViewerActivity
import com.games.yikegames.ui.detail.adapter.ImageAdapter
import com.games.yikegames.ui.detail.adapter.LabelAdapter
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.uitl.ImageLoader2
import com.games.yikegames.widget.program.widget.Capsule
import com.games.yikegames.widget.webview.RobustWebView
import com.games.yikegames.widget.webview.RobustWebViewImpl
import com.games.yikegames.widget.webview.WebViewListener
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import app.account.PlayViewModel
import app.session.AppStorage
import app.gamedetail.GameMenuDialog
import app.gamedetail.RecommendDialog
import app.gamedetail.RecommendDialog2
import app.gamedetail.GameDetailDialog2
import app.gamemenu.GameDetailMenuDialog
import app.binding.ContentLayoutBinding
import app.config.GameCacheConfig
import app.network.AuthGuard
import app.util.TopOnAdManager
import app.util.WebViewHolder
import app.util.launchInActivity
import org.json.JSONObject
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.max
import kotlin.math.min

/**
 * Inflates dialog_bottom_sheet2 through ContentLayoutBinding; the private extension properties at
 * the end of the file give its generic view names the detail-screen names used here.
 */
class DetailMiddleActivity : BaseActivity<ContentLayoutBinding>(R.layout.dialog_bottom_sheet2) {

    override fun initView() {
        ImmersionBar.with(this)
            .statusBarColorInt(-1)
            .navigationBarDarkIcon(true)
            .applySystemFits(true)
            .statusBarDarkFont(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()

        // A missing extra makes the cast yield null and goodsBean!! throw, and a wrong type throws
        // ClassCastException; either way the exception is only printed and gameBean stays null, so
        // bindGameDetail does nothing until the detail flow delivers data.
        try {
            goodsBean = intent?.getSerializableExtra("bean") as GoodsBean?
            gameBean = transformGameBean(goodsBean!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The follow icon is hidden, yet the bannerState and feedbackState collectors still flip
        // its selected state.
        binding.ivDetailFollow.visibility = View.GONE
        // All four views share one listener, and onToolbarClick tells them apart by view id.
        binding.btnStartPlay.setOnClickListener(backClickListener)
        binding.ivDetailBack.setOnClickListener(backClickListener)
        binding.ivDetailShare.setOnClickListener(backClickListener)
        binding.ivDetailFollow.setOnClickListener(backClickListener)

        // If the divider drawable can't be loaded, the decoration keeps its default divider.
        val decoration = DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL)
        ContextCompat.getDrawable(this, R.drawable.shape_dec_reset)?.let { drawable ->
            decoration.setDrawable(drawable)
        }
        binding.rvDetailImages.addItemDecoration(decoration)
    }

    override fun initData() {
        // The native ad is only requested when GameCacheConfig.ready is set, and it fills the ad
        // container frame.
        if (GameCacheConfig.ready) {
            TopOnAdManager.showNativeAd(APP.context, "", "h5Detail", binding.flDetailAdContainer)
        }
        // The first binding uses the bean built from the intent, so the screen has content before
        // any network response.
        bindGameDetail(true)
        imageAdapter.setOnItemClickListener { adapter, view, position ->
            onImageClick(adapter, view, position)
        }
        // observeViewModelFlows also calls submitCode when retain_switch is "1", so the code can
        // be submitted twice on the same view model.
        observeViewModelFlows()
        goodsBean?.code?.let { gameViewModel.submitCode(it) }
        EventTracker.trackGameClick(goodsBean, "GamedetailPopupExposure")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Resetting on every resume lets the delayed click report in onPageFinished fire once more
        // after the user comes back to this screen.
        gameLoaded = false
    }

    override fun onDestroy() {
        // Drops queued progress updates, delayed loading-state changes and the delayed click
        // report, so none of them touch the binding after destruction.
        mainHandler.removeCallbacksAndMessages(null)
        gameDialog?.dismiss()
        gameDialog = null
        moreDialog?.dismiss()
        shareDialog?.dismiss()
        // The web view lives in WebViewHolder and outlives this activity; clearing the listener
        // first means the blank page load below raises no callbacks into this screen.
        WebViewHolder.lazyWebView.webViewListener(null)
        WebViewHolder.lazyWebView.loadUrl("about:blank")
        // Destroys any game component still held, the same cleanup the game dialog and menu dialog
        // dismiss paths perform.
        componentHolder?.destroy()
        componentHolder = null
        binding.flDetailAdContainer.removeAllViews()
        TopOnAdManager.enabled = false
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Releases the web game on back press but still returns the superclass result, so normal
        // back handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
            onRelease()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun finish() {
        super.finish()
    }

    /**
     * Display model built by transformGameBean from the intent item, later replaced by the first
     * item of a detail response.
     */
    private var gameBean: GamesBean? = null
    /**
     * Raw item from the intent; used for analytics and handed to playGame and GoodsClickReporter.
     */
    private var goodsBean: GoodsBean? = null
    /**
     * Guards the one-time click report in onPageFinished; reset in onResume.
     */
    private var gameLoaded = false
    /**
     * Set by onComponentCreated and destroyed when the game dialog or the GameMenuDialog is
     * dismissed, and in onDestroy.
     */
    var componentHolder: ComponentHolder? = null
    private var gameDialog: Dialog? = null
    /**
     * Created on the first showShareMenu call and reused afterwards; only this class can replace
     * it.
     */
    var shareDialog: GameDetailMenuDialog? = null
        private set
    /**
     * Recommendation dialog; onMoreDialogDismiss nulls it, so the next showMoreMenu builds a fresh
     * one from the current shareList.
     */
    private var moreDialog: AppCompatDialog? = null
    /**
     * Set when close intercepts a close by showing recommendations; the next close with the flag
     * set goes through.
     */
    private var moreDialogPending = false
    /**
     * Read by close for the analytics "type" value and as a condition for intercepting a close.
     */
    private var firstLoad = true
    /**
     * Passed to formatDialogStyle as its isCutout argument.
     */
    private var isLandscapeShare = false
    /**
     * Read once from the app config when the activity is constructed; later config changes don't
     * affect this instance.
     */
    private val retainEnabled = AppStorage.getAppConfig().retain_switch == "1"

    /**
     * Scoped to this activity through the activity-ktx viewModels delegate, so the same instance
     * survives configuration changes.
     */
    private val gameViewModel: PlayViewModel by viewModels()

    /**
     * Recommendation list from the rankState flow or the AppStorage cache; showMoreMenu passes it
     * to the recommendation dialogs.
     */
    private var shareList: MutableList<GoodsBean> = mutableListOf()
    private var labelList: MutableList<String> = mutableListOf()
    /**
     * Built on first use from the list present at that time; bindGameDetail then replaces
     * labelList and pushes the new list with setList.
     */
    private val labelAdapter: LabelAdapter by lazy {
        LabelAdapter(labelList).apply {
            animationEnable = false
            setOnItemClickListener(::onLabelClick)
        }
    }

    private val imageList: MutableList<ImageBean> = mutableListOf()
    private val imageAdapter: ImageAdapter by lazy {
        ImageAdapter(imageList).apply { animationEnable = false }
    }

    private val backClickListener = View.OnClickListener { view ->
        onToolbarClick(view)
    }

    private val logTag = "FragmentActivity"
    /**
     * Web view and game component callbacks post their UI work through this handler, so onRelease
     * and onDestroy can cancel all of it with one call.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Clearing the play button's listener while loading keeps a second tap from starting another
     * load; the listener is restored when loading ends.
     */
    private fun setLoadingState(isLoading: Boolean) {
        if (isLoading) {
            binding.llLoading.visibility = View.VISIBLE
            binding.btnStartPlay.visibility = View.GONE
            binding.btnStartPlay.setOnClickListener(null)
        } else {
            binding.llLoading.visibility = View.GONE
            binding.btnStartPlay.visibility = View.VISIBLE
            binding.btnStartPlay.setOnClickListener(backClickListener)
        }
    }

    /**
     * Starting at 3% matches the lower bound the progress callbacks clamp to, so the bar never
     * moves backwards below 3.
     */
    private fun playGame(it: GoodsBean) {
        binding.pbProgress.progress = 3
        binding.tvProgress.text = "3%"
        setLoadingState(true)
        // Games that GoodsClickReporter.isFinAppGame accepts run as a native component with
        // multi-process and multi-task modes; all others load their link in the web view. appId!!
        // throws if such a game has no appId.
        if (GoodsClickReporter.isFinAppGame(it)) {
            val appId = it.appId!!
            val request = IFinAppletRequest.fromAppId(appId)
            request.setSingleProcess(false)
            request.setGameType(IFinAppletRequest.GameType.Native)
            request.setProcessMode(IFinAppletRequest.ProcessMode.MULTI)
            request.setTaskMode(IFinAppletRequest.TaskMode.MULTI)
            startFinAppGame(request, this)
        } else {
            loadGameWebPage(it)
        }
    }

    /**
     * Tracks a mark_click event with the label, game code and game name, then opens
     * CateListActivity for that label; any exception, such as a stale position, is only printed.
     */
    private fun onLabelClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        try {
            val params = mutableMapOf<String, Any>()
            params["mark_name"] = labelList[position] ?: ""
            params["game_id"] = gameBean?.code ?: ""
            params["game_name"] = EventTracker.getShenceGameName(gameBean)
            EventTracker.trackEvent("mark_click", params)
            CateListActivity.startWithMark(this, labelList[position] ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the viewer at the clicked image while skipping blank URLs. Example: URLs ["a", "",
     * "b"] and position 2 give the list [a, b] and index 1 (one non-empty URL before position 2),
     * so "b" is shown; the clamp keeps the index within the list and at 0 when it is empty.
     */
    private fun onImageClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        try {
            val imageUrlList = ArrayList<String>()
            imageList.forEach {
                if (!TextUtils.isEmpty(it.url)) imageUrlList.add(it.url)
            }
            val index = imageList.take(position).count { !TextUtils.isEmpty(it.url) }
            MediaViewerActivity.launch(this, imageUrlList, min(index, max(imageUrlList.size - 1, 0)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wires the capsule on the full-screen game dialog: the menu button swaps between the share
     * and recommendation dialogs, and the close button asks close whether to intercept.
     */
    private fun bindCapsuleActions(dialog: Dialog) {
        val capsule = dialog.findViewById<Capsule>(R.id.capsuleView)
        capsule?.setOnMenuClickListener {
            EventTracker.logFirebaseSimpleEvent(APP.context, "game_menu")
            when {
                // isShowShareDialog returns false, so the menu click always takes the else branch:
                // it dismisses the recommendation dialog when one counts as showing and opens the
                // share menu.
                isShowShareDialog() -> {
                    dismissShareDialog()
                    gameBean?.let { showMoreMenu(it) }
                }
                else -> {
                    if (isShowMoreDialog()) dismissMoreDialog()
                    gameBean?.let { showShareMenu(it) }
                }
            }
        }
        capsule?.setOnCloseClickListener {
            // close returns true when it has shown recommendations instead, and only a false
            // result dismisses the game dialog.
            if (!close(true, true)) dialog.dismiss()
        }
        // Both bus observers are bound to this activity's lifecycle; they close the game dialog or
        // hide its status bar again when another screen posts these events.
        LiveEventBus.get<String>("event_close_detail_page").observe(this) {
            gameDialog?.dismiss()
        }
        LiveEventBus.get<String>("event_dismiss_detail_page").observe(this) {
            hideStatusBarForGameDialog()
        }
        // The listener ignores the key action and consumes every back event, so back never
        // dismisses the game dialog; it shows recommendations unless the share dialog is up.
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (shareDialog?.isShowing != true) {
                    gameBean?.let { showMoreMenu(it) }
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Every collector carries constant flags: showLoading decides whether Start and Completion
     * toggle the app-wide loading indicator, and checkSession decides whether a failure is passed
     * to AuthGuard with its code, or 1 when the code is null.
     */
    private fun observeViewModelFlows() {
        if (AppStorage.getAppConfig().retain_switch == "1") {
            gameBean?.let { gameViewModel.submitCode(it.code) }
        }
        launchInActivity {
            gameViewModel.rankState.collect(object : FlowCollector<BaseResponse> {
                private val showLoading = false
                private val loadingText = "loading..."
                private val checkSession = false

                override suspend fun emit(response: BaseResponse) {
                    when (response) {
                        is StartResponse -> if (showLoading) {
                            APP.eventViewModel.showLoading(loadingText)
                        }
                        is SuccessResponse -> {
                            // Recommendations are kept in memory and also saved through
                            // AppStorage, which showMoreMenu falls back to when shareList is
                            // empty.
                            val data = response.data as RecommBean
                            LogUtils.d("弹窗推荐获取成功！")
                            data.list?.let {
                                shareList = it
                                AppStorage.saveGamePlayRecom(it)
                            }
                        }
                        is EmptyResponse -> {}
                        is FailureResponse -> {
                            LogUtils.e("请求失败 = ${response.toString()} ")
                            response.info?.let { APP.eventViewModel.dismissLoading(it) }
                            if (checkSession) AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                            LogUtils.e("弹窗推荐获取失败！", response.exception.errorMessage, response.exception.cause)
                        }
                        is CompletionResponse -> if (showLoading) APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            })
        }
        // 关注结果
        launchInActivity {
            gameViewModel.bannerState.collect(object : FlowCollector<BaseResponse> {
                private val showLoading = true
                private val loadingText = "loading..."
                private val checkSession = true

                override suspend fun emit(response: BaseResponse) {
                    when (response) {
                        is StartResponse -> if (showLoading) APP.eventViewModel.showLoading(loadingText)
                        is SuccessResponse -> {
                            val data = response.data as GameFollowBean
                            // A successful follow request inverts the icon's selected state
                            // instead of reading it from the response data.
                            binding.ivDetailFollow.isSelected = !binding.ivDetailFollow.isSelected

                        }

                        is EmptyResponse -> {}
                        is FailureResponse -> {
                            LogUtils.e("请求失败 = ${response.toString()} ")
                            response.info?.let { APP.eventViewModel.dismissLoading(it) }
                            if (checkSession) AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                        }

                        is CompletionResponse -> if (showLoading) APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            })
        }
        launchInActivity {
            gameViewModel.feedbackState.collect(object : FlowCollector<BaseResponse> {
                private val showLoading = true
                private val loadingText = "loading..."
                private val checkSession = true

                override suspend fun emit(response: BaseResponse) {
                    when (response) {
                        is StartResponse -> if (showLoading) APP.eventViewModel.showLoading(loadingText)
                        is SuccessResponse -> {
                            val data = response.data as GameFollowBean
                            // Handled the same way as the bannerState success: the follow icon's
                            // selection is inverted.
                            binding.ivDetailFollow.isSelected = !binding.ivDetailFollow.isSelected
                        }
                        is EmptyResponse -> {}
                        is FailureResponse -> {
                            LogUtils.e("请求失败 = ${response.toString()} ")
                            response.info?.let { APP.eventViewModel.dismissLoading(it) }
                            if (checkSession) AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                        }
                        is CompletionResponse -> if (showLoading) APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            })
        }
        // 详情
        launchInActivity {
            gameViewModel.userState.collect(object : FlowCollector<BaseResponse> {
                private val showLoading = false
                private val loadingText = "loading..."
                private val checkSession = false

                override suspend fun emit(response: BaseResponse) {
                    when (response) {
                        is StartResponse -> if (showLoading) APP.eventViewModel.showLoading(loadingText)
                        is SuccessResponse -> {
                            val data = response.data as PlayBean
                            try {
                                // Only the first item of the detail list is used; it replaces
                                // gameBean and the screen is rebound, and an empty list leaves the
                                // intent-based binding in place.
                                if (data.list.size > 0) {
                                    val bean = data.list[0] as GoodsBean?
                                    LogUtils.d("请求详情页成功 code:${bean?.code} name:${bean?.name}")
                                    gameBean = transformGameBean(data.list[0])
                                    bindGameDetail(true)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        is EmptyResponse -> {}
                        is FailureResponse -> {
                            LogUtils.e("请求失败 = ${response.toString()} ")
                            response.info?.let { APP.eventViewModel.dismissLoading(it) }
                            if (checkSession) AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                        }
                        is CompletionResponse -> if (showLoading) APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            })
        }
    }

    /**
     * Views are matched by their layout ids: back tracks and releases the web game before
     * finishing, share broadcasts the game code on event_share_link, and tag_text (the play
     * button) plays inside this screen only when GameCacheConfig.enabled is set, otherwise it
     * hands the item to GoodsClickReporter.
     */
    private fun onToolbarClick(view: View) {
        when (view.id) {
            R.id.back_button -> {
                EventTracker.trackGameClick(goodsBean, "Gamedetail_return_click")
                onRelease()
                finish()
            }
            R.id.share_button -> {
                EventTracker.trackGameClick(goodsBean, "Gamedetail_share_click")
                LiveEventBus.get<String>("event_share_link").broadcast(gameBean?.code, true, true)
            }
            R.id.tag_text -> {
                EventTracker.trackGameClick(goodsBean, "Gamedetail_play_click", "detail")
                goodsBean?.let { info ->
                    if (GameCacheConfig.enabled) {
                        playGame(info)
                    } else {
                        GoodsClickReporter.reportClick(info, true, "detail")
                    }
                }
            }
        }
        // Runs after every branch, including ids no branch matches, so each click is reported to
        // the analytics helper.
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Hides the status bar over the game dialog again; the share and recommendation dialogs call
     * this when they open or close over it.
     */
    private fun hideStatusBarForGameDialog() {
        gameDialog?.let { dialog ->
            ImmersionBar.with(this, dialog)
                .statusBarDarkFont(true, 0.2f)
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .init()
        }
    }

    /**
     * Undoes what showGameView and playGame set up: it restores the system bars, brings back the
     * play button and destroys the game component.
     */
    private fun onGameDialogDismiss(dialog: Dialog, di: DialogInterface) {
        ImmersionBar.destroy(this, dialog)
        setLoadingState(false)
        componentHolder?.destroy()
        componentHolder = null
    }

    /**
     * Clearing moreDialogPending here means that after the user dismisses the recommendations, the
     * next close can be intercepted again.
     */
    private fun onMoreDialogDismiss(di: DialogInterface) {
        moreDialog = null
        moreDialogPending = false
    }

    private fun onShareDialogDismiss(di: DialogInterface) {
        hideStatusBarForGameDialog()
    }

    private fun onShareDialogDismissAgain(di: DialogInterface) {
        hideStatusBarForGameDialog()
    }

    /**
     * Reuses the single web view from WebViewHolder; removeAllViews on its current parent detaches
     * it from whatever layout held it before.
     */
    private fun loadGameWebPage(goods: GoodsBean) {
        val webView: RobustWebViewImpl? = WebViewHolder.lazyWebView
        if (WebViewHolder.lazyWebView.webView.parent is ViewGroup) {
            (WebViewHolder.lazyWebView.webView.parent as ViewGroup).removeAllViews()
        }
        // Captured per load, so an error from an earlier game can't mark this one as failed.
        var loadFailed = false
        val listener = object : WebViewListener {

            override fun onPageError(robustWebView: RobustWebView, code: Int, message: String?, url: String?) {
                super.onPageError(robustWebView, code, message, url)
                // about:blank is what onRelease and onDestroy load to stop a game, so errors for
                // it are not counted.
                if (url != null && "about:blank" != url) {
                    loadFailed = true
                }
            }

            override fun onPageFinished(robustWebView: RobustWebView, url: String) {
                if (url != "about:blank") {
                    // On success the bar jumps to 100% and the click is reported 300 ms later,
                    // once per resume. In both cases the loading state ends after 2000 ms.
                    if (loadFailed) {
                        ToastUtils.showLong("Sorry for the network congestion.")
                    } else {
                        mainHandler.post {
                            binding.pbProgress.progress = 100
                            binding.tvProgress.text = "100%"
                        }
                        mainHandler.postDelayed({
                            if (!gameLoaded) {
                                gameLoaded = true
                                GoodsClickReporter.reportClick(goods, true, "detail")
                                GameCacheConfig.filtering = false
                            }
                        }, 300)
                    }
                    mainHandler.postDelayed({
                        setLoadingState(false)
                    }, 2000)
                }
            }

            override fun onPageShowError(robustWebView: RobustWebView, url: String, isLoadError: Boolean) {
                super.onPageShowError(robustWebView, url, isLoadError)
            }

            override fun onPageStarted(robustWebView: RobustWebView, url: String) {
                super.onPageStarted(robustWebView, url)
            }

            override fun onProgressChanged(robustWebView: RobustWebView, newProgress: Int) {
                mainHandler.post {
                    // Clamped to 3..99, so 0 shows 3%, 57 shows 57% and 100 shows 99%; only
                    // onPageFinished shows 100%.
                    val progress = min(99, max(newProgress, 3))
                    binding.pbProgress.progress = progress
                    binding.tvProgress.text = "${progress}%"
                }
            }

            override fun onReceivedTitle(robustWebView: RobustWebView, title: String) {

            }
        }
        webView?.webViewListener(listener)
        // A null link loads an empty URL string.
        webView?.loadUrl(goods.link ?: "")
    }

    /**
     * When cacheEnabled is set, the game is hosted in a GameMenuDialog created up front
     * (gameBean!! throws if no bean was bound), and cancelling it runs the same cleanup as
     * dismissing the game dialog.
     */
    private fun startFinAppGame(request: RemoteFinAppletRequest, mainActivity: DetailMiddleActivity) {
        val fm: FragmentManager = supportFragmentManager
        var gameMenuDialog: GameMenuDialog? = null
        if (GameCacheConfig.cacheEnabled) {
            val bean = gameBean!!
            val dialog = GameMenuDialog.create2(bean)
            gameMenuDialog = dialog
            dialog.setDismissListener(object : GameMenuDialog.DismissListener {
                override fun cancel() {
                    setLoadingState(false)
                    componentHolder?.destroy()
                    componentHolder = null
                }
            })
        }
        FinAppClient.appletApiManager.startComponent(this@DetailMiddleActivity, request,
            object : GameCallback {
                override fun onComponentCreated(componentHolder: ComponentHolder) {
                    // Stored so the dismiss paths and onDestroy can destroy the component.
                    this@DetailMiddleActivity.componentHolder = componentHolder
                    LogUtils.d(logTag, "小组件创建成功")
                }

                override fun onContentLoaded() {
                    LogUtils.d(logTag, "页面加载成功")
                }

                override fun onError(code: Int, msg: String?) {
                    LogUtils.d(logTag, "小组件加载失败, 小游戏未适配")
                    // Error callbacks post to the main thread before touching views.
                    mainHandler.post { setLoadingState(false) }
                }

                override fun onGameDestroy() {
                    LogUtils.d(logTag, "dialog game onGameDestroy")
                    setLoadingState(false)
                }

                override fun onGameDownloadError(error: Int, msg: String?) {
                    LogUtils.d(logTag, "dialog game onGameDownloadError $error $msg")
                    mainHandler.post { setLoadingState(false) }
                }

                override fun onGameDownloadProgress(total: Int, written: Int) {
                    LogUtils.d(logTag, "dialog game onGameStartProgress total $total written $written")
                    mainHandler.post {
                        // Percent of bytes written, clamped to 3..99: 512 of 2048 gives 25. A
                        // total of 0 makes the double division Infinity (clamped to 99) or, with 0
                        // written, NaN, which toInt turns into 0 and the clamp raises to 3.
                        val progress = min(99, max((written * 100.0 / total).toInt(), 3))
                        binding.pbProgress.progress = progress
                        binding.tvProgress.text = "${progress}%"
                    }
                }

                override fun onGameDownloadSuccess() {
                    LogUtils.d(logTag, "dialog game onGameDownloadSuccess")
                }

                override fun onGameDrawFrame() {
                    LogUtils.d(logTag, "dialog game onGameDrawFrame")
                    // The first drawn frame ends the loading state after 300 ms.
                    mainHandler.postDelayed({
                        setLoadingState(false)
                    }, 300)
                }

                override fun onGameRunning() {
                    LogUtils.d(logTag, "dialog game onGameRunning")
                }

                override fun onGameViewCreated(view: View, config: JSONObject) {
                    LogUtils.d(logTag, "加载成功 $config")
                    mainHandler.post {
                        binding.pbProgress.progress = 100
                        binding.tvProgress.text = "100%"
                        // With no bean bound, the created view is never shown.
                        if (gameBean != null) {
                            if (GameCacheConfig.cacheEnabled) {
                                gameMenuDialog?.show(fm, "MiniProgramFragment")
                                // A zero-delay post defers setCustomView to a later main-loop
                                // pass, after show has queued its fragment transaction.
                                mainHandler.postDelayed({
                                    gameMenuDialog?.setCustomView(view)
                                    view.visibility = View.VISIBLE
                                }, 0)
                            } else {
                                showGameView(view)
                            }
                        }
                    }
                }

                override fun onSuccess(data: String?) {
                    LogUtils.d(logTag, "小组件加载成功, 小游戏未适配")
                }
            })
    }

    /**
     * Width starts as the app screen width and becomes the shorter side in landscape, with the
     * window anchored bottom-centre; setLayout then sets the final size. Example on 1080×2340:
     * landscape from share gives 1080 (r) wide, landscape otherwise 2340 (l), and portrait fills
     * both dimensions.
     */
    private fun formatDialogStyle(sheetDialog: AppCompatDialog?, isLand: Boolean, isCutout: Boolean, isFromShare: Boolean) {
        LogUtils.d("formatDialogStyle:",ScreenUtils.getAppScreenWidth(),ScreenUtils.getAppScreenHeight())
        val window = sheetDialog?.window
        val params = window?.attributes.apply {
            this?.width = ScreenUtils.getAppScreenWidth()
        }
        if(isLand) {
            params?.width = ScreenUtils.getAppScreenHeight().coerceAtMost(ScreenUtils.getAppScreenWidth())
        }
        params?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        sheetDialog?.window?.attributes = params

        val statusHeight = getStatusBarHeight(this)
        val screenHeight = ScreenUtils.getAppScreenHeight()
        val maxDialogHeight = if (isLand) ScreenUtils.getAppScreenHeight().coerceAtMost(ScreenUtils.getAppScreenWidth()) else screenHeight


        val r = ScreenUtils.getAppScreenHeight().coerceAtMost(ScreenUtils.getAppScreenWidth())
        val l = ScreenUtils.getAppScreenHeight().coerceAtLeast(ScreenUtils.getAppScreenWidth())


        if(isLand) {
            when (isFromShare) {
                true -> { sheetDialog?.window?.setLayout(r, ViewGroup.LayoutParams.MATCH_PARENT) }
                false -> { sheetDialog?.window?.setLayout(l, ViewGroup.LayoutParams.MATCH_PARENT) }
            }
        }
        else {
            sheetDialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Binds whatever gameBean holds; with a null bean nothing changes.
     */
    private fun bindGameDetail(isRefresh: Boolean) {
        gameBean?.run {

            try {
                labelList = this.game_type
                binding.rvDetailLabels.adapter = labelAdapter
                labelAdapter.setList(labelList)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A screen value of 1 uses the adapter's default layout; any other value uses the wide
            // layout.
            if (screen == 1) {
                imageAdapter.applyDefaultLayout()
            } else {
                imageAdapter.applyWideLayout()
            }

            // transformGameBean joins the slider URLs with "|", and this split recovers them; an
            // empty images string yields one empty entry.
            val urlSplit = images.split("|")
            val urlList = urlSplit.toMutableList()
            // The image list is only rebuilt when its size changes, so a refresh with the same
            // number of URLs keeps the current entries.
            if (imageList.size == 0 || imageList.size != urlList.size) {
                imageList.clear()
                urlList.forEachIndexed { index, str ->
                    imageList.add(ImageBean(index.toLong(), str))
                }
                binding.rvDetailImages.adapter = imageAdapter
                imageAdapter.setList(imageList)
            }

            binding.tvDetailTitle.text = game_title
            binding.tvDetailDescribe.text = game_describe
            binding.tvDetailInfo.visibility = View.INVISIBLE
            // A follow value of 1 marks the follow icon as selected.
            binding.ivDetailFollow.isSelected = follow == 1

            // The blurred background and the head image both load from icon.
            ImageLoader2.loadBlur(binding.ivDetailBlurBg, icon)
            ImageLoader2.loadPlain(binding.ivDetailGameHead, icon)

            ytblink
        }
    }

    /**
     * Looks up the platform status_bar_height dimension and returns 0 when the resource is not
     * found.
     */
    private fun getStatusBarHeight(context: Context): Int {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * The listener is cleared before loading about:blank so the blank page raises no callbacks
     * here, and the handler is cleared so queued progress or report work can't run afterwards.
     */
    private fun onRelease() {
        val webView = WebViewHolder.lazyWebView
        webView.webViewListener(null)
        mainHandler.removeCallbacksAndMessages(null)
        webView.loadUrl("about:blank")
    }

    /**
     * Tracks the menu click, then shows the recommendation dialog and logs a
     * RecommendationGameExposure event. Exceptions are only printed.
     */
    fun showMoreMenu(game: GamesBean) {
       try {
          val params = mutableMapOf<String, Any>()
           params["game_id"] = game.code ?: ""
           params["game_name"] = EventTracker.getShenceGameName(game)
           EventTracker.trackEvent("menu_click", params)
           EventTracker.logFirebaseSimpleEvent(APP.context, "game_menu")
           // Falls back to the cached recommendations; when both are empty it returns before
           // showing a dialog or logging exposure.
           if (shareList.isEmpty()) {
               val recommendList = AppStorage.getGamePlayRecom()
               if (recommendList.isEmpty()) return
               shareList = recommendList.toMutableList()
           }
           if (moreDialog == null) {
               // Portrait games use RecommendDialog and others RecommendDialog2 on API 26 (Oreo)
               // and above; older versions use GameDetailDialog2 with the landscape flag set for
               // non-portrait games.
               val dialog = if (game.isPortrait) {
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                       RecommendDialog(this, game, shareList, false, false)
                   } else {
                       GameDetailDialog2(this, game, shareList, false, false, false)
                   }
               } else {
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                       RecommendDialog2(this, game, shareList, false, false)
                   } else {
                       GameDetailDialog2(this, game, shareList, false, true, false)
                   }
               }
               moreDialog = dialog
               dialog.setOnDismissListener { onMoreDialogDismiss(it) }
               if (moreDialog != null) {
                   hideStatusBarForGameDialog()
               }
               moreDialog?.show()
           }
           else {
               // An existing dialog is only shown again when hidden, so it keeps the list it was
               // built with.
               if (!moreDialog!!.isShowing) {
                   if (moreDialog != null) {
                       hideStatusBarForGameDialog()
                   }
                   moreDialog!!.show()
               }
           }

           // The card and target-game fields are left blank; only the previous-game fields and the
           // shence context are filled, with empty or zero defaults when shence is null.
           val recPar = mutableMapOf<String, Any?>()
           recPar["card_id"] = ""
           recPar["game_id"] = ""
           recPar["game_name"] = ""
           recPar["game_position"] = ""
           recPar["prev_game_id"] = game.code
           recPar["prev_game_name"] = EventTracker.getShenceGameName(game)
           recPar["current_page"] = game.shence?.current_page ?: ""
           recPar["previous_page"] = game.shence?.previous_page ?: ""
           recPar["channel"] = game.shence?.channel ?: ""
           recPar["tab_name"] = game.shence?.tab_name ?: ""
           recPar["category_number"] = game.shence?.category_number ?: 0
           recPar["group_number"] = game.shence?.group_number ?: 0

           EventTracker.trackEvent("RecommendationGameExposure", recPar)
           LogUtils.e("Game 推荐页曝光..", recPar.toString())
       }
       catch (e: Exception) {
           e.printStackTrace()
       }
    }

    /**
     * Builds the share menu once; later calls reshow it only when hidden. The layout is applied
     * after each show, and the landscape flag comes from the game's orientation.
     */
    fun showShareMenu(game: GamesBean) {
        val params = mutableMapOf<String, Any>()
        params["game_id"] = game.code ?: ""
        params["game_name"] = EventTracker.getShenceGameName(game)
        EventTracker.trackEvent("menu_click", params)
        val isLand = !game.isPortrait
        if (shareDialog == null) {
            shareDialog = GameDetailMenuDialog(this, game).apply {
                this.setOnDismissListener { onShareDialogDismiss(it) }
                this.show()
            }
            formatDialogStyle(shareDialog, isLand, isLandscapeShare, true)
        } else if (!shareDialog!!.isShowing) {
            // A reshow replaces the dismiss listener with onShareDialogDismissAgain, which also
            // hides the status bar again.
            shareDialog!!.setOnDismissListener { onShareDialogDismissAgain(it) }
            shareDialog!!.show()
            formatDialogStyle(shareDialog, isLand, isLandscapeShare, true)
        }
    }

    /**
     * Returns true when the close is intercepted. With retainEnabled and a finished load, the
     * first close while no recommendation dialog counts as showing and nothing is pending shows
     * recommendations, sets moreDialogPending and returns true; a close while pending clears the
     * flag and returns false.
     */
    fun close(isFromMenu: Boolean, isLoadFinished: Boolean): Boolean {
        if (isFromMenu) {
            val params = mutableMapOf<String, Any>()
            params["game_id"] = gameBean?.code ?: ""
            params["game_name"] = EventTracker.getShenceGameName(gameBean)
            params["type"] = if (firstLoad) "gameing" else "loading"
            EventTracker.trackEvent("menu_close_click", params)
        }
        if (retainEnabled && isLoadFinished) {
            if (!isShowMoreDialog() && !moreDialogPending && firstLoad) {
                gameBean?.let { showMoreMenu(it) }
                moreDialogPending = true
                return true
            }
            moreDialogPending = false
        }
        return false
    }

    fun dismissMoreDialog() {
        moreDialog?.dismiss()
    }

    fun dismissShareDialog() {
        shareDialog?.dismiss()
    }

    fun isShowMoreDialog(): Boolean {
        // An empty shareList also counts as showing, so close never intercepts when there is
        // nothing to recommend.
        return moreDialog?.isShowing == true || shareList.isEmpty()
    }

    fun isShowShareDialog(): Boolean {
        // Returns a constant false, which sends the capsule menu click to its share-menu branch.
        return false
    }

    /**
     * Hosts the game view in a transparent, full-screen, untitled dialog; the view is added to
     * llContainer after show, and bindCapsuleActions wires the menu, close and back handling.
     */
    fun showGameView(view: View) {
        val dialog = Dialog(this)
        gameDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_game)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val params = attributes
            params.gravity = Gravity.CENTER
            attributes = params
        }
        bindCapsuleActions(dialog)
        val panel = dialog.findViewById<RelativeLayout>(R.id.llContainer)
        dialog.setOnDismissListener {  onGameDialogDismiss(dialog, it) }
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        panel?.addView(view)
        view.visibility = View.VISIBLE
        ImmersionBar.with(this, dialog)
            .statusBarDarkFont(true, 0.2f)
            .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
            .init()
    }

    /**
     * Maps GoodsBean to GamesBean by position: null text becomes "", slider URLs are joined with
     * "|" for bindGameDetail to split, a logo ending in ".gif" gives "" in that slot, item.code
     * fills two slots, and a game_engine of "1" gives true.
     */
    fun transformGameBean(item: GoodsBean): GamesBean {
        return GamesBean(
            item.name ?: "",
            item.logo ?: "",
            item.slider?.joinToString("|") ?: "",
            item.cover ?: "",
            "",
            item.remark ?: "",
            item.logo?.takeIf { !it.endsWith(".gif") } ?: "",
            item.remark ?: "",
            item.screen,
            0,
            item.code,
            0,
            item.is_favor,
            item.link ?: "",
            item.mark ?: arrayListOf(),
            false,
            false,
            item.code,
            item.num_read,
            item.num_score,
            item.ytblink,
            goodsBean?.shenceParams,
            item.game_engine == "1"
        ).also {
            // A non-empty English name is copied onto this activity's goodsBean and its shence
            // params, not onto the item passed in.
            if (!TextUtils.isEmpty(item.name_en)) {
                goodsBean?.name_en = item.name_en
                goodsBean?.shenceParams?.game_name = item.name_en
            }
        }
    }

    companion object Launcher {
        /**
         * The item travels as the "bean" extra that initView reads; FLAG_ACTIVITY_NEW_TASK lets a
         * non-Activity context start the screen.
         */
        fun start(context: Context, item: GoodsBean) {
            val intent = Intent(context, DetailMiddleActivity::class.java)
            intent.putExtra("bean", item)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}

// ContentLayoutBinding (dialog_bottom_sheet2, shared with GameDetailDialog) under the names this
// screen uses.
private val ContentLayoutBinding.ivDetailBack get() = backButton
private val ContentLayoutBinding.ivDetailShare get() = shareButton
private val ContentLayoutBinding.ivDetailBlurBg get() = coverImage
private val ContentLayoutBinding.ivDetailGameHead get() = avatarImage
/**
 * iconImage holds the follow state through isSelected.
 */
private val ContentLayoutBinding.ivDetailFollow get() = iconImage
private val ContentLayoutBinding.tvDetailTitle get() = subtitleText
private val ContentLayoutBinding.tvDetailInfo get() = countText
private val ContentLayoutBinding.tvDetailDescribe get() = titleText
private val ContentLayoutBinding.rvDetailLabels get() = bottomList
private val ContentLayoutBinding.rvDetailImages get() = topList
private val ContentLayoutBinding.flDetailAdContainer get() = leftFrame
private val ContentLayoutBinding.llLoading get() = infoLayout
private val ContentLayoutBinding.pbProgress get() = progressBar
private val ContentLayoutBinding.tvProgress get() = ratingText
/**
 * tagText is the play button; its tag_text id is what onToolbarClick matches to start a game.
 */
private val ContentLayoutBinding.btnStartPlay get() = tagText
