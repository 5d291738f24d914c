/*
 * Shows one game category as a paged list or a three-column grid, backed by a single games list
 * that both adapters share. loadCategory sends the request through PlayViewModel, and the
 * playState collector passes each result to showPlayData, which appends the page, advances
 * currentPage and inserts ad placeholder items whose id is Int.MIN_VALUE. A separate
 * recommendation stream puts recommended games at the front. It does this directly if a page is
 * already shown, or later through mergePreloaded when the first page arrives. A style switch
 * removes the placeholders and inserts them again at the new layout's interval, and click and
 * page-show events attach tracking parameters before they are reported.
 */
package app.gamelist

import app.account.PlayViewModel
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.CategoryListBinding
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseFragment
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.RecommendBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.main.adapter.HomeListGameAdapter
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.ui.mine.adapter.MoreListAdapter
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import app.config.GameCacheConfig
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import app.network.AuthGuard
import app.session.AppStorage
import app.util.launchInFragment

class CategoryListFragment : BaseFragment<CategoryListBinding>(R.layout.fragment_cate) {
    /**
     * Set when a page-style sync names an adjacent category other than this one, and cleared in
     * onResume after scrolling back to the top.
     */
    private var scrollToTopPending = false
    private var category: CategoryBean? = null
    /**
     * True from loadCategory or showLoading until finishRefresh. onResume and the style-sync
     * handler use it to avoid starting or resetting while a request is in flight.
     */
    private var loading: Boolean = false
    private val viewModel by viewModels<PlayViewModel>()
    /**
     * The one list that both adapters are built on. It holds real games plus ad placeholders, so
     * adapter positions index it directly.
     */
    private var games: MutableList<GoodsBean> = arrayListOf()
    private var categoryName: String? = ""
    /**
     * Stays -1 until loadCategory runs. The style-sync handler compares it with the host
     * activity's adjacent category ids.
     */
    private var categoryId: Int = -1
    private var previousPageName: String? = ""
    private var recyclerView: RecyclerView? = null

