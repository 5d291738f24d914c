/*
 * Hosts one game as a web page inside a shared web view taken from WebViewHolder, with a loading
 * layer, a capsule menu and a refresh prompt around it. initView moves the shared view into
 * webContainer and sets the loading state. initData reads the game from the launch intent, then
 * either loads game.compressed under an 18-second progress timer or, when
 * GameCacheConfig.filtering is false, treats the page as already loaded. The web view listener and
 * ProgressCountDownTimer both read and set loadComplete and can call checkLoadState, which hides
 * the loading layer once loadComplete is true. Event bus messages carrying the same game id
 * trigger a pinned shortcut or a reload.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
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
import com.games.yikegames.widget.webview.RobustWebView
import com.games.yikegames.widget.webview.WebViewListener
import com.jeremyliao.liveeventbus.LiveEventBus
import app.binding.ActivityMiniBinding
import app.config.GameCacheConfig
import app.config.WebNavigator
import app.session.GameCache
import app.util.WebViewHolder

class FourMiniProgramActivity : BaseMiniActivity<ActivityMiniBinding>(R.layout.activity_mini_program_v2) {

    override val adViewContainer: FrameLayout
        get() = binding.flGameAdLoad

    /**
     * Guards shenceGameStart so it is reported once per activity: it is set either when initData
     * finds the page already loaded or on the first onPageFinished for a non-blank URL.
     */
    private var pageFinished = false
    /**
     * Exposes startTime, a System.nanoTime() reading, so it is only meaningful as a difference
     * against another nanoTime value, not as a wall-clock time.
     */
    override val startTimeStamp: Long
        get() = startTime

    /**
     * Set by the progress callback whenever it reports a percent, or at once when the page is
     * already loaded; checkLoadState and the close calls read it.
     */
    private var loadComplete = false

    /**
     * Holds at most one timer: startCountDown cancels the old one before replacing it, and
     * onDestroy cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Reset on every onPageFinished, so after reloads or in-page navigation it marks the latest
     * finished load, not the first.
     */
    private var startTime: Long = 0

    override fun initData() {
        if (ObjectUtils.isNotEmpty(intent)) {
            // Decodes the game passed as JSON under WebNavigator.gameKey; if parsing yields null,
            // GameCache.game is used instead, and that must then be non-null or this throws.
            game = GsonUtils.fromJson(
                intent.getStringExtra(WebNavigator.gameKey).toString(),
                GamesBean::class.java
            ) ?: GameCache.game!!
        }

        initDialog(false, game)
        ImageLoader2.loadPlain(binding.ivMiniLogo, game.icon)

        // Captures ivMiniLogo one second after loadPlain was started, so the task icon shows
        // whatever the view has drawn by then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ThreadUtils.runOnUiThreadDelayed({ updateTaskDescription() }, 1000)
        }

        // Alternates the two dialogs: with the share dialog open, a tap swaps it for the more
        // dialog; otherwise any open more dialog is closed and the share dialog is shown.
        binding.capsule.setOnMenuClickListener {
            EventTracker.logFirebaseSimpleEvent(APP.context, "game_menu")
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

        binding.capsule.setOnCloseClickListener { close(true, loadComplete) }


        webView?.webViewListener(webViewListener)
        val instance = GameCacheConfig
        // When filtering is true, the shared web view must load the game now under an 18000 ms
        // progress timer. The else branch flips it to true, so the next launch loads again, and
        // marks loading done without waiting for onPageFinished.
        if (instance.filtering) {
            startCountDown(18000, false)
            webView?.loadUrl(game.compressed)
        } else {
            // Page is already loaded in the shared web view
            instance.filtering = true
            loadComplete = true
            checkLoadState()
            startTime = System.nanoTime()
            pageFinished = true
            shenceGameStart(game)
        }

        // The desktop event is only observed on API 26 and above, where ShortcutManager exists.
        // Both observers are bound to this activity's lifecycle and ignore events for other game
        // ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LiveEventBus.get<GamesBean>("event_game_desktop").observe(this) {
                if (it.id == game.id) {
                    createDesktopShortcut()
                }
            }
        }
        LiveEventBus.get<GamesBean>("event_game_refresh").observe(this) {
            if (it.id == game.id) {
                webView?.reload()
            }
        }

        binding.tvGameTitle.text = game.game_title
        binding.tvGameTitle.setOnClickListener {
            showGoodsDetailPage(false, game)
        }
        showAppInfo(game.game_title, game.icon)
    }

    /**
     * Uses the game title and a bitmap of the current logo view as the recents entry for this
     * task.
     */
    private fun updateTaskDescription() {
        setTaskDescription(
            ActivityManager.TaskDescription(
                game.game_title, ImageUtils.view2Bitmap(
                    binding.ivMiniLogo
                )
            )
        )
    }

    /**
     * Sets the initial loading state: status bar hidden, a 51 dp top bar, the loading layer shown,
     * the capsule limited to its close button and the refresh prompt hidden.
     */
    override fun initView() {
        setMarginTopEqualStatusBarHeight(binding.clMiniSpace, false)
        BarUtils.setStatusBarVisibility(this, false)
        val layoutParams = LinearLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            ConvertUtils.dp2px(51f)
        )
        binding.topBar.layoutParams = layoutParams

        // The web view is shared through WebViewHolder, so it must leave its old parent before
        // addView, which throws for a child that already has a parent. removeAllViews also drops
        // any other views in that old container.
        webView = WebViewHolder.lazyWebView
        // Detach the shared web view from any previous container
        if (WebViewHolder.lazyWebView.webView.parent is ViewGroup) {
            (WebViewHolder.lazyWebView.webView.parent as ViewGroup).removeAllViews()
        }
        binding.webContainer.addView(webView?.webView)
        webView?.let {
            initH5Ad(it, binding.flGameBannerTop, binding.flGameBannerBottom)
        }

        binding.clGameLoad.visibility = View.VISIBLE
        binding.capsule.setCloseOnly(true)
        binding.refreshLayout.visibility = View.GONE

    }

    /**
     * Cancels the timer first, so no further ticks post progress updates to this activity while it
     * is torn down.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
        LogUtils.e("Mp process is destroy")
    }


    private val webViewListener = object : WebViewListener {

        override fun onReceivedTitle(view: RobustWebView, title: String) {
        }

        // Stores the page's real progress in mProcess; the error callbacks use it to ignore errors
        // once it reaches MAX_PERCENT.
        override fun onProgressChanged(view: RobustWebView, newProgress: Int) {
            mProcess = newProgress
            findViewById<FinProgressView2>(R.id.fin_progress)?.visibility = View.VISIBLE
        }

        // A URL other than game.compressed, or any URL when compressed is empty, shows the
        // back-button overlay and hides the capsule. Returning to the game URL restores the
        // capsule and title; about:blank changes nothing.
        override fun onPageStarted(view: RobustWebView, url: String) {
            super.onPageStarted(view, url)
            if (url != "about:blank") {
                val equals =
                    !TextUtils.isEmpty(game.compressed) && url == game.compressed
                toggleOverlay(!equals)
            }
        }

        override fun onPageShowError(view: RobustWebView, url: String, isNetError: Boolean) {
            super.onPageShowError(view, url, isNetError)
            if (isUploadShenceGameEnd || mProcess >= MAX_PERCENT) {
                return
            }

        }

        // checkLoadState either hides the loading layer or, while loadComplete is false, starts a
        // 2000 ms timer that calls it again at 99 percent.
        override fun onPageFinished(view: RobustWebView, url: String) {
            checkLoadState()
            startTime = System.nanoTime()
            if (url != "about:blank" && !pageFinished) {
                pageFinished = true
                shenceGameStart(game)
            }
        }

        // Errors are ignored once the game end has been reported or progress has reached
        // MAX_PERCENT. Otherwise a failure on a real URL is logged and the refresh prompt is
        // shown.
        override fun onPageError(view: RobustWebView, code: Int, message: String?, url: String?) {
            super.onPageError(view, code, message, url)
            if (isUploadShenceGameEnd || mProcess >= MAX_PERCENT) {
                return
            }

            if (url != null && url != "about:blank") {
                LogUtils.e(
                    "h5页面加载失败！",
                    game.game_title,
                    game.compressed,
                    url
                )
                showRefreshTip()
            }
        }
    }


    /**
     * Cancels any running timer first, so a new countdown, such as the 2000 ms one from
     * checkLoadState, replaces the 18000 ms one instead of both driving the bar.
     */
    private fun startCountDown(countDown: Long, isShowPage: Boolean) {
        val view = findViewById<FinProgressView2>(R.id.fin_progress)

        countDownTimer?.cancel()
        countDownTimer = ProgressCountDownTimer(countDown, this, view, isShowPage)
        countDownTimer!!.start()
    }

    /**
     * Does nothing once the game end has been reported. Example: the page finishes while
     * loadComplete is false, so a 2000 ms timer with isShowPage true starts. When its percent hits
     * 99, loadComplete becomes true and this runs again, hiding clGameLoad and enabling the full
     * capsule.
     */
    private fun checkLoadState() {
        if (!isUploadShenceGameEnd) {
            if (loadComplete) {
                binding.clGameLoad.visibility = View.GONE
                binding.capsule.setCloseOnly(false)
            } else {
                startCountDown(2000, true)
            }
        }
    }

    /**
     * The same params map is reused for the show and click events, and a null game.code is sent as
     * an empty string. Each call sets a new click listener on btn_click, replacing the previous
     * one.
     */
    private fun showRefreshTip() {
        try {
            val shenceParams = HashMap<String, String>()
            shenceParams["refresh_type"] = "h5"
            shenceParams["game_id"] = game.code ?: ""
            shenceParams["game_name"] = EventTracker.getShenceGameName(game)
            shenceParams["type"] = "h5"
            EventTracker.trackEvent("app_refresh_show", shenceParams)
            binding.refreshLayout.visibility = View.VISIBLE
            // Retrying repeats the initial load path: it reloads game.compressed, restarts the
            // 18000 ms timer and restores the loading layer and the close-only capsule.
            findViewById<View>(R.id.btn_click).setOnClickListener {
                EventTracker.trackEvent("app_refresh_click", shenceParams)
                webView?.loadUrl(game.compressed)
                startCountDown(18000, false)
                binding.clGameLoad.visibility = View.VISIBLE
                binding.capsule.setCloseOnly(true)
                binding.refreshLayout.visibility = View.GONE
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Back first navigates inside the web view when it has history and the back overlay is
     * visible. Otherwise close decides, and the key is consumed only if close returns true.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
            if (webView != null && webView!!.canGoBack() && binding.ivBack.visibility == View.VISIBLE) {
                webView?.goBack()
                return true
            }
            if (close(isLoadFinished = loadComplete)) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // Drives the loading progress bar over the given duration
    private class ProgressCountDownTimer(
        private val countDown: Long,
        private val activity: FourMiniProgramActivity,
        private val view: FinProgressView2?,
        private val isShowPage: Boolean
    ) : CountDownTimer(countDown, 50) {

        override fun onFinish() {}

        /**
         * Ticks every 50 ms. The update is posted to the activity's innerHandler, so it runs later
         * through that handler rather than inside the timer callback.
         */
        override fun onTick(millisUntilFinished: Long) {
            try {
                activity.innerHandler.post {
                    updateProgress(view, countDown, millisUntilFinished, activity, isShowPage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Makes the bar visible and passes countDown and the remaining time to FinProgressView2,
         * which reports a percent back through the callback.
         */
        private fun updateProgress(
            view: FinProgressView2?,
            countDown: Long,
            millisUntilFinished: Long,
            activity: FourMiniProgramActivity,
            isShowPage: Boolean
        ) {
            view?.visibility = View.VISIBLE
            view?.updateProgress(countDown, millisUntilFinished) { percent ->
                updatePercentText(activity, isShowPage, percent)
            }
        }

        /**
         * loadComplete is set on every tick to whether that tick's percent equals 99. Only timers
         * started with isShowPage, which come from checkLoadState, call checkLoadState again, at
         * 99 or above.
         */
        private fun updatePercentText(activity: FourMiniProgramActivity, isShowPage: Boolean, percent: Int) {
            activity.findViewById<TextView>(R.id.tv_progress).text = " (${percent}%)"
            activity.loadComplete = percent == 99
            if (percent >= 99 && isShowPage) {
                activity.checkLoadState()
            }
        }
    }

    /**
     * The loader callback may arrive on any thread. The bitmap is set directly on the main thread
     * and posted to a main-looper Handler otherwise; a failure leaves the icon unchanged.
     */
    private fun showAppInfo(appTitle: String, appAvatarUrl: String) {
        try {
            val mainHandler = Handler(Looper.getMainLooper())
            findViewById<TextView>(R.id.title).text = appTitle
            ImageLoader.get(APP.context).load(appAvatarUrl, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    try {
                        val imageView = findViewById<RoundedImageView>(R.id.icon)
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            imageView.setImageBitmap(bitmap)
                        } else {
                            mainHandler.post {
                                imageView.setImageBitmap(bitmap)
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

    // Pins a desktop shortcut that reopens this game
    fun createDesktopShortcut() {
        // Stops with a toast when this app already has four or more pinned shortcuts.
        val shortcutManager =
            getSystemService(ShortcutManager::class.java)
        if (shortcutManager.pinnedShortcuts.size >= 4) {
            APP.eventViewModel.showToast(getString(R.string.mobi_desk_full))
            return
        }
        if (shortcutManager!!.isRequestPinShortcutSupported) {
            val intent = Intent(APP.context, FourMiniProgramActivity::class.java)
            // Sets activity_source on the current game object before serializing it, so the
            // shortcut intent carries "shortcut" as the source and this activity's game keeps that
            // value too.
            game.shence?.activity_source = "shortcut"
            intent.putExtra(
                WebNavigator.gameKey,
                GsonUtils.toJson(game)
            )
            intent.action = Intent.ACTION_VIEW
            // The shortcut id is the game id, so requests for the same game share one id.
            val info = ShortcutInfo.Builder(
                APP.context,
                game.id.toString()
            )
                .setShortLabel(game.game_title)
                .setIcon(
                    Icon.createWithBitmap(
                        ImageUtils.view2Bitmap(
                            binding.ivMiniLogo
                        )
                    )
                )
                .setIntent(intent)
                .build();

            val pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(info)
            // Request code 0 with FLAG_IMMUTABLE wraps the result intent, so the system can
            // broadcast it back once the pin succeeds.
            var successCallback = PendingIntent.getBroadcast(
                APP.context,
                0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE
            )
            shortcutManager.requestPinShortcut(
                info, successCallback.intentSender
            )
        }
    }

    /**
     * Uses the same test as the back key: web history is followed only while the back overlay is
     * visible; otherwise onRelease is called.
     */
    fun goBackOrRelease() {
        if (webView != null && webView!!.canGoBack() && binding.ivBack.visibility == View.VISIBLE) {
            webView?.goBack()
        } else {
            onRelease()
        }
    }

    /**
     * When show is true, the back button replaces the capsule and the title turns invisible while
     * keeping its space. Tapping the button navigates back or releases, then restores the capsule.
     */
    fun toggleOverlay(show: Boolean) {
        if (show) {
            binding.ivBack.visibility = View.VISIBLE
            binding.ivBack.setOnClickListener {
                goBackOrRelease()
                toggleOverlay(false)
            }
            binding.capsule.visibility = View.GONE
            binding.titleLayout.visibility = View.INVISIBLE
        } else {
            binding.titleLayout.visibility = View.VISIBLE
            binding.capsule.visibility = View.VISIBLE
            binding.ivBack.visibility = View.GONE
        }
    }

}
