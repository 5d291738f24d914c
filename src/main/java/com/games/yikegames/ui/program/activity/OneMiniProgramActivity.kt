/*
 * Runs one game as a mini program inside a shared web view. initData reads the game from the
 * launching intent, falling back to the cached game, and loads its compressed URL into the web
 * view that initView took from WebViewHolder. A CountDownTimer drives a progress display while the
 * page loads. onPageFinished and the timer both feed progressComplete, which decides when the
 * loading cover is hidden. Page errors show a refresh button, and bus events carrying this game's
 * id pin a launcher shortcut or reload the page.
 */
package com.games.yikegames.ui.program.activity

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Intent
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
import android.widget.TextView

import androidx.annotation.RequiresApi
import android.content.pm.ShortcutInfo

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
import com.games.yikegames.widget.webview.RobustWebView
import com.games.yikegames.widget.webview.WebViewListener
import com.jeremyliao.liveeventbus.LiveEventBus

import app.binding.ActivityMiniBinding
import app.config.WebNavigator
import app.session.GameCache
import app.util.WebViewHolder

class OneMiniProgramActivity : BaseMiniActivity<ActivityMiniBinding>(R.layout.activity_mini_program_v2) {

    override val adViewContainer: FrameLayout get() = binding.flGameAdLoad
    /**
     * At most one timer exists: startCountDown cancels the previous one before replacing it, and
     * onDestroy cancels and clears it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Makes shenceGameStart fire only once, on the first finished page that is not about:blank;
     * nothing resets it.
     */
    private var pageLoaded: Boolean = false
    /**
     * Set with System.nanoTime, so it is a monotonic nanosecond reading rather than wall-clock
     * time, and it stays 0 until a page finishes.
     */
    private var pageFinishedTime: Long = 0
    private var launchTime: Long = 0
    /**
     * Written by the timer's progress callback and read by hideLoadingIfReady to choose between
     * dropping the cover and waiting longer.
     */
    private var progressComplete: Boolean = false

    override val startTimeStamp: Long
        get() = pageFinishedTime

