/*
 * Shows a paged ranking of games for one category, which comes from the fragment arguments, and
 * fills each row with tracking details before the adapter shows it. initView sets up the list, the
 * load-more callbacks and the event-bus observers. initData then starts collecting the view
 * model's cacheState and groupState flows and triggers the first load. loadCategory asks the view
 * model for a page, and the cacheState collector either appends that page through bindPlayData or
 * shows an empty view, while groupState merges recommended games into the top of the list.
 * pageIndex, goodsList and isLoading are shared by all these paths and decide whether a result
 * replaces the list or extends it.
 */
package app.gamelist

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.account.PlayViewModel
import app.binding.CategoryListBinding
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener as RefreshListener
import app.session.AppStorage
import app.util.launchInFragment
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseFragment
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.RecommendBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.main.adapter.RankListAdapter
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.flow.collect

/**
 * Built through create4, so the category is already in the arguments when initView reads it.
 */
class RankFragment : BaseFragment<CategoryListBinding>(R.layout.fragment_cate) {
    /**
     * Backing list for the adapter; every path changes it in place and then passes it to setList.
     */
    private var goodsList: MutableList<GoodsBean> = mutableListOf()
    /**
     * Last recommendation list from groupState; recommended items that duplicate ranked ones are
     * removed from it in place.
     */
    private var recommendList: MutableList<GoodsBean>? = null
    /**
     * Number of items requested per page.
     */
    private var pageSize = 15
    /**
     * Next page to request. A load that is not load-more resets it to 1, and it rises by one only
     * when a page comes back non-empty, so a value of 1 also means no rows have been shown yet.
     */
    private var pageIndex = 1
    private var categoryId = -1
    private val viewModel by viewModels<PlayViewModel>()
    private val rankAdapter by lazy {
        RankListAdapter(goodsList).apply {
            animationEnable = false
            addChildClickViewIds(R.id.llyAll)
            setOnItemChildClickListener { _, _, position ->
                openGoodsItem(position, false)
            }

            setOnItemClickListener { _, _, position ->
                openGoodsItem(position, false)
            }
        }
    }
    private var category: CategoryBean? = null
    /**
     * Set while a request is in flight and cleared in hideLoadingState; onResume checks it so it
     * does not send a second first-page request.
     */
    private var isLoading = false
    /**
     * English category name from the last loadCategory call, used as the prefix of the tracked
     * page type and as gaParams when an item is clicked.
     */
    private var pageSource = ""
    /**
     * Updated from the event bus and copied into the tracking details of each item.
     */
    private var previousPage = ""
    override fun initData() {
        launchInFragment {
            // Collects page results. Success and failure both end the loading state before the
            // list is touched, so refresh and load-more animations stop whatever the outcome.
            viewModel.cacheState.collect { state ->
                when (state) {
                    is StartResponse -> {
                    }

                    is SuccessResponse -> {
                        val model = state.data as PlayBean
                        hideLoadingState()
                        bindPlayData(model)
                        LogUtils.d("排行版接口获取成功")
                        EventTracker.trackInterfaceSuccess("cateRank")
                    }

                    is EmptyResponse -> {
                        hideLoadingState()
                        showEmptyView()
                    }

                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $state ")
                        state.info?.apply { APP.eventViewModel.dismissLoading(this) }
                        val exception = state.exception
                        LogUtils.d("排行版接口获取失败！！！ code:" + exception.code + " message:" + exception.message)
                        EventTracker.trackInterfaceError("cateRank", exception)
                        hideLoadingState()
                        // On failure the retry view is inflated only if nothing is listed yet;
                        // otherwise the rows already shown stay in place.
                        showEmptyView()
                    }

                    is CompletionResponse -> {
                    }
                }
            }
        }
        // The loading view hides the list until the first cacheState result arrives; if the
        // arguments held no category, no load starts here.
        showLoadingState()
        category?.apply {
            loadCategory(this, false)
        }
        launchInFragment {
            // Collects recommended games and merges them into the rows that are already listed.
            viewModel.groupState.collect { state ->
                when (state) {
                    is StartResponse -> {
                    }

                    is SuccessResponse -> {
                        val model = state.data as RecommendBean
                        try {
                            LogUtils.d("排行榜页面推荐接口获取成功推荐刷新UI！！！")
                            recommendList = model.list
                            recommendList?.apply {
                                // The merge happens only when the ranking holds at least as many
                                // items as the recommendation list; the sizes are compared before
                                // duplicates are dropped.
                                if (goodsList.size >= this.size) {
                                    // Drop recommended games that are already in the list
                                    val iterator = this.iterator()
                                    while (iterator.hasNext()) {
                                        val good = iterator.next()
                                        // A recommended item is dropped as soon as a ranked item
                                        // with the same code is found.
                                        val goodsIt = goodsList.iterator()
                                        while (goodsIt.hasNext()) {
                                            if (goodsIt.next().code == good.code) {
                                                iterator.remove()
                                                break
                                            }
                                        }
                                    }

                                    // Entries whose id is Int.MIN_VALUE are removed from the
                                    // ranking before the merge.
                                    val it = goodsList.iterator()
                                    while (it.hasNext()) {
                                        val item = it.next()
                                        if (item.id == Int.MIN_VALUE) {
                                            it.remove()
                                        }
                                    }

                                    // Drops as many trailing ranked items as there are
                                    // recommendations left, so the row count stays the same. For
                                    // example, 20 ranked items and 4 recommendations with 1
                                    // duplicate leave 3 recommendations, giving 17 ranked items
                                    // plus 3 prepended, which is 20 rows.
                                    for (i in 0 until size) {
                                        goodsList.removeLast()
                                    }

                                    goodsList.addAll(0, this)
                                    // The merged rows are copied because goodsList is cleared and
                                    // refilled from the result.
                                    val listData: MutableList<GoodsBean> = mutableListOf()
                                    listData.addAll(goodsList)
                                    val resultList = insertAdIndex(listData, goodsList.size)
                                    goodsList.clear()
                                    goodsList.addAll(resultList)
                                    rankAdapter.setList(goodsList)
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception during the merge is printed, and setList is skipped,
                            // so the adapter is not refreshed with the partly changed list.
                            e.printStackTrace()
                        }
                    }

                    is EmptyResponse -> {

                    }

                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $state ")
                        state.info?.apply { APP.eventViewModel.dismissLoading(this) }
                        val exception = state.exception
                    }

                    is CompletionResponse -> {
                    }
                }
            }
        }
    }

