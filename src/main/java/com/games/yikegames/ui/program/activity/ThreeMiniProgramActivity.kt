/*
 * Runs one mini game inside a shared web view taken from WebViewHolder, covering it with a loading
 * overlay and a timed progress bar. initView attaches the web view and shows the overlay. initData
 * then reads the game, wires the capsule buttons and event bus listeners, loads game.compressed
 * and starts an 18-second countdown. The webViewListener callbacks call finishLoadingIfReady,
 * which hides the overlay only once a timer has reported 99%; until then it starts a 2-second
 * countdown that calls back at 99%. The timers share countDownTimer and isLoadFinish with the
 * activity, and only the newest timer runs.
 */
package com.games.yikegames.ui.program.activity

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.ThreadUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseMiniActivity
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.FinProgressView2
import com.games.yikegames.uitl.ImageLoader2
import com.games.yikegames.widget.load.PlaceHolderView
import com.games.yikegames.widget.webview.RobustWebView
import com.games.yikegames.widget.webview.WebViewListener
import com.jeremyliao.liveeventbus.LiveEventBus

import app.binding.ActivityMiniBinding
import app.config.WebNavigator
import app.session.GameCache
import app.util.WebViewHolder

class ThreeMiniProgramActivity : BaseMiniActivity<ActivityMiniBinding>(R.layout.activity_mini_program_v2) {
    /**
     * Makes shenceGameStart run at most once per activity, on the first finished page that is not
     * about:blank.
     */
    private var pageLoaded = false //页面是否加载
    private var loadStartNanos = 0L // 加载开始时间 纳秒
    /**
     * Replaced on every startCountDown call, so callers check isInitialized before they cancel it.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Written on every progress tick: true only while the reported percent is exactly 99.
     */
    private var isLoadFinish = false
    override var startTimeStamp = 0L