    companion object {
        /**
         * Stores the bean under the "bean" key. initView reads it back from that key, so the two
         * strings must match.
         */
        fun newInstance(categoryBean: CategoryBean): CategoryListFragment {
            val args = Bundle()
            args.putSerializable("bean", categoryBean)
            val fragment = CategoryListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The page to request next. A refresh resets it to 1, and showPlayData sets it to the server's
     * current page plus one after each non-empty result.
     */
    private var currentPage = 1
    /**
     * A result with fewer than 21 items is treated as the last page.
     */
    private val pageSize = 21
    /**
     * A stored page style of 1 means grid and anything else means list. showPlayData and
     * applyStyle update this value later.
     */
    private var gridMode = AppStorage.getPageStyle() == 1
    /**
     * Must equal the column count given to GridLayoutManager in applyStyle. Placeholders span this
     * many columns, and the grid ad interval is this times the configured row count.
     */
    private var gridSpan = 3

    /**
     * Handles a click on a grid item. It fills the item's GA and tracking fields, using the
     * adapter position as gameSort, then reports it as a "logo" click. Any exception is printed
     * and the click goes unreported.
     */
    private fun reportLogoClick(position: Int, view: View) {
        try {
            val item = homeAdapter.getItem(position)
            item.gaSource = "class_page"
            item.gaParams = categoryName
            val gameNameEn = item.name_en
            item.shenceParams = ShenceDetailBean(
                gameId = item.cid,
                gameName = EventTracker.getCategoryNameEn(category),
                gameNumber = category?.category_number,
                tagIdAll = item.mid?.joinToString(","),
                tagNameAll = item.group_name?.joinToString(","),
                tagCatIdAll = "",
                gameSort = "$position",
                contentId = "$categoryName" + "page",
                contentIdLast = previousPageName,
                multlang = item.shenceParams?.multlang ?: "",
                adseq = item.shenceParams?.adseq ?: "",
                contentNameLast = gameNameEn,
                contentType = EventTracker.getCategoryNameEn(category),
                contentImagePosition = "4"
            )
            GoodsClickReporter.reportClick(item, mName = "logo")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the play history and joins it when it is not empty. Failures are printed and nothing
     * is thrown.
     */
    private fun reportFavoriteIds(type: String) {
        try {
            val list = AppStorage.getGamePlayHistory()
            if (list.isNotEmpty()) {
                list.joinToString(",")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the tracking parameters for the list item at position with contentType "list". If
     * passDetail is set it also sends Gamedetail_play_click, then reports the click. Both
     * listeners in initView pass false for passDetail.
     */
    private fun trackGoodsClick(position: Int, isOther: Boolean, passDetail: Boolean) {
        try {
            val item = games[position]
            val gameNameEn = item.name_en
            item.shenceParams = ShenceDetailBean(
                gameId = item.cid,
                gameName = EventTracker.getCategoryNameEn(category),
                gameNumber = category?.category_number,
                tagIdAll = item.mid?.joinToString(","),
                tagNameAll = item.group_name?.joinToString(","),
                tagCatIdAll = "",
                gameSort = "$position",
                contentId = "$categoryName" + "page",
                contentIdLast = previousPageName,
                multlang = item.shenceParams?.multlang ?: "",
                adseq = item.shenceParams?.adseq ?: "",
                contentNameLast = gameNameEn,
                contentType = "list",
                contentImagePosition = "4"
            )
            if (passDetail) {
                EventTracker.trackGameClick(item, "Gamedetail_play_click", "list")
            }
            GoodsClickReporter.reportClick(item, passDetail, "list")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ends both the refresh and the load-more animation, because either gesture may have started
     * the request, and swaps the loading view back for the list.
     */
    private fun finishRefresh() {
        loading = false
        binding.refreshLayout.isVisible = true
        binding.loadingView.isVisible = false
        binding.refreshLayout.finishRefresh()
        binding.refreshLayout.finishLoadMore()
    }

    /**
     * Only runs in googleMode. It inserts a placeholder after every gridSpan × rowCount real
     * items, counting from originalSize. For example, with span 3, the default 3 rows and 21
     * items, the interval is 9 and 21/9 = 2, so placeholders go in at 18 and then 9. The result
     * has 23 items. A row count of 0 or less leaves the list unchanged.
     */
    private fun addGridAdPlaceholders(list: MutableList<GoodsBean>, originalSize: Int): MutableList<GoodsBean> {
        if (!GameCacheConfig.googleMode) return list
        try {
            val rowCount = AppStorage.getAppConfig().app_adv_param?.cate_default_style_ad_row ?: 3
            if (rowCount <= 0) return list
            val adInterval = gridSpan * rowCount
            // Goes from the highest slot down so that each insertion does not shift the indexes
            // still to be filled.
            for (i in originalSize / adInterval downTo 1) {
                // Placeholder item that marks an ad slot
                list.add(adInterval * i, GoodsBean(id = Int.MIN_VALUE, type = Int.MIN_VALUE, sort = Int.MIN_VALUE))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * The list-mode version of the grid method, with the interval taken directly from the config
     * and defaulting to 8. For 21 items, 21/8 = 2, so placeholders go in at 16 and then 8.
     */
    private fun addListAdPlaceholders(list: MutableList<GoodsBean>, originalSize: Int): MutableList<GoodsBean> {
        if (!GameCacheConfig.googleMode) return list
        try {
            val interval = AppStorage.getAppConfig().app_adv_param?.list_default_style_ad_row ?: 8
            if (interval <= 0) return list
            for (i in originalSize / interval downTo 1) {
                // Placeholder item that marks an ad slot
                list.add(interval * i, GoodsBean(id = Int.MIN_VALUE, type = Int.MIN_VALUE, sort = Int.MIN_VALUE))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    // Puts the recommended games in front, dropping duplicates and keeping the list length
    private fun mergePreloaded(list: MutableList<GoodsBean>): MutableList<GoodsBean> {
        // Works only when the list holds at least as many items as the recommendations, so
        // removeLast never runs on an empty list. For example, with 21 items and 3
        // recommendations, one of which is already in the list, that one is removed from
        // preloadedGames. The last 2 list items are dropped and the 2 remaining recommendations
        // are put first, so the total stays 21. The duplicate check runs before the tail is
        // trimmed, so a match among the trimmed items still counts.
        try {
            val recommended = preloadedGames
            if (recommended != null && list.size >= recommended.size) {
                val it = recommended.iterator()
                while (it.hasNext()) {
                    val preloaded = it.next()
                    for (item in list) {
                        if (item.code == preloaded.code) {
                            // Removes the entry from preloadedGames itself, so the stored
                            // recommendation list shrinks for every later merge.
                            it.remove()
                            break
                        }
                    }
                }
                for (item in recommended) {
                    list.removeLast()
                }
                for (item in recommended) {
                    val gameNameEn = item.name_en
                    item.shenceParams = ShenceDetailBean(
                        gameId = item.cid,
                        gameName = EventTracker.getCategoryNameEn(category),
                        gameNumber = category?.category_number,
                        tagIdAll = item.mid?.joinToString(","),
                        tagNameAll = item.group_name?.joinToString(","),
                        tagCatIdAll = "",
                        contentId = "$categoryName" + "page",
                        contentIdLast = previousPageName,
                        multlang = item.shenceParams?.multlang ?: "",
                        adseq = item.shenceParams?.adseq ?: "",
                        contentNameLast = gameNameEn
                    )
                }
                list.addAll(0, recommended)
                return list
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * isLoadMore has to be read before currentPage changes below. A refresh has already reset
     * currentPage to 1, so a page-1 result replaces games and a later page is appended.
     */
    private fun showPlayData(result: PlayBean) {
        val isLoadMore = currentPage != 1
        finishRefresh()
        var gameList = result.list
        // A short page turns off further load-more. For example, 15 results is less than 21, so
        // there is no more data.
        if (gameList.size < pageSize) {
            binding.refreshLayout.setNoMoreData(true)
        } else {
            binding.refreshLayout.setNoMoreData(false)
        }
        if (!isLoadMore) {
            games.clear()
            gameList = mergePreloaded(gameList)
        }
        if (gameList.isNotEmpty()) {
            // Follows the server's page number when it sends one. An empty page leaves currentPage
            // as it is, so the same page is requested again on the next load-more.
            currentPage = result.page?.current ?: currentPage
            currentPage++
        }
        // Copies the page so that placeholders are inserted into the copy. The original size,
        // which mergePreloaded does not change, is what the interval counts from.
        val tempList = ArrayList<GoodsBean>()
        tempList.addAll(gameList)
        for (item in tempList) {
            val gameNameEn = item.name_en
            item.shenceParams = ShenceDetailBean(
                gameId = item.cid,
                gameName = EventTracker.getCategoryNameEn(category),
                gameNumber = category?.category_number,
                tagIdAll = item.mid?.joinToString(","),
                tagNameAll = item.group_name?.joinToString(","),
                tagCatIdAll = "",
                contentId = "$categoryName" + "page",
                contentIdLast = previousPageName,
                multlang = item.shenceParams?.multlang ?: "",
                adseq = item.shenceParams?.adseq ?: "",
                contentNameLast = gameNameEn,
                contentType = EventTracker.getCategoryNameEn(category),
                contentImagePosition = "4"
            )
        }
        val finalList = if (gridMode) addGridAdPlaceholders(tempList, result.list.size) else addListAdPlaceholders(tempList, result.list.size)
        games.addAll(finalList)
        // Re-reads the stored style after the placeholders were placed for the earlier value. The
        // empty view then goes to the adapter for the current style.
        gridMode = AppStorage.getPageStyle() == 1
        if (gridMode) {
            homeAdapter.setEmptyView(R.layout.view_empty)
        } else {
            moreAdapter.setEmptyView(R.layout.view_empty)
        }
        // Both adapters get the same list, so a style switch needs no new request.
        moreAdapter.setList(games)
        homeAdapter.setList(games)
        if (!isLoadMore) {
            // Delays the page-show event by 500 ms, on a first page only, so the RecyclerView has
            // time to lay out rows before the visible positions are read.
            Handler(Looper.getMainLooper()).postDelayed({
                trackPageShow()
            }, 500)
        }
    }

    /**
     * Joins the codes and names of the visible rows with commas and sends them as More_page_show
     * with this category's group fields. If nothing is laid out, the positions are -1 and indexing
     * games throws. The catch then absorbs it and no event is sent.
     */
    private fun trackPageShow() {
        try {
            var gameIds = ""
            var gameNames = ""
            if (games.isNotEmpty()) {
                val layoutManager = binding.recyclerView.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    val firstVisible = layoutManager.findFirstVisibleItemPosition()
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    for (i in firstVisible..lastVisible) {
                        gameIds += games[i].code
                        gameNames += EventTracker.getGoodsGameName(games[i])
                        if (i != lastVisible) {
                            gameIds += ","
                            gameNames += ","
                        }
                    }
                } else if (layoutManager is GridLayoutManager) {
                    val firstVisible = layoutManager.findFirstVisibleItemPosition()
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    for (i in firstVisible..lastVisible) {
                        gameIds += games[i].code
                        gameNames += EventTracker.getGoodsGameName(games[i])
                        if (i != lastVisible) {
                            gameIds += ","
                            gameNames += ","
                        }
                    }
                }
            }
            val params = HashMap<String, Any>()
            params["group_id"] = category?.id ?: ""
            params["group_name"] = EventTracker.getCategoryTitleEn(category)
            params["group_position"] = category?.groupPosition ?: ""
            params["game_id"] = gameIds
            params["game_name"] = gameNames
            params["type"] = "cate"
            EventTracker.trackEvent("More_page_show", params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showLoading() {
        loading = true
        binding.loadingView.isVisible = true
        binding.refreshLayout.isVisible = false
    }

    /**
     * Only acts when nothing is loaded and no page has advanced, so a failed load-more does not
     * hide rows that are already shown. The inflated view is set to full screen width.
     */
    private fun showEmptyView() {
        if (games.isEmpty() && currentPage == 1) {
            val emptyView = LayoutInflater.from(binding.recyclerView.context).inflate(
                R.layout.view_data_empty,
                binding.recyclerView,
                false
            )
            val layoutParams = emptyView.layoutParams
            layoutParams.width = ScreenUtils.getScreenWidth()
            emptyView.layoutParams = layoutParams

            val eventParams = hashMapOf(
                "refresh_type" to "app",
                "game_id" to "",
                "game_name" to "",
                "type" to (category?.name ?: "")
            )
            val refreshBtn = emptyView.findViewById<View>(R.id.reloadData)
            // The reload button shows the spinner and puts the plain empty layout back on the
            // active adapter before it requests page 1 again. It does nothing if no category was
            // passed in.
            refreshBtn.setOnClickListener { view ->
                EventTracker.trackEvent("app_refresh_click", eventParams)
                val cat = category
                if (cat != null) {
                    showLoading()
                    if (gridMode) {
                        homeAdapter.setEmptyView(R.layout.view_empty)
                    } else {
                        moreAdapter.setEmptyView(R.layout.view_empty)
                    }
                    loadCategory(cat)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
            if (gridMode) {
                homeAdapter.setEmptyView(emptyView)
                homeAdapter.setList(games)
            } else {
                moreAdapter.setEmptyView(emptyView)
                moreAdapter.setList(games)
            }
            EventTracker.addSimpleExposureView(refreshBtn, "app_refresh_show", eventParams)
        }
    }

    /**
     * Switches the layout manager, padding and adapter for the chosen style. It then removes all
     * placeholders and inserts them again at the new style's interval, counted over the whole
     * loaded list. For example, 21 games going from list to grid lose the placeholders at 8 and 16
     * and gain new ones at 9 and 18.
     */
    private fun applyStyle(isGridMode: Boolean) {
        gridMode = isGridMode
        LogUtils.d("changeStyle：${category?.name}")
        if (isGridMode) {
            val layoutManager = GridLayoutManager(context, 3)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Placeholders fill a whole row (gridSpan columns), and so do items whose id is
                // Int.MAX_VALUE. Positions beyond games, such as an empty or footer view, take one
                // column, and so does any error.
                override fun getSpanSize(position: Int): Int {
                    try {
                        return if (position + 1 > games.size) {
                            1
                        } else if (games[position].id == Int.MIN_VALUE || games[position].id == Int.MAX_VALUE) {
                            gridSpan
                        } else {
                            1
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return 1
                    }
                }
            }
            recyclerView?.layoutManager = layoutManager
            binding.recyclerView.setPadding(ConvertUtils.dp2px(8f), ConvertUtils.dp2px(0f), ConvertUtils.dp2px(8f), ConvertUtils.dp2px(0f))
            recyclerView?.adapter = homeAdapter
        } else {
            recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            binding.recyclerView.setPadding(ConvertUtils.dp2px(0f), ConvertUtils.dp2px(0f), ConvertUtils.dp2px(0f), ConvertUtils.dp2px(0f))
            recyclerView?.adapter = moreAdapter
        }
        val iterator = games.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().id == Int.MIN_VALUE) {
                iterator.remove()
            }
        }
        val tempList = ArrayList<GoodsBean>()
        tempList.addAll(games)
        val finalList = if (gridMode) addGridAdPlaceholders(tempList, games.size) else addListAdPlaceholders(tempList, games.size)
        games.clear()
        games.addAll(finalList)
        homeAdapter.setList(games)
        moreAdapter.setList(games)
    }

    /**
     * A refresh resets to page 1. A load-more keeps the currentPage that showPlayData already
     * advanced, so the next page is requested. The category id and name are also saved for the
     * tracking fields and the style-sync check.
     */
    fun loadCategory(categoryBean: CategoryBean, isLoadMore: Boolean = false) {
        val id = categoryBean.id
        categoryName = categoryBean.name
        categoryId = categoryBean.id
        if (!isLoadMore) {
            currentPage = 1
        }
        loading = true
        viewModel.fetchList("$id", currentPage, pageSize)
        binding.recyclerView.visibility = View.VISIBLE
    }

    /**
     * Built lazily over games, so it exists when applyStyle first sets an adapter from initView.
     * Its click listeners are attached in initView.
     */
    private val moreAdapter by lazy {
        MoreListAdapter(games).apply {
            animationEnable = false
        }
    }
    private val homeAdapter by lazy {
        HomeListGameAdapter(games).apply {
            animationEnable = false
            // A grid item click reports a logo click for that position. The icon view is looked up
            // and passed along.
            setOnItemClickListener { adapter, view, position ->
                val imageView = view.findViewById<ImageView>(R.id.iv_icon)
                reportLogoClick(position, imageView)
            }
        }
    }
    /**
     * Recommendations from groupState. mergePreloaded reads them on each first-page result and
     * removes entries from them when it finds duplicates.
     */
    private var preloadedGames: MutableList<GoodsBean>? = null

    /**
     * Starts the playState collector first, then shows the spinner and issues the first request.
     * Success renders the page, while empty and failure results end the refresh and may show the
     * reload view.
     */
    override fun initData() {
        launchInFragment {
            viewModel.playState.collect { response ->
                when (response) {
                    is StartResponse -> {
                        if (false) APP.eventViewModel.showLoading("loading...")
                    }
                    is SuccessResponse -> {
                        // The cast assumes playState success carries a PlayBean. Any other type
                        // would throw inside the collector.
                        val data = response.data as PlayBean
                        finishRefresh()
                        showPlayData(data)
                        EventTracker.trackInterfaceSuccess("cateNormal_${category?.name ?: ""}")
                    }
                    is EmptyResponse -> {
                        finishRefresh()
                        showEmptyView()
                    }
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        response.info?.let { APP.eventViewModel.dismissLoading(it) }
                        if (false) {
                            AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                        }
                        EventTracker.trackInterfaceError("cateNormal_${category?.name ?: ""}", response.exception)
                        finishRefresh()
                        // After a failure, the reload view appears only if nothing has been loaded
                        // yet (see showEmptyView).
                        showEmptyView()
                    }
                    is CompletionResponse -> {
                        if (false) APP.eventViewModel.dismissLoading("loading...")
                    }
                }
            }
        }
        showLoading()
        category?.let { loadCategory(it) }
        launchInFragment {
            viewModel.groupState.collect { response ->
                when (response) {
                    is StartResponse -> {
                        if (false) APP.eventViewModel.showLoading("loading...")
                    }
                    is SuccessResponse -> {
                        val data = response.data as RecommendBean
                        try {
                            LogUtils.d("普通分类的推荐数据获取成功", data.list)
                            EventTracker.trackInterfaceSuccess("getRecommend_${category?.name ?: ""}")
                            // Saves the recommendations for mergePreloaded. If games already holds
                            // at least that many entries, they are also merged into the current
                            // list below.
                            preloadedGames = data.list
                            val recommended = preloadedGames
                            if (recommended != null && games.size >= recommended.size) {
                                val it = recommended.iterator()
                                while (it.hasNext()) {
                                    val preloaded = it.next()
                                    for (item in games) {
                                        if (item.code == preloaded.code) {
                                            it.remove()
                                            break
                                        }
                                    }
                                }
                                // Placeholders are removed before the tail is trimmed, so the
                                // trimmed items are real games. Then placeholders are inserted
                                // again for the new order.
                                val itg = games.iterator()
                                while (itg.hasNext()) {
                                    val item = itg.next()
                                    if (item.id == Int.MIN_VALUE) {
                                        itg.remove()
                                    }
                                }
                                // Drops one game from the end for each recommendation that
                                // remains, so the number of real games stays the same.
                                for (item in recommended) {
                                    games.removeLast()
                                }
                                games.addAll(0, recommended)
                                val tempList = ArrayList<GoodsBean>()
                                tempList.addAll(games)
                                val finalList = if (gridMode) addGridAdPlaceholders(tempList, games.size) else addListAdPlaceholders(tempList, games.size)
                                games.clear()
                                games.addAll(finalList)
                                moreAdapter.setList(games)
                                homeAdapter.setList(games)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    is EmptyResponse -> {}
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        response.info?.let { APP.eventViewModel.dismissLoading(it) }
                        if (false) {
                            AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                        }
                        EventTracker.trackInterfaceError("getRecommend_${category?.name ?: ""}", response.exception)
                    }
                    is CompletionResponse -> {
                        if (false) APP.eventViewModel.dismissLoading("loading...")
                    }
                }
            }
        }
    }

    override fun initView() {
        try {
            // A missing or wrong-typed argument leaves category null. Every load in this class
            // goes through category?.let, so nothing is requested in that case.
            category = arguments?.getSerializable("bean") as? CategoryBean
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LogUtils.d("initView", "categoryInfo:${category?.name} id:${category?.id}")
        // Load-more then runs only from the user's pull, not automatically when the list reaches
        // the bottom.
        binding.refreshLayout.setEnableAutoLoadMore(false)
        moreAdapter.addChildClickViewIds(R.id.iv_game_icon, R.id.cl_clickView)
        // Both views are registered for child clicks, but only cl_clickView reports one.
        moreAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id != R.id.cl_clickView) return@setOnItemChildClickListener
            trackGoodsClick(position, false, false)
        }
        moreAdapter.setOnItemClickListener { adapter, view, position ->
            trackGoodsClick(position, true, false)
        }
        recyclerView = binding.recyclerView
        val globalGridMode = AppStorage.getPageStyle() == 1
        // Must come after recyclerView is assigned, because applyStyle sets the layout manager and
        // adapter through that field.
        applyStyle(globalGridMode)
        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                category?.also { loadCategory(it) }
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                category?.also { loadCategory(it, true) }
            }
        })
        // On a network change, only a category that has nothing loaded is fetched again.
        LiveEventBus.get<Any>("event_network_changed").observe(viewLifecycleOwner) {
            if (games.isNotEmpty()) return@observe
            category?.let { loadCategory(it) }
        }
        LiveEventBus.get<Any>("event_update_previous_page").observe(viewLifecycleOwner) {
            // Saved as contentIdLast in every tracking parameter built later.
            previousPageName = it as String?
        }
        // Every fragment receives the style change. Inside CateListActivity, each adjacent id that
        // differs from this category marks a scroll to the top for the next resume. A matching id,
        // when no request is in flight, re-checks the empty view.
        LiveEventBus.get<Any>("event_sync_page_style").observe(viewLifecycleOwner) { isGrid ->
            applyStyle(isGrid as Boolean)
            val activity = activity
            if (activity is CateListActivity) {
                val myCateId = categoryId
                for (cateId in activity.adjacentCateIds) {
                    if ((cateId as Number).toInt() != myCateId) {
                        scrollToTopPending = true
                    } else if (!loading) {
                        showEmptyView()
                    }
                }
            }
        }
    }

    /**
     * Retries page 1 when nothing has loaded and no request is pending, for example after the
     * first request failed. It then carries out any scroll to the top that the style sync left
     * pending.
     */
    override fun onResume() {
        super.onResume()
        try {
            category?.let { reportFavoriteIds("${it.id}") }
            if (currentPage == 1 && games.isEmpty() && !loading) {
                val cat = category
                if (cat != null) {
                    loadCategory(cat)
                }
            }
            if (scrollToTopPending) {
                scrollToTopPending = false
                if (games.isNotEmpty()) {
                    binding.recyclerView.smoothScrollToPosition(0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
