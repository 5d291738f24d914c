package com.games.yikegames.ui.main.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import app.account.PlayViewModel
import app.binding.ActivityMainBinding
import app.config.WebNavigator
import app.gamelist.RankFragment
import app.gamelist.TopicFragment
import app.gamelist.VideoFeedFragment
import app.session.AppStorage
import app.util.FragmentListPagerAdapter
import app.util.JsonUtils
import app.util.launchInActivity
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.CheckAppBean
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.VersionControlBean
import com.games.yikegames.ui.search.activity.SearchActivity
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.widget.webview.RobustWebView
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * 主页：首页、排行、视频三个标签
 */
class MainActivity : BaseActivity<ActivityMainBinding>(R.layout.activity_main) {

    private val viewModel by viewModels<PlayViewModel>()

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Where the next detail page was opened from, sent with its tracking. */
    private var entrySource = "App"

    /** True from a detail request until its answer is handled, so a second tap waits. */
    var detailOpening = false

    var versionControl: VersionControlBean? = null

    private var pushAsked = false

    /** The game detail opens as the native page; this screen holds no WebView for the H5 one. */
    val isNativeMode = true

    override fun initView() {
        val fragments = listOf(
            TopicFragment.newInstance(),
            RankFragment.create4(CategoryBean(id = 0, title_class = getString(R.string.main_tab_rank))),
            VideoFeedFragment.createInstance()
        )
        binding.vpMain.adapter = FragmentListPagerAdapter(
            this, fragments, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        )
        binding.vpMain.offscreenPageLimit = fragments.size
        binding.tabMain.setupWithViewPager(binding.vpMain)
        listOf(R.string.main_tab_home, R.string.main_tab_rank, R.string.main_tab_video).forEachIndexed { i, title ->
            binding.tabMain.getTabAt(i)?.setText(title)
        }
        binding.tvMainSearch.setOnClickListener { SearchActivity.start(this, "") }
        LiveEventBus.get<Any>("event_open_video").observe(this) { binding.vpMain.currentItem = TAB_VIDEO }
    }

    override fun initData() {
        launchInActivity {
            viewModel.homeState.collect(ConfigCallback(false, "", false, false, this@MainActivity))
        }
        launchInActivity {
            viewModel.historyState.collect(VersionControlCallback(false, "", false, false, this@MainActivity))
        }
        launchInActivity {
            viewModel.userState.collect(GoodsDetailCallback(true, "loading...", false, false, this@MainActivity, this@MainActivity, this@MainActivity))
        }
        launchInActivity {
            viewModel.feedState.collect(AddDevicesCallback(false, "", false, false))
        }
        launchInActivity {
            viewModel.gradeState.collect(LoginCallback(false, "", false, true))
        }
        viewModel.fetchHome()
        viewModel.collectNotices()
        if (AppStorage.isPromoterActive) {
            val lngLat = AppStorage.getLongLatParts()
            viewModel.sendDeviceInfo(
                AppStorage.getPromoter(), "", (System.currentTimeMillis() / 1000).toString(),
                DeviceUtils.getModel(), DeviceUtils.getUniqueDeviceId(),
                lngLat?.getOrNull(0) ?: "", lngLat?.getOrNull(1) ?: ""
            )
        }
        if (AppStorage.isLoggedIn()) {
            AppStorage.getLoginInfo()?.id?.let { viewModel.fetchUser(it) }
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Opens what an intent points at: its "url" extra or data, "/page/detail?code=" (a game's
     * detail), "/page/miniprogram?code=&appId=" (a pinned game) or "/page/video" (the video tab).
     */
    fun handleIntent(intent: Intent) {
        val link = intent.getStringExtra("url") ?: intent.dataString ?: return
        val uri = Uri.parse(link)
        when {
            link.contains("/page/detail") -> uri.getQueryParameter("code")?.let { requestGameDetail(it) }
            link.contains("/page/miniprogram") -> {
                val game = intent.getStringExtra(WebNavigator.extraKey())?.let { JsonUtils.fromJson(it, GamesBean::class.java) }
                val code = uri.getQueryParameter("code") ?: ""
                // An applet carries its appId; an H5 game (appId empty, or "null" as a pinned one
                // writes it) plays in its player, or opens its detail when only the code came.
                val appId = uri.getQueryParameter("appId")?.takeUnless { it == "null" }
                when {
                    !appId.isNullOrEmpty() -> GoodsClickReporter.reportClick(appId, code, game)
                    game != null -> GoodsClickReporter.playH5(game)
                    else -> requestGameDetail(code)
                }
            }
            link.contains("/page/video") -> binding.vpMain.currentItem = TAB_VIDEO
            else -> LogUtils.d("main: no page for $link")
        }
    }

    private fun requestGameDetail(code: String) {
        if (detailOpening) return
        detailOpening = true
        viewModel.fetchStatus(code)
    }

    fun getMainHandler(): Handler = mainHandler

    fun getEntrySource(): String = entrySource

    fun setEntrySource(source: String) {
        entrySource = source
    }

    fun getWebView(): RobustWebView? = null

    fun applyConfigFrom(config: ConfigBean) {
        AppStorage.saveAppConfig(config)
    }

    /** Offers the update the server announces for this version, as the settings screen does. */
    fun applyVersionControl(control: VersionControlBean) {
        if (control.is_upgrade == "1") {
            WebNavigator.checkUpdate(
                this,
                CheckAppBean(
                    control.title ?: "", control.version_name ?: "",
                    upgrade_type = control.upgrade_type ?: "0", content = control.content ?: ""
                )
            )
        }
    }

    fun saveSplashImageFrom(path: String, url: String) {
        AppStorage.saveString("splash_image_path", path)
        AppStorage.saveString("splash_image_url", url)
    }

    /** Asks for the notification permission once it is needed (Android 13 and later), once a run. */
    fun checkPushPermission() {
        if (pushAsked) return
        pushAsked = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_PUSH)
        }
    }

    /** The home groups are on screen. */
    fun onTopicLoaded() {
        LogUtils.d("main: home loaded")
    }

    companion object {
        private const val TAB_VIDEO = 2
        private const val REQUEST_PUSH = 3001

        fun start(context: Context, from: String) {
            startWithIntent(context, from, null)
        }

        /** Opens the main screen; the splash passes its own intent on, so a link it carried is opened here. */
        fun startWithIntent(context: Context, from: String, source: Intent?) {
            val intent = Intent(context, MainActivity::class.java).putExtra("from", from)
            source?.let {
                intent.data = it.data
                it.extras?.let { extras -> intent.putExtras(extras) }
            }
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