    /**
     * Ticks every 50 ms for countDown ms. FinProgressView2 turns the total and remaining time into
     * a percent and passes it to the lambda below.
     */
    inner class ProgressCountDownTimer(
        private val countDown: Long,
        private val activity: ThreeMiniProgramActivity,
        private val progressView: FinProgressView2?,
        private val isShowPage: Boolean = false,
    ) : CountDownTimer(countDown, 50) {
        override fun onTick(millisUntilFinished: Long) {
            try {
                // The timer ticks are posted through the activity's innerHandler, because they
                // touch views.
                activity.innerHandler.post {
                    progressView?.visibility = View.VISIBLE
                    progressView?.updateProgress(countDown, millisUntilFinished) {
                        activity.findViewById<TextView>(R.id.tv_progress_per).text = " ($it%)"
                        activity.isLoadFinish = it == 99
                        // isShowPage is true only for the 2-second timer that finishLoadingIfReady
                        // starts. So the first 18-second timer only records 99 and never closes
                        // the overlay by itself.
                        if (it >= 99 && isShowPage)
                            activity.finishLoadingIfReady()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Nothing happens at the end; the overlay stays until a page finish arrives through
         * finishLoadingIfReady.
         */
        override fun onFinish() {

        }
    }

    private val webViewListener: WebViewListener = object : WebViewListener {
        override fun onPageError(view: RobustWebView, errorCode: Int, description: String?, failingUrl: String?) {
            super.onPageError(view, errorCode, description, failingUrl)
            // Errors are ignored after the game-end event has been uploaded, and also for a null
            // failing URL or about:blank.
            if (isUploadShenceGameEnd) return
            if (failingUrl == null || failingUrl == "about:blank") return
            LogUtils.e("h5页面加载失败！", game.game_title, game.compressed)
            val properties = HashMap<String, String>()
            properties["refresh_type"] = "h5"
            properties["game_id"] = game.code ?: ""
            properties["game_name"] = EventTracker.getShenceGameName(game)
            properties["type"] = "h5"
            EventTracker.trackEvent("app_refresh_show", properties)
            binding.layoutLoadError.visibility = View.VISIBLE
            // Retry reloads the game URL, restarts the 18-second timer and puts the loading
            // overlay and close-only capsule back. The same analytics map is reused for the click
            // event.
            findViewById<View>(R.id.expired_refresh_again_ll).setOnClickListener {
                EventTracker.trackEvent("app_refresh_click", properties)
                view.loadUrl(game.compressed)
                startCountDown(countDown = 18000)
                binding.clGameLoad.visibility = View.VISIBLE
                binding.capsule.setCloseOnly(true)
                binding.layoutLoadError.visibility = View.GONE
            }
        }

        override fun onProgressChanged(view: RobustWebView, newProgress: Int) {
            // mProcess belongs to the base activity and keeps the latest web progress value.
            mProcess = newProgress
            val pro = findViewById<FinProgressView2>(R.id.fin_progress_view)
            pro?.visibility = View.VISIBLE
        }

        override fun onReceivedTitle(view: RobustWebView, title: String) {
        }

        override fun onPageFinished(view: RobustWebView, url: String) {
            // This runs before the about:blank check, so a blank page also moves the overlay
            // toward closing and updates startTimeStamp.
            finishLoadingIfReady()
            startTimeStamp = System.nanoTime() //页面加载结束，记录时间戳
            if (url == "about:blank") {
                return
            }
            if (!pageLoaded) {
                pageLoaded = true
                shenceGameStart(game)
            }
        }

        override fun onPageStarted(view: RobustWebView, url: String) {
            super.onPageStarted(view, url)
            if (url == "about:blank") {
                return
            }
            // When game.compressed is set and the page is that URL, the mini bar is hidden and the
            // capsule shows. Any other URL switches to the back-button bar.
            val isLoadLocalHtml = if (!TextUtils.isEmpty(game.compressed)) url == game.compressed else false
            setMiniBarVisible(!isLoadLocalHtml)
        }

        override fun onPageShowError(view: RobustWebView?, url: String?, isShowLoading: Boolean) {
            super.onPageShowError(view, url, isShowLoading)
        }
    }

    /**
     * Example: the page finishes at 5 s while the 18-second timer is near 27%. isLoadFinish is
     * false, so a 2-second timer with isShowPage starts. Its tick at 99% calls back here, and now
     * the overlay hides and the capsule gets all its buttons.
     */
    private fun finishLoadingIfReady() {
        if (isUploadShenceGameEnd) return
        if (isLoadFinish) {
            binding.clGameLoad.visibility = View.GONE
            binding.capsule.setCloseOnly(false)
        } else startCountDown(2000, true)
    }

    private fun startCountDown(countDown: Long = 18000, isShowPage: Boolean = false) {
        val progressView =
            findViewById<FinProgressView2>(R.id.fin_progress_view)
        // The old timer is cancelled first so that two timers never drive the same progress view.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
        countDownTimer = ProgressCountDownTimer(countDown, this, progressView, isShowPage)
        countDownTimer.start()
    }


    private fun loadAppHeader(appTitle: String, appAvatarUrl: String) {
        try {
            // The bitmap callback may arrive off the main thread; in that case the image is posted
            // to this main-looper handler.
            val uiHandler = Handler(Looper.getMainLooper())
            findViewById<TextView>(R.id.tv_app_name).text = appTitle
            ImageLoader.get(APP.context)
                .load(appAvatarUrl, object : BitmapCallback {
                    override fun onLoadSuccess(result: Bitmap) {
                        try {
                            val ivAvatar = findViewById<RoundedImageView>(R.id.iv_avatar)
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                ivAvatar.setImageBitmap(result)
                            } else {
                                uiHandler.post { ivAvatar.setImageBitmap(result) }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onLoadFailure() {
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 创建快捷方式
     */
    fun createShortcut() {
        // Pinning is allowed only while fewer than 4 shortcuts are pinned; otherwise a toast
        // shows.
        val shortcutManager = getSystemService(ShortcutManager::class.java)
        if (shortcutManager.pinnedShortcuts.count() < 4) {
            if (shortcutManager!!.isRequestPinShortcutSupported) {
                val shortcutIntent = Intent(APP.context, ThreeMiniProgramActivity::class.java)
                // This changes the current game's shence object too, not only the copy serialized
                // into the shortcut intent.
                game.shence?.activity_source = "shortcut"
                shortcutIntent.putExtra(WebNavigator.gameKey, GsonUtils.toJson(game))
                shortcutIntent.action = Intent.ACTION_VIEW
                // Using game.id as the shortcut id ties each pinned shortcut to one game. The icon
                // is a snapshot of whatever ivMiniLogo shows right now.
                val pinShortcutInfo = ShortcutInfo.Builder(APP.context, game.id.toString())
                    .setShortLabel(game.game_title)
                    .setIcon(Icon.createWithBitmap(ImageUtils.view2Bitmap(binding.ivMiniLogo)))
                    .setIntent(shortcutIntent)
                    .build()
                val pinnedShortcutCallbackIntent =
                    shortcutManager.createShortcutResultIntent(pinShortcutInfo)
                // Request code 0 with FLAG_IMMUTABLE wraps the system's result intent as the
                // confirmation callback.
                val successCallback = PendingIntent.getBroadcast( /* context */
                    APP.context,  /* request code */
                    0,  /* intent */
                    pinnedShortcutCallbackIntent,  /* flags */
                    PendingIntent.FLAG_IMMUTABLE
                )
                shortcutManager.requestPinShortcut(
                    pinShortcutInfo,
                    successCallback.intentSender
                )
            }
        }else{
            APP.eventViewModel.showToast(getString(R.string.string_desktop_at_most_4_games))
        }
    }

    override fun initData() {

        if (ObjectUtils.isNotEmpty(intent)) {
            // A missing extra becomes the string "null", which Gson turns into null, so the game
            // then comes from GameCache.
            game = GsonUtils.fromJson(
                intent.getStringExtra(WebNavigator.gameKey).toString(),
                GamesBean::class.java
            ) ?: GameCache.getGame()!!
        }
        initDialog(true, game)
        ImageLoader2.loadPlain(binding.ivMiniLogo,game.icon)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ the recents entry uses the title and a bitmap taken from ivMiniLogo one
            // second later.
            ThreadUtils.runOnUiThreadDelayed({
                setTaskDescription(
                    ActivityManager.TaskDescription(
                        game.game_title,
                        ImageUtils.view2Bitmap(binding.ivMiniLogo)
                    )
                )
            }, 1000)
        }
        LogUtils.e("添加记录3")
        binding.capsule.setOnMenuClickListener {
            EventTracker.logFirebaseSimpleEvent(APP.context, "game_menu")
            // Each menu tap switches between the two dialogs: an open share dialog gives way to
            // the more dialog; otherwise any open more dialog closes and the share dialog opens.
            if (isShowShareDialog()) {
                dismissShareDialog()
                showMoreDialog()
            } else {
                if (isShowMoreDialog()) {
                    dismissMoreDialog()
                }
                showShareDialog()
            }
        }
        binding.capsule.setOnCloseClickListener {
            close(true)
        }
        // The listener is set before loadUrl so that the first page callbacks reach it.
        webView?.webViewListener(webViewListener)
        webView?.loadUrl(game.compressed)
        startCountDown()
        loadStartNanos = System.nanoTime()
        // Desktop shortcut requests are observed only on API 26+, where ShortcutManager pinning
        // exists. Both bus events act only when the game id matches this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LiveEventBus.get<GamesBean>("event_game_desktop")
                .observe(this) {
                    if (it.id == game.id) {
                        createShortcut()
                    }
                }
        }
        LiveEventBus
            .get<GamesBean>("event_game_refresh")
            .observe(this) {
                if (it.id == game.id) {
                    webView?.reload()
                }
            }
        binding.tvGameTitle.text = game.game_title
        binding.tvGameTitle.setOnClickListener {
            showGoodsDetailPage(true, game)
        }
        loadAppHeader(game.game_title, game.icon)
    }

    /**
     * True means inner-page mode: the back button shows and the logo area turns INVISIBLE (it
     * keeps its space) while the capsule goes. False restores the logo area and capsule.
     */
    fun setMiniBarVisible(show: Boolean) {
        if (show) {
            binding.btnBack.visibility = View.VISIBLE
            binding.btnBack.setOnClickListener {
                handleBack()
                // The bar is hidden right after going back; the next onPageStarted decides it
                // again from the new URL.
                setMiniBarVisible(false)
            }
            binding.miniLogoArea.visibility = View.INVISIBLE
            binding.capsule.visibility = View.GONE
        } else {
            binding.miniLogoArea.visibility = View.VISIBLE
            binding.capsule.visibility = View.VISIBLE
            binding.btnBack.visibility = View.GONE
        }
    }

    fun handleBack(){
        // Web history is used only while the back button is visible; otherwise the game is
        // released through onRelease.
        if (webView != null && webView!!.canGoBack() && binding.btnBack.visibility == View.VISIBLE){
            webView?.goBack()
        } else {
            onRelease()
        }
    }

    override fun initView() {
        setMarginTopEqualStatusBarHeight(binding.clMiniSpace, true)
        BarUtils.setStatusBarVisibility(this, false)
        val linearLayout = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ConvertUtils.dp2px(29f)
        )
        // Sets the mini bar to full width and a fixed height of 29 dp.
        binding.vMiniBar.layoutParams = linearLayout
        // The web view is shared. Its old parent is emptied first, because addView fails on a view
        // that still has a parent.
        webView = WebViewHolder.lazyWebView
        if (WebViewHolder.lazyWebView.getWebView().parent is ViewGroup) {
            (WebViewHolder.lazyWebView.getWebView().parent as ViewGroup).removeAllViews()
        }
        binding.webContainer.addView(webView?.getWebView())
        webView?.let {
            initH5Ad(it, binding.flGameBannerTop, binding.flGameBannerBottom)
        }

        // Starting state: overlay shown, capsule limited to close, error layout hidden until
        // onPageError.
        binding.clGameLoad.visibility = View.VISIBLE
        binding.capsule.setCloseOnly(true)
        binding.layoutLoadError.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_expired_top).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundResource(R.drawable.shape_f_0f2036_5)
        }
        findViewById<PlaceHolderView>(R.id.expired_cl_game_round)
            .show()
        findViewById<PlaceHolderView>(R.id.expired_cl_game_one)
            .show()
        findViewById<PlaceHolderView>(R.id.expired_cl_game_two)
            .show()
    }

    override fun onDestroy() {
        // The timer is cancelled before teardown so its ticks stop posting to the activity's
        // views.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
        super.onDestroy()
        LogUtils.e("Mp process is destroy")
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            // Back goes back in the web view only in inner-page mode with history; that press is
            // consumed. Otherwise close() runs and the event still goes to super.
            if (webView != null && webView!!.canGoBack() && binding.btnBack.visibility == View.VISIBLE){
                webView?.goBack()
                return true
            }
            close()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Gives the base activity the frame that holds the game's loading ad.
     */
    override val adViewContainer: FrameLayout get() = binding.flGameAdLoad

}
