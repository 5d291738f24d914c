package com.games.yikegames.ui.main.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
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
import app.network.ApiClient
import app.session.AppStorage
import app.util.FragmentListPagerAdapter
import app.util.JsonUtils
import app.util.launchInActivity
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.CheckAppBean
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.FirstBean
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.VersionControlBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.ui.login.activity.LoginPreActivity
import com.games.yikegames.ui.search.activity.SearchActivity
import com.games.yikegames.ui.web.UrlWebActivity
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.widget.webview.RobustWebView
import com.games.yikegames.widget.webview.RobustWebViewImpl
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

    /** The game detail opens as the native page unless the config names an H5 detail page. */
    val isNativeMode: Boolean get() = AppStorage.getAppConfig().app_config?.h5_detail_url.isNullOrEmpty()

    /** The H5 detail page's WebView, with the app's bridge handlers as its other web pages have; loading a page shows it over the tabs. */
    private val detailPage: RobustWebView by lazy {
        val page = RobustWebViewImpl(this)
        binding.flMainWebContainer.addView(page.getWebView())
        registerCommonPlugin(page, binding.flMainWebBannerTop, binding.flMainWebBannerBottom)
        if (AppStorage.getAppConfig().app_config?.support_plugin_net == "1") registerHttpClientPlugin(page)
        object : RobustWebView by page {
            override fun loadUrl(url: String) {
                binding.flMainWeb.visibility = View.VISIBLE
                page.loadUrl(url)
            }
        }
    }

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
        binding.tvMainMe.setOnClickListener { LoginPreActivity.start(this) }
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
        launchInActivity {
            viewModel.statusState.collect(SyncRecordCallback(false, "", false, false))
        }
        launchInActivity {
            viewModel.statState.collect(PayMethodCollector(false, "", false, false))
        }
        // After a sign-in that stays on its screen, the local play records go to the new account.
        LiveEventBus.get<String>("event_login_sync_play_record").observe(this) { viewModel.syncRecords() }
        viewModel.fetchHome()
        viewModel.collectNotices()
        viewModel.fetchPayMethod()
        viewModel.syncRecords()
        ApiClient.getIpInfo().enqueue(IpInfoCallback())
        val testerParams = hashMapOf("from" to (intent.getStringExtra("from") ?: ""))
        ApiClient.tester(testerParams).enqueue(TesterRequestCallback(testerParams))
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
        // A game shared to this install (InstallReferrerReceiver keeps its code) opens once: its
        // detail's answer clears the code.
        AppStorage.getShareGameCode()?.takeIf { it.isNotEmpty() }?.let { requestGameDetail(it) }
        LiveEventBus.get<String>("event_share_game").observe(this) { requestGameDetail(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Opens what an intent points at: its "url" extra or data, "/page/detail?code=" (a game's
     * detail), "/page/miniprogram?code=&appId=" (a pinned game), "/page/video" (the video tab) or a web page.
     */
    fun handleIntent(intent: Intent) {
        val link = intent.getStringExtra("url") ?: intent.dataString ?: return
        val uri = Uri.parse(link)
        when {
            link.contains("/page/detail") -> uri.getQueryParameter("code")?.let { requestGameDetail(it) }
            link.contains("/page/miniprogram") -> {
                val game = intent.getStringExtra(WebNavigator.extraKey)?.let { JsonUtils.fromJson(it, GamesBean::class.java) }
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
            // A web link (a widget game's own link): the web container, as the home banner opens one.
            link.startsWith("http") -> UrlWebActivity.Launcher.start(this, WebBean("", link))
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

    fun getWebView(): RobustWebView? = detailPage

    /** Opens [tabPlayBean]'s detail: its web detail here when the config names the page, else the native page. */
    fun openDetail(tabPlayBean: GoodsBean) {
        val games_Url = AppStorage.getAppConfig().app_config?.h5_detail_url
        // The H5 page is used only when not in native mode, state_web is "1" and
        // the URL is non-empty. Without a WebView it falls back to the native
        // detail.
        if (!isNativeMode && "1" == tabPlayBean.state_web && !TextUtils.isEmpty(games_Url)) {
            if (getWebView() == null) {
                GoodsClickReporter.openGameDetail(tabPlayBean, true)
            } else {
                // The code is appended straight onto the base URL with no
                // separator.
                getWebView()?.loadUrl(games_Url + tabPlayBean.code)
            }
        } else {
            GoodsClickReporter.openGameDetail(tabPlayBean, true)
        }
    }

    /** Back, from the key or the page's own back call, closes an open H5 detail page before it leaves the main screen. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.flMainWeb.visibility == View.VISIBLE) binding.flMainWeb.visibility = View.GONE else super.onBackPressed()
    }

    fun applyConfigFrom(config: ConfigBean) {
        AppStorage.saveAppConfig(config)
        config.splash_image?.takeIf { it.isNotEmpty() }?.let { url ->
            // Downloaded for the splash of the next start; SplashImageListener saves it.
            Glide.with(applicationContext).downloadOnly().load(url).listener(SplashImageListener(url, this)).submit()
        }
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
        AppStorage.saveFirstScreen(FirstBean(url, path))
    }

    /** Asks for the notification permission once it is needed (Android 13 and later), once a run; push starts once it is allowed. */
    fun checkPushPermission() {
        if (pushAsked) return
        pushAsked = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_PUSH)
        } else {
            (application as APP).initPush()
        }
    }

    /** Push starts once notifications are allowed, so its SDK has no prompt of its own to show. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PUSH && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            (application as APP).initPush()
        }
    }

    /** The home groups are on screen: as with the ranking's games, notifications may be asked for now. */
    fun onTopicLoaded() {
        checkPushPermission()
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
