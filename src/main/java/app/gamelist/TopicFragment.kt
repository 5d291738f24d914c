/*
 * Shows the topic screen: a pull-to-refresh list of game groups with an optional banner header, ad
 * rows, a video tile, play-history rows and a home-screen widget feed. Lifecycle hooks and bus
 * events call loadPage, which asks the PlayViewModel for the first page, config, banners and
 * recommendations. Each result arrives on a flow that collectResult routes either to a matching
 * response collector or to a generic one. The collectors write shared state such as categoryList,
 * recommendList, bannerList and config, then redraw through the adapter. Results can come in any
 * order, so banners wait for the groups, and ads and the video tile are applied both when groups
 * arrive and when config arrives.
 */
package app.gamelist

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.PlayViewModel
import app.banner.MultipleBannerAdapter
import app.binding.RefreshListBinding
import app.config.GameCacheConfig
import app.dialog.PopupDialog
import app.session.AppStorage
import app.util.SpacingDecoration
import app.util.launchInFragment
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.base.BaseFragment
import com.games.yikegames.logic.model.Banner
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.MarkBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.PopupBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.main.adapter.HomeGamesAdapter
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.ui.web.UrlWebActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.widget.ratio.RatioFrameLayout
import com.games.yikegames.widget.widget.RecommendWidgetProvider
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.youth.banner.indicator.RectangleIndicator
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.listener.OnPageChangeListener
import com.scwang.smart.refresh.layout.api.RefreshLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import app.network.AuthGuard
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.RecommendBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import kotlinx.coroutines.flow.FlowCollector
import app.banner.InterstitialAdController
import com.games.yikegames.logic.model.WidgetBean
import kotlinx.coroutines.flow.Flow

/**
 * topic页面列表
 */