    override fun initView() {
        try {
            // The key "bean" matches create4. If the value is missing or has another type,
            // category stays null and none of the load paths in this class start a request.
            category = arguments?.getSerializable("bean") as CategoryBean?

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The first page comes from initData, onResume, network changes or the retry button, not
        // from a pull gesture.
        binding.refreshLayout.setEnableRefresh(false)
        binding.recyclerView.adapter = rankAdapter
        binding.recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        binding.recyclerView.layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.VERTICAL, false
        )

        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // The default divider is kept when the drawable cannot be resolved, for example when there
        // is no context.
        val drawable = context?.let { ContextCompat.getDrawable(it, R.drawable.divider_bg) }
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable)
        }
        binding.recyclerView.addItemDecoration(dividerItemDecoration)

        binding.refreshLayout.setOnRefreshLoadMoreListener(object : RefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                category?.apply {
                    loadCategory(this, false)
                }

            }

            // Load-more keeps the current pageIndex, which bindPlayData has already moved past the
            // last non-empty page.
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                category?.apply {
                    loadCategory(this, true)
                }

            }

        })
        // Both observers follow the view lifecycle; the casts expect a NetworkType and a String to
        // be posted on these keys.
        LiveEventBus.get<Any>("event_network_changed").observe(viewLifecycleOwner) {
            onNetworkChanged(it as NetworkUtils.NetworkType)
        }
        LiveEventBus.get<Any>("event_update_previous_page").observe(viewLifecycleOwner) {
            onPreviousPageUpdated(it as String)
        }
    }

    override fun onResume() {
        super.onResume()
        // Retries the first page when the fragment returns with nothing shown and no request
        // pending.
        if (pageIndex == 1 && goodsList.isEmpty() && !isLoading) {
            category?.apply {
                loadCategory(this, false)
            }
        }
    }

    private fun onNetworkChanged(type: NetworkUtils.NetworkType) {
        // Any network change, of whatever type, reloads page 1 while the list is empty.
        if (goodsList.isEmpty()) {
            category?.apply {
                loadCategory(this, false)
            }
        }
    }

    private fun onPreviousPageUpdated(page: String) {
        previousPage = page
    }

    private fun bindPlayData(playBean: PlayBean) {
        if (activity is MainActivity) {
            (activity as MainActivity).checkPushPermission()
        }
        // A pageIndex that is still 1 means this result answers a first-page request, so it
        // replaces the list instead of extending it.
        val isLoadingMore = pageIndex != 1
        if (!isLoadingMore) {
            goodsList.clear()
            // Delayed so the RecyclerView has laid out the new rows before reportPageShow reads
            // the visible range.
            Handler(Looper.getMainLooper()).postDelayed({
                reportPageShow()
            }, 800)
        }

        val tempList = playBean.list
        // 检查是否真的没有更多数据
        if (tempList.isEmpty() && isLoadingMore) {
            binding.refreshLayout.setNoMoreData(true) // 没有更多数据
        } else {
            binding.refreshLayout.setNoMoreData(false) // 还可以继续加载
        }
        if (tempList.isNotEmpty()) {
            // Example: a first page of 15 items moves pageIndex from 1 to 2, so the next load-more
            // asks for page 2; an empty page leaves pageIndex unchanged and the same page is asked
            // for again.
            pageIndex++
        }
        val listData: MutableList<GoodsBean> = mutableListOf()
        listData.addAll(tempList)

        // Inside this lambda the local category is the item's joined mid list, while this.category
        // is the fragment's CategoryBean. ad_id and ad_seq are carried over from any earlier
        // tracking details on the item.
        listData.forEach { item ->
            val pageSort = item.name_en
            val gameId = item.cid
            val category = item.mid?.joinToString(",")
            val group_name = item.group_name?.joinToString(",")
            val adType = ""
            val pageCon = null
            val pageType = pageSource + "page"
            val previousPage = previousPage
            val ad_id = item.shenceParams?.multlang ?: ""
            val ad_seq = item.shenceParams?.adseq ?: ""
            val bucket = null
            val game_subcategory = null
            val game_code = pageSort
            val game_category = EventTracker.getCategoryNameEn(this.category)
            val category_number = this.category?.category_number
            val group_name_en = EventTracker.getCategoryNameEn(this.category)
            val group_id = this.category?.rule
            val platform = null
            item.shenceParams = ShenceDetailBean(
                gameId, game_category, category_number, game_subcategory,
                category, group_name, adType, null, null, pageCon, pageType, previousPage,
                bucket, bucket, ad_id, ad_seq, bucket, bucket, game_code, group_name_en, group_id,
                platform
            )
        }
        // goodsList.size is the offset where the new rows begin.
        val resultList = insertAdIndex(listData, goodsList.size)
        goodsList.addAll(resultList)
        // Restores the plain empty view on every bind, replacing any retry view shown before.
        rankAdapter.setEmptyView(R.layout.layout_empty_view_white)
        rankAdapter.setList(goodsList)
    }

    private fun insertAdIndex(tempList: List<GoodsBean>, goodsSize: Int): List<GoodsBean> {
        try {
            // The ad slot comes from the app config, with 5 when it is unset, and is handed to the
            // adapter; the list itself is returned unchanged.
            var index: Int = AppStorage.getAppConfig().app_adv_param?.cate_rank_ad_index ?: 5
            rankAdapter.setCurrentPosition(index)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return tempList
    }

    /**
     * Sends a page-show event with the codes and names of the rows visible on screen.
     */
    private fun reportPageShow() {
        try {
            var gameId = ""
            var gameName = ""
            val list = goodsList
            var segment = list.isNotEmpty()
            if (segment) {
                segment = binding.recyclerView.layoutManager is LinearLayoutManager
                if (segment) {
                    val layoutManager = binding.recyclerView.layoutManager as LinearLayoutManager
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    // The range is inclusive and a comma goes between entries only, so visible
                    // rows 2 to 4 give "c2,c3,c4". Any exception, such as an index outside the
                    // list, drops the whole event through the catch.
                    for (i in firstVisibleItemPosition until lastVisibleItemPosition + 1) {
                        gameId += list[i].code
                        gameName += EventTracker.getGoodsGameName(list[i])
                        if (i != lastVisibleItemPosition) {
                            gameId += ","
                            gameName += ","
                        }
                    }
                }
            }
            val paramsmap = HashMap<String, Any?>()

            // Category values that are missing are sent as empty strings.
            paramsmap["group_id"] = this.category?.id ?: ""
            paramsmap["group_name"] = EventTracker.getCategoryTitleEn(category)
            paramsmap["group_position"] = this.category?.groupPosition ?: ""
            paramsmap["game_id"] = gameId
            paramsmap["game_name"] = gameName
            paramsmap["type"] = "ranking"
            EventTracker.trackEvent("More_page_show", paramsmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 加载指定分类的游戏列表
     */
    fun loadCategory(categoryBean: CategoryBean, isLoadMore: Boolean) {
        val typeIdInt = categoryBean.id
        pageSource = EventTracker.getCategoryNameEn(categoryBean)
        this.categoryId = categoryBean.id
        // Resetting to page 1 makes bindPlayData clear the list when the result arrives.
        if (!isLoadMore) pageIndex = 1
        isLoading = true
        // The result comes back through the cacheState collector in initData.
        viewModel.fetchByCid("" + typeIdInt, pageIndex, pageSize)
        binding.recyclerView.visibility = View.VISIBLE
    }

    private fun hideLoadingState() {
        isLoading = false
        // Both animations are finished because this method does not know which gesture started the
        // request.
        binding.refreshLayout.finishRefresh()
        binding.refreshLayout.finishLoadMore()
        binding.loadingView.visibility = View.GONE
        binding.refreshLayout.visibility = View.VISIBLE
    }

    private fun showLoadingState() {
        isLoading = true
        binding.loadingView.visibility = View.VISIBLE
        binding.refreshLayout.visibility = View.GONE
    }

    private fun showEmptyView() {
        // After a failed or empty first load pageIndex is still 1, since only non-empty pages
        // raise it, so the retry view replaces only an empty first screen.
        if (goodsList.isEmpty() && pageIndex == 1) {
            val emptyView = LayoutInflater.from(binding.recyclerView.context).inflate(
                R.layout.layout_network_empty_refresh, binding.recyclerView, false
            )
            val layoutParams = emptyView.layoutParams
            // Stretched to the screen width so the inflated view spans the list whatever its
            // layout params were.
            layoutParams.width = ScreenUtils.getScreenWidth()
            emptyView.layoutParams = layoutParams

            val pmap = hashMapOf<String, Any?>().apply {
                put("refresh_type", "app")
                put("game_id", "")
                put("game_name", "")
                put("type", "rank")
            }

            emptyView.findViewById<View>(R.id.tvRefresh).setOnClickListener {
                EventTracker.trackEvent("app_refresh_click", pmap)
                category?.let {
                    showLoadingState()
                    // The plain empty view is restored so the retry view is not shown again while
                    // the reload is pending.
                    rankAdapter.setEmptyView(R.layout.layout_empty_view_white)
                    loadCategory(it, false)
                }
            }
            rankAdapter.setEmptyView(emptyView)
            EventTracker.addSimpleExposureView(emptyView, "app_refresh_show", pmap)
        }
        // Called in both branches so the adapter shows the current goodsList.
        rankAdapter.setList(goodsList)
    }

    /**
     * 打开游戏详情页
     * @param position 列表中的位置
     * @param isBtn 是否从按钮点击打开
     */
    private fun openGoodsItem(position: Int, isBtn: Boolean) {
        // The position comes from the adapter, so it indexes the merged list, recommendations
        // included.
        val playModel: GoodsBean = rankAdapter.getItem(position)
        playModel.gaSource = "class_page"
        playModel.gaParams = pageSource
        val pageCon = null
        val pageSort = playModel.name_en
        val gameId = playModel.cid
        val category = playModel.mid?.joinToString(",")
        val group_name = playModel.group_name?.joinToString(",")
        val adType = ""
        // Unlike the details built in bindPlayData, click details carry the tapped position as
        // adId.
        val adId = position.toString()
        val pageType = pageSource + "page"
        val previousPage = previousPage
        val ad_id = playModel.shenceParams?.multlang ?: ""
        val ad_seq = playModel.shenceParams?.adseq ?: ""
        val bucket = null
        val game_subcategory = null
        val game_code = pageSort
        val game_category = EventTracker.getCategoryNameEn(this.category)
        val category_number = this.category?.category_number
        val group_name_en = EventTracker.getCategoryNameEn(this.category)
        val group_id = this.category?.rule
        val platform = null
        playModel.shenceParams = ShenceDetailBean(
            gameId, game_category, category_number, game_subcategory,
            category, group_name, adType, adId, null, pageCon, pageType, previousPage,
            bucket, bucket, ad_id, ad_seq, bucket, bucket, game_code, group_name_en, group_id,
            platform
        )

        // Both adapter listeners pass false, so a tap on the list does not send this event.
        if (isBtn) {
            EventTracker.trackGameClick(
                playModel, "Gamedetail_play_click", "list"
            )
        }

        // The reporter receives the item with its updated source and tracking fields.
        GoodsClickReporter.reportClick(playModel, isBtn, "list")
    }

    companion object {
        /**
         * Stores the category under "bean", the key initView reads.
         */
        fun create4(categoryBean: CategoryBean): RankFragment {
            val bundle = Bundle()
            bundle.putSerializable("bean", categoryBean)
            val rankFragment = RankFragment()
            rankFragment.arguments = bundle
            return rankFragment
        }
    }
}