    override fun initData() {
        if (ObjectUtils.isNotEmpty(intent)) {
            // A missing extra becomes the text "null" through toString, which Gson parses to null,
            // so the cached game is used; the !! throws if that is null too.
            game = GsonUtils.fromJson(intent.getStringExtra(WebNavigator.gameKey).toString(), GamesBean::class.java) ?: GameCache.getGame()!!
        }
        initDialog(false, game)

        ImageLoader2.loadPlain(binding.ivMiniLogo, game.icon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // After a 1000 ms delay, the logo view is captured as the recents-screen icon, which
            // needs the image set just above to be drawn by then.
            ThreadUtils.runOnUiThreadDelayed({
                val bitmap = ImageUtils.view2Bitmap(binding.ivMiniLogo)
                setTaskDescription(ActivityManager.TaskDescription(game.game_title, bitmap))
            }, 1000)
        }
        LogUtils.e("添加记录1")
        binding.capsule.apply {
            // If the share dialog is open, it is swapped for the more dialog; otherwise any open
            // more dialog is closed and the share dialog is shown.
            setOnMenuClickListener {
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
            setOnCloseClickListener {
                close(true)
            }
        }
        // The listener is attached before loadUrl so the first page callbacks reach it; the
        // countdown then starts with its 18 s default.
        webView?.webViewListener(webListener)
        webView?.loadUrl(game.compressed)
        startCountDown()

        launchTime = System.nanoTime()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Shortcut pinning needs API 26, matching createShortcut's @RequiresApi. Events for
            // other games are skipped by id, and a payload that is not a GamesBean makes the cast
            // throw.
            LiveEventBus.get<Any>("event_game_desktop").observe(this) {
                if ((it as GamesBean).id == game.id) {
                    createShortcut()
                }
            }
        }
        LiveEventBus.get<Any>("event_game_refresh").observe(this) {
            if ((it as GamesBean).id == game.id) {
                webView?.reload()
            }
        }
        binding.tvGameTitle.text = game.game_title
        binding.tvGameTitle.setOnClickListener {
            showGoodsDetailPage(false, game)
        }


        // The icon is loaded again into the same logo view with a second loader; its callback may
        // arrive off the main thread, so the bitmap is then posted to the main looper.
        val title = game.game_title
        val url = game.icon
        try {
            val mHandler = Handler(Looper.getMainLooper())
            findViewById<TextView>(R.id.tv_mini_name).text = title
            ImageLoader.get(APP.context).load(url, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    try {
                        val roundedImageView = findViewById<RoundedImageView>(R.id.iv_mini_logo)
                        if (Looper.myLooper() == Looper.getMainLooper()) { // 判断当前线程是否是UI线程
                            roundedImageView.setImageBitmap(bitmap)
                        } else {
                            mHandler.post {
                                roundedImageView.setImageBitmap(bitmap)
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

    override fun initView() {
        setMarginTopEqualStatusBarHeight(binding.clMiniSpace, false)
        BarUtils.setStatusBarVisibility(this, false)
        // Fixes the title bar at 51 dp whatever the layout file says.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(51f))
        binding.llTitleBar.layoutParams = layoutParams

        // The web view is shared, and a view can have only one parent, so it is detached from its
        // old container before addView; note that removeAllViews also drops any siblings in that
        // container.
        webView = WebViewHolder.lazyWebView
        if (WebViewHolder.lazyWebView.webView.parent is ViewGroup) {
            (WebViewHolder.lazyWebView.webView.parent as ViewGroup).removeAllViews()
        }
        binding.flWebContainer.addView(webView?.webView)
        webView?.let {
            initH5Ad(it, binding.flGameBannerTop, binding.flGameBannerBottom)
        }

        // The loading cover stays visible and the capsule offers only close until
        // hideLoadingIfReady sees the load complete.
        binding.clGameLoad.visibility = View.VISIBLE
        binding.capsule.setCloseOnly(true)
        binding.llRefresh.visibility = View.GONE
    }

    private val webListener = object : WebViewListener {
        override fun onPageFinished(view: RobustWebView, url: String) {
            // This runs for every finished page, about:blank included, so each one may hide the
            // cover or start the 2 s wait.
            checkLoadState()
            pageFinishedTime = System.nanoTime()
            if (url != "about:blank" && !pageLoaded) {
                pageLoaded = true
                shenceGameStart(game)
            }
        }

        override fun onPageStarted(webView: RobustWebView, url: String) {
            super.onPageStarted(webView, url)
            if (url != "about:blank") {
                // The back bar appears for any non-blank page other than the game's own URL. For
                // example, following a link inside the game shows llBack and hides the capsule.
                val isCompressed = !TextUtils.isEmpty(game.compressed) && url == game.compressed
                val showNav = !isCompressed
                setNavVisible(showNav)
            }
        }

        override fun onPageError(
            view: RobustWebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?,
        ) {
            super.onPageError(view, errorCode, description, failingUrl)
            // Once the game end has been reported, load errors no longer show the refresh UI.
            if (isUploadShenceGameEnd) {
                return
            }

            if (failingUrl != null && failingUrl != "about:blank") {
                LogUtils.e("h5页面加载失败！", game.game_title, game.compressed)

                val params = HashMap<String, String>()
                params["refresh_type"] = "h5"
                params["game_id"] = game.code ?: ""
                params["game_name"] = EventTracker.getShenceGameName(game)
                params["type"] = "h5"
                EventTracker.trackEvent("app_refresh_show", params)
                binding.llRefresh.visibility = View.VISIBLE
                // The click listener is replaced on each error, and one params map serves both the
                // show and click events.
                findViewById<View>(R.id.iv_refresh).setOnClickListener {
                    EventTracker.trackEvent("app_refresh_click", params)
                    view.loadUrl(game.compressed)
                    // The timer restarts with showPage false, so the cover is hidden only when the
                    // next onPageFinished finds progressComplete set.
                    startCountDown(18 * 1000L)
                    binding.clGameLoad.visibility = View.VISIBLE
                    binding.capsule.setCloseOnly(true)
                    binding.llRefresh.visibility = View.GONE
                }
            }

        }

        override fun onProgressChanged(webView: RobustWebView, newProgress: Int) {
            // mProcess keeps the real web progress; the percentage shown on screen comes from the
            // countdown, not from this value.
            mProcess = newProgress
            findViewById<FinProgressView2>(R.id.progress)?.let {
                it.visibility = View.VISIBLE
            }
        }

        override fun onReceivedTitle(view: RobustWebView, title: String) {

        }

        override fun onPageShowError(view: RobustWebView?, url: String?, refreshFlag: Boolean) {
            super.onPageShowError(view, url, refreshFlag)
        }
    }

    /**
     * Once the game end has been reported, the cover is left as it is.
     */
    private fun checkLoadState() {
        if (isUploadShenceGameEnd) {
            return
        }
        hideLoadingIfReady()
    }

    private fun hideLoadingIfReady() {
        // If progress has not reached 99, a short 2 s countdown with showPage true runs, and its
        // tick calls back here once the displayed progress reaches 99.
        if (progressComplete) {
            binding.clGameLoad.visibility = View.GONE
            binding.capsule.setCloseOnly(false)
        } else {
            startCountDown(2 * 1000L, true)
        }
    }

    /**
     * Ticks every 50 ms, so the 18 s default gives about 360 updates. updateProgress turns the
     * remaining time into a percentage, and progressComplete is true only while that value is
     * exactly 99.
     */
    private fun startCountDown(counDown: Long = 18 * 1000L, showPage: Boolean = false) {
        countDownTimer?.cancel()
        val progressView2: FinProgressView2? = findViewById(R.id.progress)
        countDownTimer = object : CountDownTimer(counDown, 50) {
            override fun onTick(millisUntilFinished: Long) {
                try {
                    // Work is posted to innerHandler so the view and text updates happen through
                    // that handler, not inside the timer callback itself.
                    innerHandler.post {
                        progressView2?.visibility = View.VISIBLE
                        progressView2?.updateProgress(counDown, millisUntilFinished) { progress ->
                            findViewById<TextView>(R.id.tv_mini_progress).text = " ($progress%)"
                            progressComplete = progress == 99

                            if (progress >= 99 && showPage) {

                                checkLoadState()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // Nothing happens on finish; the cover is hidden only through the progress callback or
            // onPageFinished.
            override fun onFinish() {
            }
        }
        countDownTimer!!.start()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
            // Back moves through web history only while the back bar is visible; otherwise close()
            // runs and the event still goes to super.
            if (webView?.canGoBack() == true && binding.llBack.visibility == View.VISIBLE) {
                webView?.goBack()
                return true
            }
            close()
        }
        return super.onKeyDown(keyCode, event)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createShortcut() {
        // 获取ShortcutManager实例
        val shortcutManager = getSystemService(ShortcutManager::class.java)
        // 检查并寻找pinned快捷方式
        val preferredShortcuts = shortcutManager.pinnedShortcuts
        // At four or more pinned shortcuts the request is refused with a toast.
        if (preferredShortcuts.size >= 4) {
            // 当前已经存在4个固定快捷方式
            APP.eventViewModel.showToast(getString(R.string.text_desktop_error))
            return
        }
        if (shortcutManager!!.isRequestPinShortcutSupported) {
            // The shortcut relaunches this activity with the game as JSON. activity_source is set
            // on the current game's shence object in place, so the running session carries it too.
            val intent = Intent(APP.context, OneMiniProgramActivity::class.java).apply {
                // 调整Shence，增加添加到桌面标识
                game.shence?.activity_source = "shortcut"
                putExtra(WebNavigator.gameKey, GsonUtils.toJson(game))
                // 设置Intent的动作为VIEW
                action = Intent.ACTION_VIEW
            }
            // The game id is the shortcut id, so pinning the same game again uses the same id.
            val pinShortcutInfo =
                ShortcutInfo.Builder(APP.context, game.id.toString())
                    .setShortLabel(game.game_title)
                    .setIcon(Icon.createWithBitmap(ImageUtils.view2Bitmap(binding.ivMiniLogo)))
                    .setIntent(intent)
                    .build()
            val pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo)

            // Request code 0 and FLAG_IMMUTABLE give an immutable broadcast that the launcher
            // fires once the pin is accepted.
            val successCallback =
                PendingIntent.getBroadcast(
                    APP.context,
                    0,
                    pinnedShortcutCallbackIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            shortcutManager.requestPinShortcut(
                pinShortcutInfo,
                successCallback.intentSender
            )
        }
    }

    /**
     * Goes back in the web view only while the back bar is visible; otherwise the base class's
     * onRelease runs.
     */
    fun goBackOrRelease() {
        if (webView?.canGoBack() == true && binding.llBack.visibility == View.VISIBLE) {
            webView?.goBack()
        } else {
            onRelease()
        }
    }

    fun setNavVisible(show: Boolean) {
        // navLayout becomes INVISIBLE rather than GONE, so it keeps its space in the layout while
        // llBack is shown.
        if (show) {
            binding.llBack.visibility = View.VISIBLE
            binding.llBack.setOnClickListener {
                goBackOrRelease()
                // The bar hides itself after going back, and the next onPageStarted for a non-game
                // URL shows it again.
                setNavVisible(false)
            }
            binding.navLayout.visibility = View.INVISIBLE
            binding.capsule.visibility = View.GONE
        } else {
            binding.navLayout.visibility = View.VISIBLE
            binding.capsule.visibility = View.VISIBLE
            binding.llBack.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from posting updates to views of the destroyed activity.
        countDownTimer?.cancel()
        countDownTimer = null
        LogUtils.e("Mp process is destroy")
    }
}