class TopicFragment :
    BaseFragment<RefreshListBinding>(R.layout.fragment_cate_all) {

    /**
     * newInstance takes no arguments, so every instance starts with empty state and loads all of
     * its data itself.
     */
    companion object {
        /**
         * 获取TopicFragment实例
         */
        fun newInstance(): TopicFragment {
            return TopicFragment()
        }
    }

    /**
     * 当前分类（用于埋点）
     */
    private var category: CategoryBean? = null

    /**
     * 主页ViewModel
     */
    private val viewModel: PlayViewModel by viewModels()

    /**
     * 分类列表数据
     */
    private var categoryList: MutableList<CategoryBean> = ArrayList()

    /**
     * 是否正在刷新
     */
    private var refreshing = false

    /**
     * 游戏记录读取任务
     */
    private var disposable: Disposable? = null

    /**
     * 弹窗配置列表
     */
    private var popupBeans: List<PopupBean>? = null

    /**
     * 应用配置信息
     */
    private var config: ConfigBean? = null

    /**
     * 推荐游戏列表
     */
    private var recommendList: MutableList<GoodsBean>? = null

    /**
     * 上一页名称
     */
    private var previousPage = ""

    /**
     * 页码索引，从1开始
     */
    private var pageIndex = 1

    /**
     * 每页数量
     */
    private val pageSize = 10

    /**
     * 首页分类适配器
     */
    private val adapter by lazy {
        HomeGamesAdapter(categoryList).apply {
            animationEnable = false
        }
    }
    /**
     * Queues work on the main thread; it is used to show popups and to clear the detail-request
     * flag after a detail request fails.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 游戏详情请求中标记
     */
    private var isRequestingDetail = false

    /**
     * 推荐数据加载标记
     */
    private var recommendLoaded = false

    /**
     * 加载推荐数据
     */
    private fun loadRecommend() {
        // The result lands in recordState, whose collector sets recommendLoaded, so loadPage stops
        // asking once recommendations have arrived.
        viewModel.collectRecords()
    }

    /**
     * 初始化页面数据（设置适配器、加载网络）
     */
    override fun initData() {
        // Sets up the list and starts the first load with the loading page shown, then subscribes
        // to app-wide bus events.
        binding.run {
            recyclerView.adapter = adapter
            recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
            val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(
                SpacingDecoration(resources.getDrawable(R.drawable.divider_20))
            )
        }
        // Cleared before loadPage so that its guard lets the first-page fetch through.
        refreshing = false
        loadPage(true)

        // Observers are tied to the view's lifecycle, so events stop being delivered once the view
        // is destroyed.
        LiveEventBus.get<String>("event_exit_login").observe(viewLifecycleOwner) { onExitLogin(it) }
        LiveEventBus.get<NetworkUtils.NetworkType>("event_network_changed").observe(viewLifecycleOwner) { onNetworkChanged(it) }
        LiveEventBus.get<String>("event_jump_game").observe(viewLifecycleOwner) { onJumpGame(it) }
        LiveEventBus.get<Int>("event_jump_cate").observe(viewLifecycleOwner) { onJumpCate(it) }
        // A group's refresh arrow asks for its next games; history rows follow the play records.
        LiveEventBus.get<MarkBean>("event_mark_more").observe(viewLifecycleOwner) { viewModel.submitPlay(it.id, it.ruleId, it.page, it.limit) }
        // Removing a play record redraws only the history rows, which read the updated records
        // back from storage.
        LiveEventBus.get<GoodsBean>("event_delete_mine_game").observe(viewLifecycleOwner) {
            AppStorage.removePlayRecord(it)
            showPlayRecords()
        }
        LiveEventBus.get<String>("event_synch_history").observe(viewLifecycleOwner) { showPlayRecords() }
    }

    /** Puts this device's play records into the history rows (style "-1"). */
    private fun showPlayRecords() {
        // Groups are matched by style_type rather than id, so every history group is refilled. The
        // adapter position adds headerLayoutCount because the banner header, once set, sits before
        // the groups. Example: with one header, the group at index 2 is redrawn at position 3.
        categoryList.forEachIndexed { index, group ->
            if (group.style_type == "-1") {
                group.list = AppStorage.getPlayRecordList()
                adapter.notifyItemChanged(index + adapter.headerLayoutCount)
            }
        }
    }

    /** A group's next games take the place of the ones shown; after a short page it starts over. */
    private fun showGroupPage(page: PlayBean) {
        // The page is matched to its group by id, and a page for a group that is no longer listed
        // is dropped. hasMore compares the page size with limit, which refreshTopicList sets to
        // the group's first list size: with limit 6, a page of 6 keeps hasMore true and a page of
        // 4 makes it false. An empty page leaves the shown games in place, and a null limit counts
        // as 0.
        val index = categoryList.indexOfFirst { it.id == page.id }
        if (index < 0) return
        val group = categoryList[index]
        group.hasMore = page.list.size >= (group.limit ?: 0)
        if (page.list.isNotEmpty()) group.list = page.list
        adapter.notifyItemChanged(index + adapter.headerLayoutCount)
    }

    private fun onExitLogin(it: String?) {
        // After logout the page reloads with the loading page shown, because loadPage shows it by
        // default.
        loadPage()
    }

    private fun onNetworkChanged(netType: NetworkUtils.NetworkType?) {
        // A network change reloads only when no groups are shown, for example after a first load
        // that failed while offline.
        if (categoryList.isEmpty()) {
            loadPage(true)
        }
    }

    private fun onJumpGame(it: String?) {
        // Bus requests for a game pass through the same in-flight guard as banner clicks.
        requestGameDetail(it, "")
    }

    private fun onJumpCate(cateId: Int?) {
        // For each group with rule "4", its games are turned into tab categories, and the list
        // screen opens on the game whose id equals cateId. If no game matches, nothing opens. Any
        // exception while building the tabs or launching is printed and swallowed.
        try {
            categoryList.forEach { itemCategory ->
                if (itemCategory.rule == "4") {
                    val categories = ArrayList<CategoryBean>()
                    var currentGoodsBean: GoodsBean? = null
                    itemCategory.list?.forEach { goodsBean ->
                        categories.add(
                            CategoryBean(
                                id = goodsBean.id,
                                title = goodsBean.name ?: "",
                                title_en = goodsBean.name_en,
                                cover = goodsBean.cover ?: "",
                                icon = "",
                                rule = itemCategory.rule ?: "",
                                list = ArrayList(),
                                categoryNameEn = goodsBean.name ?: "",
                                style = -1,
                                limit = 0
                            )
                        )
                        if (goodsBean.id == cateId) {
                            currentGoodsBean = goodsBean
                        }
                    }

                    currentGoodsBean?.let { goodsBean ->
                        CateListActivity.Launcher.startWithTabs(
                            requireActivity(),
                            goodsBean.id,
                            goodsBean.name,
                            categories,
                        )
                    }
                }
            }
        }
        catch (e:Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 初始化视图（下拉刷新、上拉加载更多）
     */
    override fun initView() {
        showContent()
        binding.run {
            // With auto load-more off, the next page is fetched only when the user pulls past the
            // end of the list.
            refreshLayout.setEnableAutoLoadMore(false)
            refreshLayout.setOnRefreshListener { onRefreshListener(it) }
            refreshLayout.setOnLoadMoreListener { onLoadMore(it) }
        }

        // 收集游戏详情与配置数据
        collectStateFlows()
        initExtras()
        // 上一页名称更新
        LiveEventBus.get<String>("event_update_previous_page")
            .observe(viewLifecycleOwner) {
                // The name is kept for the analytics fields that refreshTopicList and the
                // recommendation collector build, and it is also passed to the adapter.
                previousPage = it
                setPreviousPage(it!!)
            }
        initCards()
        collectDataFlows()
    }

    /**
     * 收集游戏详情和配置数据
     */
    private fun collectStateFlows() {
        // A failed detail request clears the in-flight flag through HideLoadingRunnable on the
        // main thread. Without that, later game taps would be dropped by requestGameDetail.
        launchInFragment {
            collectResult(viewModel.gameDetailState, false, "loading...", false, false,
                onError = { mainHandler.post(HideLoadingRunnable(this@TopicFragment)) }
            ) { bean: PlayBean ->
                isRequestingDetail = false
                // As the main screen's detail links: a game with a web detail opens it there when the config names the page.
                bean.list.firstOrNull()?.let { (activity as? MainActivity)?.openDetail(it) ?: GoodsClickReporter.openGameDetail(it, true) }
            }
        }
        // insertAdverts counts the ads already in the list, so applying a newly arrived config
        // again adds only the positions not yet used.
        launchInFragment {
            collectResult(viewModel.configState, false, "loading...", false, false) { bean: ConfigBean ->
                config = bean
                insertAdverts(bean)
                // The groups may have come first: their video tile follows this config too.
                categoryList.forEach { insertVideoTile(it) }
                adapter.setList(categoryList)
            }
        }
    }

    /**
     * 收集Banner、弹窗、推荐、分类与分组数据
     */
    private fun collectDataFlows() {
        // Banner results go through DataResponseCollector, which holds them back until groups
        // exist.
        launchInFragment {
            collectResult(viewModel.bannerState, false, "loading...", false, false) { list: List<Banner> ->
                setupBanner(list)
            }
        }
        launchInFragment {
            collectResult(viewModel.popupState, false, "loading...", false, false) { list: List<PopupBean> ->
                popupBeans = list
                // The popup check runs later on the main looper rather than inside the flow
                // collection.
                mainHandler.post { showPopup(list) }
            }
        }
        // recommendLoaded tracks success, so loadPage asks again after a failed or empty result.
        launchInFragment {
            collectResult(
                viewModel.recordState, false, "loading...", false, false,
                onError = { recommendLoaded = false }
            ) { list: MutableList<GoodsBean> ->
                recommendLoaded = true
                recommendList = list
            }
        }
        launchInFragment {
            // This is the only flow whose errors switch to the error view, and showError does so
            // only on the first page with fewer than two groups.
            collectResult(
                viewModel.topicState, false, "loading...", true, false,
                onError = { showError() }
            ) { list: List<CategoryBean> ->
                refreshTopicList(list)
            }
        }
        launchInFragment {
            // Widget data is merged with the recommendations held at that moment; if none have
            // arrived yet, the widget games are saved unchanged.
            collectResult(viewModel.groupState, false, "loading...", true, false) { list: MutableList<GoodsBean> ->
                updateRecommendWidget(list, recommendList)
            }
        }
        launchInFragment {
            // A failed or empty group page redraws all rows with their current data.
            collectResult(viewModel.codeState, false, "loading...", false, false,
                onError = { adapter.notifyDataSetChanged() }
            ) { page: PlayBean -> showGroupPage(page) }
        }
    }

    /**
     * 设置上一页名称
     */
    fun setPreviousPage(previous_page: String) {
        adapter.setPreviousPage(previous_page)
    }

    /**
     * 初始化额外数据（暂无实现）
     */
    private fun initExtras() {
    }

    /**
     * 初始化分类卡片（暂无实现）
     */
    private fun initCards() {
    }

    /**
     * Disposing stops the IO read started in onResume. Both steps are wrapped so that a failure
     * cannot keep super.onDestroy from running.
     */
    override fun onDestroy() {
        // 销毁游戏记录读取任务
        try {
            disposable?.dispose()
            InterstitialAdController.destroy()
        }
        catch (e :Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume are forwarded so that the interstitial controller follows the
        // fragment's visibility.
        InterstitialAdController.pause()
    }

    override fun onResume() {
        super.onResume()
        try {
            InterstitialAdController.resume()
            // Play history is read again on every resume, so codes played elsewhere reach the
            // ViewModel.
            loadInstalledGames()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 首页数据不足时重新加载
        if (pageIndex == 1 && categoryList.size < 2 && !refreshing) {
            loadPage(true)
        }
    }

    /**
     * 加载本地游戏记录 - 使用RxJava异步处理
     * 主要逻辑：读取本地游戏记录，拼接后提交给ViewModel
     */
    private fun loadInstalledGames() {
        try {
            // History is read on an IO thread and submitted on the main thread. Codes are joined
            // with commas, so [a, b] becomes "a,b", and no history gives an empty string. If the
            // read throws, only completion is emitted and submitCodes is not called. The
            // subscription is kept in disposable so onDestroy can stop it.
            disposable =
                Observable.create<String> { emitter ->
                    try {
                        val gameCodes = AppStorage.getGamePlayHistory()
                        // 如果有游戏数据，拼接成字符串
                        emitter.onNext(if (gameCodes.isNotEmpty()) gameCodes.joinToString(",") else "")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // 完成事件
                    emitter.onComplete()
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { s -> viewModel.submitCodes(s!!, "0") }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun requestGameDetail(code: String?, source: String = "") {
        LogUtils.d("banner请求详情页数据", source)
        // Null or empty codes are ignored. While a request is in flight, further codes are
        // dropped; the flag is cleared when the detail arrives or, on error, by
        // HideLoadingRunnable.
        if (code != null && !TextUtils.isEmpty(code)) {
            if (isRequestingDetail) {
                return
            }
            isRequestingDetail = true
            viewModel.fetchStatus(code)
        }
    }

    /**
     * 显示Loading加载状态
     */
    private fun showLoading() {
        // Marks the page as refreshing, which blocks a new first-page fetch, and swaps the list
        // for the full-screen loading page.
        refreshing = true
        binding.run {
            refreshLayout.visibility = View.GONE
            loadingPage.visibility = View.VISIBLE
        }
    }

    private fun showContent() {
        // Clears refreshing and stops both the refresh and load-more animations, so it ends any
        // load state no matter which one started it.
        refreshing = false
        binding.run {
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            loadingPage.visibility = View.GONE
            refreshLayout.visibility = View.VISIBLE
        }
    }

    /**
     * 设置Banner轮播图
     */
    private var bannerShown = false
    /**
     * Each call first rebinds onBannerClick to this call's handler, then draws the header at most
     * once. bannerShown is set before the checks, so a missing or empty list, or a first banner
     * without a url, still counts as shown, and loadPage will not ask for banners again.
     */
    private fun setupBanner(bannerList: List<Banner>?) {
        // 处理Banner点击：埋点后按链接类型跳转
        fun handleBannerClick(bean: Banner) {
            // Banners with no link do nothing and are not tracked. Links starting with http open
            // either in an external viewer, for the one banner name checked here, or in
            // UrlWebActivity. Other links that contain the detail path request a game detail from
            // their code query, so ".../page/detail?code=abc" requests "abc". The rest are handed
            // to MainActivity as a "url" extra.
            val link = bean.link
            if (link != null && link.isNotEmpty()) {
                trackBannerClick(bean)
                val currentActivity = activity
                if (currentActivity != null) {
                    val httpLink = bean.link
                    if (httpLink != null && httpLink.startsWith("http")) {
                        if ("Joyshop".equals(bean.name, ignoreCase = true)) {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(bean.link))
                                ActivityUtils.startActivity(intent)
                            } catch (e: Exception) {
                            }
                        } else {
                            // HTTP链接使用WebActivity容器打开
                            UrlWebActivity.Launcher
                                .start(
                                    currentActivity,
                                    WebBean(
                                        bean.name ?: "",
                                        bean.link
                                    )
                                )
                        }
                    } else {
                        try {
                            val detailLink = bean.link
                            if (detailLink != null && detailLink.contains("/page/detail?code=")) {
                                val gameCode = Uri.parse(bean.link).getQueryParameter("code")
                                requestGameDetail(gameCode)
                            } else if (currentActivity is MainActivity) {
                                val intent = Intent(context, MainActivity::class.java)
                                intent.putExtra("url", bean.link)
                                currentActivity.handleIntent(intent)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        onBannerClick = ::handleBannerClick

        if (bannerShown) {
            return
        }
        try {
            // 标记banner已显示
            bannerShown = true
            if (bannerList == null || bannerList.isEmpty()) {
                return
            }
            val banner = bannerList[0]

            // 检查banner有效性
            if (TextUtils.isEmpty(banner.url)) {
                return
            }
            // The banner becomes an adapter header, which moves every group's adapter position up
            // by one.
            val headerView = View.inflate(context, R.layout.row_home_banner, null)

            // 创建Banner布局
            adapter.setHeaderView(headerView)

            // 初始化Banner组件
            val homeBanner = headerView.findViewById<com.youth.banner.Banner<Banner, MultipleBannerAdapter>>(R.id.banner)
            val bannerLayout = headerView.findViewById<RatioFrameLayout>(R.id.banner_layout)
            bannerLayout.visibility = View.VISIBLE

            // 设置轮播时间
            if (banner.step_times == 0L) {
                homeBanner.isAutoLoop(false)
                homeBanner.setLoopTime(2500)
            } else {
                homeBanner.isAutoLoop(true)
                try {
                    val loopTime = (banner.step_times.toFloat() * 1000).toLong()
                    homeBanner.setLoopTime(loopTime)
                } catch (e: Exception) {
                    e.printStackTrace()
                    homeBanner.setLoopTime(2500)
                }
            }
            // Ties the banner's autoplay to this fragment's lifecycle.
            homeBanner.addBannerLifecycleObserver(this)
            val context = activity
            if (context != null) {
                val multipleBannerAdapter =
                    MultipleBannerAdapter(context, bannerList)
                // Clicks from the banner adapter's own views go through handleBannerClick, and
                // their exceptions are printed rather than thrown.
                multipleBannerAdapter.clickListener = object : MultipleBannerAdapter.OnBannerClickListener {
                    override fun onBannerClick(banner: Banner) {
                        try {
                            handleBannerClick(banner)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                homeBanner.setAdapter(multipleBannerAdapter)
                homeBanner.setIndicator(RectangleIndicator(context))
            }
            homeBanner.setBannerRound(24f)
            // 页面切换监听
            homeBanner.addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    LogUtils.d("banner onPageSelected", bannerList.getOrNull(position)?.name)
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
            // Banner点击监听：处理不同类型链接跳转
            homeBanner.setOnBannerListener(object : OnBannerListener<Banner> {
                override fun OnBannerClick(data: Banner, position: Int) {
                    handleBannerClick(bannerList[position])
                }
            })
            homeBanner.setOnBannerListener(BannerClickListener(bannerList, this))
            // PageSelectListener tells the interstitial controller whether the selected page is a
            // video banner.
            homeBanner.addOnPageChangeListener(PageSelectListener(bannerList))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun refreshTopicList(it: List<CategoryBean>) {
        // Handles each topic page. The first page (pageIndex 1) clears the list and tracks the
        // finish events. Any non-empty page advances pageIndex, so the first page moves it to 2
        // and load-more then asks for page 2. An empty later page turns on no-more-data.
        LogUtils.e("topic 页面加载完成 刷新UI:" + it.size)

        showContent()
        if (activity is MainActivity) {
            (activity as MainActivity).onTopicLoaded()
        }
        binding.run {
            recyclerView.visibility = View.VISIBLE
            container.visibility = View.GONE
        }
        if (pageIndex == 1) {
            val shenceParams: MutableMap<String, Any?> = HashMap()
            EventTracker.trackEvent("app_request_finish", shenceParams)
            EventTracker.trackEvent("app_topic_finish", shenceParams)
            categoryList.clear()
        }
        if (it.isEmpty() && pageIndex != 1) {
            binding.refreshLayout.setNoMoreData(true)
        } else {
            binding.refreshLayout.setNoMoreData(false)
        }
        if (it.isNotEmpty()) {
            pageIndex++
        }
        for (i in it.indices) {
            // limit holds each group's first list size, which showGroupPage later compares against
            // the size of new pages.
            it[i].limit = it[i].list.size
        }
        categoryList.addAll(it)
        // Ads use the stored config here, because the live config may not have arrived yet.
        insertAdverts(AppStorage.getAppConfig())

        adapter.setEmptyView(R.layout.row_empty)
        try {
            // 数据埋点
            val categoryNameEn = EventTracker.getCategoryNameEn(category)
            for (category in categoryList) {
                // History groups are refilled from local play records on every page.
                if (category.style_type == "-1") category.list = AppStorage.getPlayRecordList()
                // In group 10, recommendations overwrite its first games when the group has at
                // least as many games. For example, 3 recommendations replace items 0 to 2 of a
                // 10-game group.
                if (category.id == 10 && recommendList != null) {
                    if (category.list.size >= recommendList!!.size) {
                        recommendList?.forEachIndexed { index, goodsBean ->
                            category.list[index] = goodsBean
                        }
                    }
                }
                // Every game gets analytics fields taken from its group, and its existing multlang
                // and adseq values are kept.
                category.list?.let { list ->
                    list.forEach { goodsBean ->
                        goodsBean.shenceParams = ShenceDetailBean(
                            predictId = goodsBean.cid,
                            categoryName = EventTracker.getCategoryNameEn(category),
                            categoryNumber = category.category_number,
                            multlang = goodsBean.shenceParams?.multlang ?: "",
                            adseq = goodsBean.shenceParams?.adseq ?: "",
                            mid = goodsBean.mid?.joinToString(","),
                            groupName = goodsBean.group_name?.joinToString(","),
                            tagName = "",
                            pageName = categoryNameEn + "page",
                            previousPage = previousPage,
                            pageTitle = EventTracker.getCategoryTitleEn(category),
                            recommendType = category.rule,
                            title = goodsBean.name_en
                        )
                    }
                }

                // The video tile goes in last, after play records and recommendations are in
                // place.
                insertVideoTile(category)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // setList draws the merged list, and then widget data is requested; its result goes to
        // updateRecommendWidget.
        adapter.setList(categoryList)
        viewModel.collectGroups()
    }

    /** The video tile in the category pager (rule "4"), as the live config places it. */
    private fun insertVideoTile(category: CategoryBean) {
        // Only rule "4" groups get the tile, and only while video_config.state is "1"; the cover
        // falls back to a bundled asset and the name to "Video".
        if(category.rule == "4"){
            if(config?.app_adv_param?.video_config?.state == "1"){
                // Any earlier tile, found by its fixed id, is removed first, so repeated calls
                // from config and page results leave a single tile.
                val iterator = category.list.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().id == 0x7FFFFFFE) {
                        iterator.remove()
                    }
                }
                var video_url = "file:///android_asset/image/ic_video.png"
                if(config?.app_adv_param?.video_config != null){
                    if(!TextUtils.isEmpty(config?.app_adv_param?.video_config?.url)){
                        config?.app_adv_param?.video_config?.url?.let { url -> video_url = url }
                    }
                    // The position is video_config.index when it is above 0 and 0 otherwise,
                    // clamped to the list size: index 3 on a 2-game list puts the tile at 2, the
                    // end.
                    var insert_index = 0
                    if((config?.app_adv_param?.video_config?.index?:0 )> 0 ){
                        insert_index = config?.app_adv_param?.video_config?.index?:0
                    }

                    if(insert_index > category.list.size){
                        insert_index = category.list.size
                    }
                    category.list?.add(index =insert_index,
                        element = GoodsBean(
                            id = 0x7FFFFFFE,
                            cover = video_url,
                            title = config?.app_adv_param?.video_config?.name?:"Video",
                            mtitle = config?.app_adv_param?.video_config?.name?:"Video",
                            name = config?.app_adv_param?.video_config?.name?:"Video",
                        ))
                }else{
                    category.list?.add(index =0,
                        element = GoodsBean(
                            id = 0x7FFFFFFE,
                            cover = video_url,
                            title = "Video",
                            mtitle = "Video",
                            name = "Video",
                        ))
                }
            }
        }
    }

    /**
     * 显示弹窗
     */
    private fun showPopup(popupBeans: List<PopupBean>) {
        // Only the first popup is considered. Type "1" shows when AppStorage reports the first
        // popup for the app, "2" the first for today, and "3" only while the initialized flag is
        // unset, which is set right after showing. Any other type shows nothing.
        try {
            LogUtils.d("refreshPopUI")
            if (popupBeans.isNotEmpty()) {
                when (popupBeans[0].logic_type) {
                    "1" -> {
                        if (AppStorage.isFirstPopupApp()) {
                            showPopupDialog(requireActivity(), popupBeans[0])
                        }
                    }
                    "2" -> {
                        if (AppStorage.isFirstPopupToday()) {
                            showPopupDialog(requireActivity(), popupBeans[0])
                        }
                    }
                    "3" -> {
                        if (!AppStorage.isInitialized()) {
                            showPopupDialog(requireActivity(), popupBeans[0])
                            AppStorage.setInitialized(true)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 显示弹窗对话框
     * 封装弹窗显示逻辑，避免代码重复
     */
    private fun showPopupDialog(activity: FragmentActivity, popupBean: PopupBean) {
        // The tag check keeps a second dialog from opening over one that is already shown.
        val fm = activity.supportFragmentManager
        if (fm.findFragmentByTag("PopupFragmentV2") == null) {
            PopupDialog
                .newInstance(popupBean)
                .show(fm, "PopupFragmentV2")
        }
    }

    /**
     * 插入广告位
     * 在指定位置插入广告位
     * @param config 应用配置，其中的广告配置字符串用|分隔位置
     */
    private fun insertAdverts(config: ConfigBean) {
        // Does nothing unless googleMode is on. app_adv_flag lists target positions separated by
        // "|". The count of ads already in the list ("-2" rows) skips the positions used before,
        // so running it again adds only new ones. Non-numeric entries are skipped.
        try {
            if (!GameCacheConfig.googleMode) return
            // 获取广告配置字符串
            val config = config.app_adv_flag
            LogUtils.e("topic 设置广告")
            if (!TextUtils.isEmpty(config)) {
                // 按|分割获取广告位索引数组
                val indexes = config?.split("|")
                LogUtils.e("topic广告位置", indexes)

                // 获取当前分类列表中的广告位数量
                var adsCount = 0
                for (category in categoryList) {
                    if ("-2" == category.style_type) {
                        adsCount++
                    }
                }

                // 从当前已插入的广告数量开始插入，避免重复
                if (indexes != null) {
                    for (i in adsCount until indexes.size) {
                        val index = indexes[i]
                        if (index.toIntOrNull() != null && categoryList.size > 0) {
                            // 考虑推荐位需要占用第一个位置的情况
                            var recommendListCount = 0
                            // When the list has more than one group and the first is a history
                            // row, every position moves down by one. Example: flag "2|5" on 8
                            // groups led by history puts ad 0 at 3 (the list grows to 9) and ad 1
                            // at 6.
                            if (categoryList.size > 1 && "-1" == categoryList[0].style_type) {
                                recommendListCount = 1
                            }
                            // 检查插入位置是否在当前列表范围内
                            if (index.toInt() + recommendListCount <= categoryList.size) {
                                LogUtils.e("topic广告插入第" + (index.toInt() + recommendListCount) + "个")
                                // 创建广告位数据
                                val ad = CategoryBean(
                                    style_type = "-2",  // 广告位样式类型
                                    list = ArrayList(),
                                    categoryNameEn = "",
                                    categoryName = "",
                                    ad_index = i,       // 广告位索引（从当前广告数量开始）
                                    index = index.toInt() + recommendListCount,  // 插入位置，加上推荐列表的偏移
                                )
                                // 在指定位置插入广告位
                                categoryList.add(index.toInt() + recommendListCount, ad)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 更新桌面小部件推荐游戏数据
     */
    private fun updateRecommendWidget(fetchAppWidgetList: MutableList<GoodsBean>, recommendList: MutableList<GoodsBean>?) {
        // An empty widget list is left alone. Recommendations whose code matches a widget game are
        // removed from recommendList itself, and that is the list the fragment keeps, so the
        // fragment's recommendations shrink too. With at least 3 widget games, slots 1 and 2 take
        // the first two remaining recommendations and slot 0 is kept. Example: widgets [a,b,c] and
        // recommendations [a,d,e] give [a,d,e].
        try {
            if (fetchAppWidgetList.isEmpty()) return

            // 从推荐列表中移除已在小部件中的游戏
            val iterator = recommendList?.iterator()
            while (iterator != null && iterator.hasNext()){
                val goods = iterator.next()
                fetchAppWidgetList.forEach {
                    if(it.code == goods.code){
                        iterator.remove()
                    }
                }
            }

            // 替换桌面小部件推荐位（索引1-2）
            if (recommendList != null && fetchAppWidgetList.size >= 3) {
                // 使用过滤后的推荐列表更新桌面小部件
                if (recommendList.size > 0) {
                    fetchAppWidgetList[1] = recommendList[0]
                }
                if (recommendList.size > 1) {
                    fetchAppWidgetList[2] = recommendList[1]
                }
            }

            // 保存更新后的桌面小部件数据
            AppStorage.saveGameAppWidget(fetchAppWidgetList)


            // 发送桌面widget更新广播
            if (context != null) {
                // The broadcast is limited to this app's package and tells the widget provider to
                // reload the saved games.
                val intent = Intent(RecommendWidgetProvider.getUpdateAction())
                intent.setPackage(activity?.packageName)
                context?.sendBroadcast(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 记录Banner点击事件数据
     */
    private fun trackBannerClick(homeBanner: Banner) {
        // Missing banner fields are reported as empty strings.
        try {
            val recordMap: MutableMap<String, Any?> = HashMap()
            recordMap["bannerid"] = homeBanner.name ?: ""
            recordMap["game_id"] = homeBanner.game_code ?: ""
            recordMap["game_name"] = homeBanner.game_name ?: ""
            recordMap["type"] = homeBanner.shenceType
            EventTracker.trackEvent("BannerClick", recordMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * 显示错误状态页面
     */
    private fun showError() {
        // The full-screen error view with a retry button appears only on the first page with fewer
        // than two groups; otherwise only the refresh animations stop and the groups stay visible.
        // The container is cleared first, so repeated errors show a single view.
        try {
            showContent()
            LogUtils.e("showPageError", categoryList.size)
            if (pageIndex == 1 && categoryList.size < 2) {
                binding.apply {
                    recyclerView.visibility = View.GONE
                    container.visibility = View.VISIBLE
                    val errorView = LayoutInflater.from(container.context)
                        .inflate(R.layout.row_error, container, false)
                    errorView.layoutParams.width = ScreenUtils.getAppScreenWidth()
                    val refreshShenceParams: MutableMap<String, Any?> = HashMap()
                    refreshShenceParams["refresh_type"] = "app"
                    refreshShenceParams["game_id"] = ""
                    refreshShenceParams["game_name"] = ""
                    refreshShenceParams["type"] = "topic"
                    errorView.findViewById<View>(R.id.btn_retry).setOnClickListener {
                        onRetryClick(refreshShenceParams,it)
                    }
                    container.removeAllViews()
                    container.addView(errorView)
                    EventTracker.addSimpleExposureView(
                        errorView,
                        "app_refresh_show",
                        refreshShenceParams
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 处理重试点击事件
     */
    private fun onRetryClick(shenceParams: Map<String, Any?>, view: View) {
        // Hides the error container and reloads with the loading page shown.
        EventTracker.trackEvent("app_refresh_click", shenceParams)
        binding.container.visibility = View.GONE
        loadPage(true)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * 下拉刷新：重新加载页面数据（不显示Loading）
     */
    private fun onRefreshListener(layout: RefreshLayout) {
        // A pull-down reload keeps the list visible instead of showing the loading page; if a
        // first-page load is already running, no second fetch is made.
        loadPage(false)
    }

    /**
     * 加载当前分类页面数据
     */
    private fun loadPage(isShowLoading: Boolean = true) {
        // The refreshing flag stops a second first-page fetch while one is running, and
        // showContent clears it when a result or error arrives. Config, banners and
        // recommendations are requested only while they are still missing.
        if (!refreshing) {
            refreshing = true
            pageIndex = 1
            viewModel.fetchPage(pageIndex, pageSize)
        }
        if (isShowLoading) {
            showLoading()
        }
        // An expanded adapter is collapsed and redrawn before the reload.
        if (adapter.expanded) {
            adapter.expanded = false
            adapter.setList(categoryList)
        }
        // 重新加载配置、Banner和推荐数据
        if (config == null)
            viewModel.fetchHome()
        if (!bannerShown)
            viewModel.collectSettings()
        if (!recommendLoaded)
            loadRecommend()
    }

    private fun onLoadMore(layout: RefreshLayout) {
        // Load-more asks for pageIndex, which refreshTopicList has already moved past the last
        // page shown.
        adapter.expanded = false
        viewModel.fetchPage(pageIndex, pageSize)
    }

    /**
     * 首页Banner数据（分类数据到达后才绘制）
     */
    private var bannerList: List<Banner>? = null

    /**
     * Banner点击处理，由setupBanner设置
     */
    private var onBannerClick: (Banner) -> Unit = {}

    /**
     * Delegates to isRequestingDetail, so both names read and write the same flag.
     */
    private var isGameOpening: Boolean by this::isRequestingDetail

    /**
     * Copies the widgets into a mutable list so updateRecommendWidget can replace its slots.
     */
    private fun setupWidget(widgets: List<GoodsBean>, recommendList: MutableList<GoodsBean>?) =
        updateRecommendWidget(widgets.toMutableList(), recommendList)

    /**
     * 收集一个请求结果流：有专用收集器的流交给它（它处理加载、错误与埋点，并在结果到达时调用
     * onSuccess/onError），其余的流在这里处理。
     */
    private suspend fun <T> collectResult(
        flow: Flow<BaseResponse>,
        showLoading: Boolean,
        loadingText: String,
        reportFlag: Boolean,
        reportError: Boolean,
        onError: () -> Unit = {},
        onSuccess: (T) -> Unit
    ) {
        // Wraps onSuccess so that collectors can pass untyped data; the cast to T is unchecked, so
        // the type in each callback must match what its flow emits.
        val success = { data: Any? -> onSuccess(data as T) }
        // The collector is chosen by comparing the flow with the ViewModel's flows. The topic,
        // config, banner, record and group flows get their own collectors, and the rest (popup,
        // game detail and group pages) use the generic one below.
        val collector = when (flow) {
            viewModel.topicState -> CategoryResponseCollector(showLoading, loadingText, reportFlag, reportError, this, this, this, success, onError)
            viewModel.configState -> ConfigResponseCollector(showLoading, loadingText, reportFlag, reportError, this, success, onError)
            viewModel.bannerState -> DataResponseCollector(showLoading, loadingText, reportFlag, reportError, this, success, onError)
            viewModel.recordState -> RecommendResponseCollector(showLoading, loadingText, reportFlag, reportError, this, success, onError)
            viewModel.groupState -> WidgetResponseCollector(showLoading, loadingText, reportFlag, reportError, this, success, onError)
            else -> FlowCollector<BaseResponse> { value ->
                when (value) {
                    is StartResponse -> if (showLoading) APP.eventViewModel.showLoading(loadingText)
                    is SuccessResponse -> onSuccess(value.data as T)
                    is EmptyResponse -> onError()
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $value ")
                        value.info?.let { APP.eventViewModel.dismissLoading(it) }
                        if (reportError) AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                        onError()
                    }
                    is CompletionResponse -> if (showLoading) APP.eventViewModel.dismissLoading(loadingText)
                }
            }
        }
        flow.collect(collector)
    }


    /**
     * 将isGameOpening重置为false的Runnable
     */
    internal class HideLoadingRunnable(
        private val fragment: TopicFragment
    ) : Runnable {
        override fun run() {
            fragment.isGameOpening = false
        }
    }

    /**
     * DataResponseCollector类
     * 列表数据请求的Flow收集器
     */
    internal class DataResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment,
        private val onSuccess: (Any?) -> Unit,
        private val onError: () -> Unit
    ) : FlowCollector<BaseResponse> {

        /**
         * On success the banner list is always stored on the fragment but passed on only once
         * groups exist; otherwise CategoryResponseCollector draws it after the first topic page.
         * Empty and failed results call onError, which is a no-op for the banner flow.
         */
        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }
                }

                is SuccessResponse -> {
                    fragment.bannerList = value.data as List<Banner>
                    if (fragment.categoryList.isNotEmpty()) {
                        onSuccess(fragment.bannerList ?: return)
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {
                    onError()
                }
                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }
                    onError()

                    value.exception
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            }

        }
    }

    /**
     * RecommendResponseCollector类
     * 推荐列表请求的Flow收集器
     */
    internal class RecommendResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment,
        private val onSuccess: (Any?) -> Unit,
        private val onError: () -> Unit
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }

                }

                is SuccessResponse -> {
                    // onSuccess runs before the merge below, so the fragment's recommendList is
                    // already this list when group 10 is rebuilt.
                    val recommendBean = RecommendBean(value.data as MutableList<GoodsBean>?)
                    try {
                        LogUtils.d(
                            "topic页面获取推荐列表成功 ${recommendBean.list?.size ?: 0} ",
                        )

                        val timeStart = System.currentTimeMillis()
                        EventTracker.trackInterfaceSuccess("getRecommend_topic")
                        onSuccess(recommendBean.list)
                        //更新数据源
                        var index = 0
                        for (data in fragment.categoryList) {
                            val categoryBeanNew = data as CategoryBean
                            // For group 10, when it has at least as many games as there are
                            // recommendations: drop recommendations already in the group, remove
                            // that many games from its end, then put the recommendations in front.
                            // Example: 10 games and 3 recommendations with one duplicate leave 2,
                            // so the group drops its last 2, gains 2 at the front and stays at 10.
                            if (categoryBeanNew.id == 10) {
                                if (fragment.recommendList != null && categoryBeanNew.list.size >= fragment.recommendList!!.size) {
                                    //推荐列表中与分类列表重复的项从推荐列表删除
                                    val cacheIterator = fragment.recommendList?.iterator()
                                    while (cacheIterator != null && cacheIterator.hasNext()) {
                                        val itemCache = cacheIterator.next()
                                        for (itemList in categoryBeanNew.list) {
                                            if (itemList.code == itemCache.code) {
                                                cacheIterator.remove()
                                                break
                                            }
                                        }
                                    }
                                    //从分类列表末尾删除与推荐列表同等数量的项
                                    fragment.recommendList?.let {
                                        for (i in it.indices) {
                                            categoryBeanNew.list.removeLast()
                                        }
                                    }

                                    //数据上报
                                    val categoryNameEn =
                                        EventTracker.getCategoryNameEn(fragment.category)
                                    fragment.recommendList?.forEach {
                                        val gameCode = it?.name_en
                                        val inventoryId = it.cid
                                        val rtp = it.mid?.joinToString(",") // 将 List<String> 转为逗号分隔的字符串
                                        val gameIds =
                                            it.group_name?.joinToString(",") // 将 List<String> 转为逗号分隔的字符串

                                        val shenceDetailBean = ShenceDetailBean(
                                            inventoryId,
                                            category = categoryNameEn,
                                            category_number = categoryBeanNew.category_number,
                                            cate_inventory = rtp,
                                            inventory_game_id = gameIds,
                                            operation_id = "",
                                            currentPage = "${categoryNameEn}page",
                                            previousPage = fragment.previousPage,
                                            multlang = it.shenceParams?.multlang ?: "",
                                            adseq = it.shenceParams?.adseq ?: "",
                                            gameCode = gameCode
                                        )
                                        it.shenceParams = shenceDetailBean
                                    }
                                    //推荐列表插入分类列表开头
                                    fragment.recommendList?.let {
                                        categoryBeanNew.list.addAll(0, it)
                                    }
                                }
                                // Group 10 is redrawn even when no merge took place.
                                fragment.adapter.setData(index, categoryBeanNew)
                            }
                            index++
                        }
                        // Widget games from storage are then merged with the filtered
                        // recommendations.
                        fragment.recommendList?.let {
                            fragment.setupWidget(AppStorage.getGameAppWidget(), recommendList = it)
                        }
                        LogUtils.d(
                            "推荐刷新UI耗时 ",
                            System.currentTimeMillis() - timeStart
                        )
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {
                    onError()
                }
                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }
                    onError()
                    val error = value.exception
                    LogUtils.e("topic页面获取推荐列表失败!!! code:${error.code} message:${error.message}")
                    // Failures are reported under the same interface name that success uses.
                    EventTracker.trackInterfaceError("getRecommend_topic", error)
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }

                }
            }

        }
    }

    /**
     * CategoryResponseCollector类
     * 分类列表请求的Flow收集器
     */
    internal class CategoryResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment,
        val fragment1: TopicFragment,
        val fragment2: TopicFragment,
        private val onSuccess: (Any?) -> Unit,
        private val onError: () -> Unit
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }

                }

                is SuccessResponse -> {
                    // The cast allows null; a null list is handed on as an empty one.
                    val topicList = value.data as List<CategoryBean>?
                    try {
                        EventTracker.trackInterfaceSuccess("cateTopic")
                        onSuccess(topicList ?: emptyList<CategoryBean>())
                        // Banner data may not have arrived yet. In that case the banner collector
                        // draws the banner later.
                        fragment.bannerList?.let {
                            fragment.setupBanner(it)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {
                    // An empty result shows the content, runs onError (the error view on a sparse
                    // first page), redraws the current groups, and marks no more data once past
                    // the first page.
                    try {
                        fragment.showContent()
                        onError()
                        fragment.adapter.setList(fragment.categoryList)
                        if (fragment.pageIndex != 1) {
                            fragment.binding.refreshLayout.setNoMoreData(true)
                        } else {
                            fragment.binding.refreshLayout.setNoMoreData(false)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }
                    val error = value.exception
                    try {
                        EventTracker.trackInterfaceError("cateTopic", error)
                        LogUtils.e("topic 页面加载失败 code:${error.code} message:${error.message}")
                        // A failure redraws the same way but leaves the no-more-data state as it
                        // was.
                        fragment.showContent()
                        onError()
                        fragment.adapter.setList(fragment.categoryList)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }

                }
            }

        }
    }

    /**
     * ConfigResponseCollector类
     * 游戏配置请求的Flow收集器
     */
    internal class ConfigResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment,
        private val onSuccess: (Any?) -> Unit,
        private val onError: () -> Unit
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }
                }

                is SuccessResponse -> {
                    val configBean = value.data as ConfigBean
                    // The config is saved and posted on "event_game_config" before it is kept on the
                    // fragment, the ad config applied and the list redrawn.
                    AppStorage.saveAppConfig(configBean)
                    LiveEventBus.get<ConfigBean>("event_game_config").post(configBean)
                    LogUtils.e("topic页面获取到配置信息 $configBean")
                    onSuccess(configBean)
                    try {
                        // The flag is true only when load_style is 0; a missing ad parameter
                        // compares as not equal and leaves it false.
                        GameCacheConfig.enabled =
                            configBean.app_adv_param?.load_style == 0
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {
                    onError()
                }
                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }
                    onError()
                    value.exception
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            }

        }
    }

    /**
     * WidgetResponseCollector类
     * 小组件数据请求的Flow收集器
     */
    internal class WidgetResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment,
        private val onSuccess: (Any?) -> Unit,
        private val onError: () -> Unit
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }
                }

                is SuccessResponse -> {
                    // The list is passed on as it is; updateRecommendWidget does the merging with
                    // recommendations.
                    val widgetList = value.data as List<WidgetBean>
                    LogUtils.d("获取小组件数据成功 onSuccess")
                    EventTracker.trackInterfaceSuccess("getWidget")
                    try {
                        onSuccess(widgetList)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {
                    onError()
                }
                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }
                    onError()
                    val error = value.exception
                    EventTracker.trackInterfaceError("getWidget", error)
                    LogUtils.e("获取小组件数据失败！！！ onFailure code:${error.code} message:${error.cause}")
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }

                }
            }

        }
    }

    /**
     * BannerClickListener类
     * 横幅点击监听
     */
    class BannerClickListener(
        private val banners: List<Banner>,
        private val fragment: TopicFragment
    ) : OnBannerListener<Banner> {

        /**
         * The position picks from this listener's own banner list, and the click goes to the
         * fragment's current onBannerClick, which is the handler set by the latest setupBanner
         * call.
         */
        fun onItemClick(data: Banner, position: Int) {
            //处理点击事件
            try {
                fragment.onBannerClick(banners[position])
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun OnBannerClick(data: Banner, position: Int) {
            onItemClick(data, position)
        }
    }

    /**
     * PageSelectListener类
     * 横幅翻页监听
     */
    class PageSelectListener(
        private val banners: List<Banner>
    ): OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        /**
         * The position indexes the banner list given at construction.
         */
        override fun onPageSelected(position: Int) {
            // 选中视频横幅与其他横幅分别通知
            if (banners[position].isVideo) {
                InterstitialAdController.onVideoBannerSelected()
            } else {
                InterstitialAdController.onOtherBannerSelected()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

    }
}
