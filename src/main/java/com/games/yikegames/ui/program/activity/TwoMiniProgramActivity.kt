/*
 * Hosts one H5 game in a shared web view and covers it with a timed loading overlay until the page
 * counts as ready. initData reads the game from the launch intent or the game cache. It then wires
 * the capsule menu, event-bus observers and PageListener, and either loads the game URL under an
 * 18-second progress timer or treats the game as already loaded. PageListener sends page start,
 * finish and error events to the back-arrow mode, the load check and a refresh panel.
 * ProgressTimer animates the progress view and sets progressFull, which checkLoadProgress, the
 * close button and the back key all read.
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
import com.games.yikegames.uitl.FinProgressView2
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2
import com.games.yikegames.widget.load.PlaceHolderView
import com.games.yikegames.widget.webview.RobustWebView
import com.games.yikegames.widget.webview.WebViewListener
import com.jeremyliao.liveeventbus.LiveEventBus

import app.binding.ActivityMiniBinding
import app.config.GameCacheConfig
import app.config.WebNavigator
import app.session.GameCache
import app.util.WebViewHolder

class TwoMiniProgramActivity : BaseMiniActivity<ActivityMiniBinding>(R.layout.activity_mini_program_v2) {

    /**
     * Reset to System.nanoTime() when the game starts and again on every finished page load.
     */
    override var startTimeStamp: Long = 0
    /**
     * Keeps shenceGameStart to one call per activity, even when several pages finish loading.
     */
    private var gameStarted = false
    /**
     * Becomes true when the timer reports 99%, or at once when the game skips loading; it hides
     * the overlay and is passed to close as the load-finished state.
     */
    private var progressFull = false
    /**
     * Only one timer runs at a time, because startProgressTimer cancels the previous one first.
     */
    private var progressTimer: CountDownTimer? = null
    private val pageListener = PageListener()

    override fun initData() {
        if (ObjectUtils.isNotEmpty(intent)) {
            // When parsing gives null the cached game is used, and the !! throws if that is null
            // too; an absent extra turns into the text null through toString.
            game = GsonUtils.fromJson(
                intent.getStringExtra(WebNavigator.gameKey).toString(),
                GamesBean::class.java
            ) ?: GameCache.getGame()!!
        }
        initDialog(true, game)
        ImageLoader2.loadImage(binding.ivMiniLogo, game.icon)
        if (Build.VERSION.SDK_INT >= 28) {
            // The task icon is a snapshot of ivMiniLogo taken one second later, so it shows
            // whatever the image loader has drawn by then.
            ThreadUtils.runOnUiThreadDelayed({
                setTaskDescription(
                    ActivityManager.TaskDescription(
                        game.game_title, ImageUtils.view2Bitmap(binding.ivMiniLogo)
                    )
                )
            }, 1000)
        }

        binding.capsule.apply {
            // Switches between the two dialogs: if the share dialog is open it is replaced by the
            // more dialog; otherwise any open more dialog is closed and the share dialog is shown.
            setOnMenuClickListener {
                EventTracker.logFirebaseSimpleEvent(APP.context, "game_menu")
                if (isShowShareDialog()) {
                    dismissShareDialog()
                    showMoreDialog()
                } else {
                    if (isShowMoreDialog()) dismissMoreDialog()
                    showShareDialog()
                }
            }
            setOnCloseClickListener {
                close(true, progressFull)
            }
        }

        webView?.webViewListener(pageListener)

        // With filtering set, the entry URL is loaded under an 18000 ms timer. Otherwise the flag
        // is set for later launches and nothing is loaded; progressFull = true makes
        // checkLoadProgress hide the overlay at once.
        if (GameCacheConfig.filtering) {
            startProgressTimer(18 * 1000L)
            webView?.loadUrl(game.compressed)
        } else {
            GameCacheConfig.filtering = true
            progressFull = true
            checkLoadProgress()
            startTimeStamp = System.nanoTime()
            gameStarted = true
            shenceGameStart(game)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Pinned shortcuts need ShortcutManager.requestPinShortcut, which exists from API 26.
            LiveEventBus.get<GamesBean>("event_game_desktop")
                .observe(this@TwoMiniProgramActivity) { bean ->
                    if (bean.id == game.id) {
                        addShortcut()
                    }
                }
        }
        // Each game screen observes the same key, so the id check limits the reload to this game.
        LiveEventBus.get<GamesBean>("event_game_refresh")
            .observe(this@TwoMiniProgramActivity) { bean ->
                if (bean.id == game.id) {
                    webView?.reload()
                }
            }
        binding.tvGameTitle.text = game.game_title
        binding.tvGameTitle.setOnClickListener {
            showGoodsDetailPage(true, game)
        }
        loadAppIcon(game.game_title, game.icon)
    }

    override fun initView() {
        setMarginTopEqualStatusBarHeight(binding.clMiniSpace, true)
        BarUtils.setStatusBarVisibility(this, false)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(29f))
        binding.llTopBar.setLayoutParams(params)

        // The web view is shared through WebViewHolder, and a View can have only one parent; it is
        // detached from its old container, along with any siblings, before addView, which would
        // otherwise throw.
        val holder = WebViewHolder
        webView = holder.lazyWebView
        if ((holder.lazyWebView.getWebView().parent) is ViewGroup) {
            val parent = holder.lazyWebView.getWebView().parent
            (parent as ViewGroup).removeAllViews()
        }
        binding.flWebContainer.addView(webView?.getWebView())

        webView?.let {
            initH5Ad(it, binding.flGameBannerTop, binding.flGameBannerBottom)
        }
        // Starts in the loading state: overlay shown, capsule limited to close, refresh panel
        // hidden.
        binding.clGameLoad.visibility = View.VISIBLE
        binding.capsule.setCloseOnly(true)
        binding.clRefresh.visibility = View.GONE
        findViewById<ImageView>(R.id.ivLoadBg).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundResource(R.mipmap.icon_mine_head_bg)
        }
        findViewById<PlaceHolderView>(R.id.pvAdBanner).show()
        findViewById<PlaceHolderView>(R.id.pvBottomBanner).show()
        findViewById<PlaceHolderView>(R.id.pvTopBanner).show()
    }

    /**
     * The bitmap callback may arrive off the main thread, so the view update is posted to a
     * main-looper handler in that case; load failures are ignored.
     */
    private fun loadAppIcon(appTitle: String, appAvatarUrl: String) {
        try {
            val handler = Handler(Looper.getMainLooper())
            findViewById<TextView>(R.id.tvTitle).text = appTitle
            ImageLoader.get(APP.context)
                .load(appAvatarUrl, object : BitmapCallback {
                    override fun onLoadSuccess(b: Bitmap) {
                        try {
                            val ivNewIcon = findViewById<RoundedImageView>(R.id.ivMiniIcon)
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                ivNewIcon.setImageBitmap(b)
                            } else {
                                handler.post {
                                    ivNewIcon.setImageBitmap(b)
                                }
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

    private fun showRefreshPanel() {
        try {
            // The same parameter map is sent with both the show event and the click event.
            val param = hashMapOf<String, String>()
            param["refresh_type"] = "h5"
            param["game_id"] = game.code.orEmpty()
            param["game_name"] = EventTracker.getShenceGameName(game)
            param["type"] = "h5"
            EventTracker.trackEvent("app_refresh_show", param)

            binding.clRefresh.visibility = View.VISIBLE
            // Retry puts the screen back into its first loading state: reload the entry URL,
            // restart the 18-second timer, show the overlay and hide the panel.
            findViewById<View>(R.id.btnRefresh).setOnClickListener {
                EventTracker.trackEvent("app_refresh_click", param)
                webView?.loadUrl(game.compressed)
                startProgressTimer(18 * 1000L)
                binding.clGameLoad.visibility = View.VISIBLE
                binding.capsule.setCloseOnly(true)
                binding.clRefresh.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing once the game-end event has been uploaded. Otherwise it hides the overlay if
     * progressFull is set. If not, it runs a 2-second timer whose tick calls back here at 99%, so
     * the overlay goes away only after the bar fills.
     */
    private fun checkLoadProgress() {
        if (isUploadShenceGameEnd) {
            return
        }
        if (progressFull) {
            binding.clGameLoad.visibility = View.GONE
            binding.capsule.setCloseOnly(false)
        } else {
            startProgressTimer(2 * 1000L, true)
        }
    }

    /**
     * With the default isShowPage = false the timer only animates the bar and never calls
     * checkLoadProgress.
     */
    private fun startProgressTimer(countDown: Long, isShowPage: Boolean = false) {
        val mpProgressView = findViewById<FinProgressView2>(R.id.mpProgressView)
        progressTimer?.cancel()
        progressTimer = ProgressTimer(countDown, this, mpProgressView, isShowPage)
        progressTimer!!.start()
    }

    private inner class PageListener : WebViewListener {

        override fun onPageStarted(webView: RobustWebView, url: String) {
            super.onPageStarted(webView, url)
            // about:blank is skipped so a blank page does not change the back-arrow mode.
            if (url == "about:blank") {
                return
            }
            // The back arrow appears whenever the page differs from the game's entry URL, or
            // whenever there is no entry URL. For example, a game that moves to a sub-page swaps
            // the capsule for the arrow.
            val showBack =
                if (TextUtils.isEmpty(game.compressed)) true else url != game.compressed
            toggleBackMode(showBack)
        }

        override fun onProgressChanged(webView: RobustWebView, newProgress: Int) {
            // Saved so the error handlers can tell whether loading had reached MAX_PERCENT.
            mProcess = newProgress
            findViewById<FinProgressView2>(R.id.mpProgressView)?.visibility = View.VISIBLE
        }

        override fun onReceivedTitle(webView: RobustWebView, title: String) {}
        override fun onPageFinished(webView: RobustWebView, url: String) {
            checkLoadProgress()
            startTimeStamp = System.nanoTime()
            // Page finishes after the first one still reset startTimeStamp but send no second
            // start event.
            if (url != "about:blank" && !gameStarted) {
                gameStarted = true
                shenceGameStart(game)
            }

        }

        override fun onPageShowError(webView: RobustWebView, url: String, useCache: Boolean) {
            super.onPageShowError(webView, url, useCache)
            if (isUploadShenceGameEnd) {
                return
            }
            if (mProcess < MAX_PERCENT) {
            }
        }

        override fun onPageError(webView: RobustWebView, errorCode: Int, description: String?, failingUrl: String?) {
            super.onPageError(webView, errorCode, description, failingUrl)
            if (isUploadShenceGameEnd) {
                return
            }
            // The refresh panel is offered only for an unfinished load with a real failing URL.
            if (mProcess < MAX_PERCENT && failingUrl != null && failingUrl != "about:blank") {
                LogUtils.e("h5页面加载失败！", game.game_title, game.compressed, failingUrl)
                showRefreshPanel()
            }
        }
    }

    fun addShortcut() {
        val mgr: ShortcutManager = getSystemService(ShortcutManager::class.java)
        // Stops with a toast when this app already has four or more pinned shortcuts.
        if (mgr.pinnedShortcuts.size >= 4) {
            //桌面最多4个快捷方式（当前APP）
            APP.eventViewModel.showToast(getString(R.string.max_shortcut))
            return
        }
        if (mgr.isRequestPinShortcutSupported) {
            val shortcutInfo: ShortcutInfo

            val intent = Intent(APP.context, TwoMiniProgramActivity::class.java)
            // Marks the source before serializing, so a launch from the shortcut carries
            // activity_source = shortcut; this also changes the current game object.
            game.shence?.also {
                it.activity_source = "shortcut"
            }
            intent.putExtra(WebNavigator.gameKey, GsonUtils.toJson(game))
            intent.action = "android.intent.action.VIEW"
            LogUtils.e("游戏图片", game.icon)

            // The shortcut id is the game id, and the icon is a snapshot of ivMiniLogo.
            shortcutInfo = ShortcutInfo.Builder(APP.context, game.id.toString()).setShortLabel(game.game_title)
                .setIcon(Icon.createWithBitmap(ImageUtils.view2Bitmap(binding.ivMiniLogo))).setIntent(intent)
                .build()
            //监听固定快捷方式
            val shortcutIntent =
                mgr.createShortcutResultIntent(shortcutInfo)
            // The system broadcasts this result intent once the user accepts the pin;
            // FLAG_IMMUTABLE is the mutability flag Android requires from API 31.
            val successCallback: PendingIntent =
                PendingIntent.getBroadcast(
                    APP.context,
                    /*request code*/ 0,
                    shortcutIntent, /*flags*/
                    PendingIntent.FLAG_IMMUTABLE
                )
            mgr.requestPinShortcut(shortcutInfo, successCallback.intentSender)
        }
    }

    /**
     * Ticks every 50 ms over countDown milliseconds; the 18000 ms load gives about 360 ticks.
     */
    private inner class ProgressTimer(
        private val countDown: Long,
        private val activity: TwoMiniProgramActivity,
        private val view: FinProgressView2?,
        private val isShowPage: Boolean
    ) : CountDownTimer(countDown, 50) {

        override fun onTick(l: Long) {
            try {
                activity.innerHandler.post {
                    view?.visibility = View.VISIBLE
                    // updateProgress turns the total and the remaining time into a percent and
                    // passes it to this callback.
                    view?.updateProgress(countDown, l) { percent: Int ->
                        activity.findViewById<TextView>(R.id.tvPercent)
                            .text = " ($percent%)"
                        // Is true only while the reported percent equals 99, and false for any
                        // other value.
                        activity.progressFull = percent == 99
                        // For the 2-second check timer, reaching 99 calls checkLoadProgress again,
                        // which now hides the overlay because progressFull was just set.
                        if (percent >= 99 && isShowPage) {
                            activity.checkLoadProgress()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Nothing happens at the end; the bar keeps the value from the last tick.
         */
        override fun onFinish() {}
    }

    override fun onDestroy() {
        // Cancelled before teardown so no further ticks post updates to this activity's views.
        progressTimer?.cancel()
        progressTimer = null
        super.onDestroy()
        LogUtils.e("Mp process is destroy")
    }

    override val adViewContainer: FrameLayout get() {
        return binding.flGameAdLoad
    }

    fun handleBack() {
        // Web history is used only while the back arrow is visible; otherwise the screen is
        // released.
        if (webView != null && webView!!.canGoBack() && binding.ivBack.getVisibility() == View.VISIBLE) {
            webView!!.goBack()
        } else {
            onRelease()
        }
    }

    /**
     * True shows the arrow and hides the capsule. A click goes back and returns to capsule mode,
     * and onPageStarted shows the arrow again if the new page is still not the entry URL.
     */
    fun toggleBackMode(mode: Boolean) {
        if (mode) {
            binding.ivBack.visibility = View.VISIBLE
            binding.ivBack.setOnClickListener {
                handleBack()
                toggleBackMode(false)

            }
            binding.ivCapsuleBg.visibility = View.INVISIBLE
            binding.capsule.visibility = View.GONE
        } else {
            binding.ivCapsuleBg.visibility = View.VISIBLE
            binding.capsule.visibility = View.VISIBLE
            binding.ivBack.visibility = View.GONE
        }
    }

    /**
     * 通过keyCode判断点击返回键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Uses the same rule as handleBack for web history. After that close decides with
        // progressFull, and if it returns false the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            if (webView != null && webView!!.canGoBack() && binding.ivBack.getVisibility() == View.VISIBLE) {
                webView!!.goBack()
                return true
            }
            if (close(isLoadFinished = progressFull)) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
