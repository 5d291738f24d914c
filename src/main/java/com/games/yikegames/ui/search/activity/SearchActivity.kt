/*
 * Runs a game search screen that switches between a search page, with history and hot keywords,
 * and a results list held in flSearchContent. Typed queries, hot-keyword taps, history taps and
 * the query passed at launch all go through submitSearch. submitSearch resets paging, saves the
 * query to GameCache and asks PlayViewModel for page 1, while load-more calls doSearch for the
 * next page. The fetchState flow collected in initRecommend delivers results, which are appended
 * page by page and may gain a banner header; mapState delivers hot keywords, which are cached and
 * shown. The query, page and searchSource fields are shared by these paths, and searchSource tags
 * the next result exposure for analytics.
 */
package com.games.yikegames.ui.search.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.DialogMsgBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.HotKeyBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.SearchHotBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.search.adapter.HistoryListAdapter
import com.games.yikegames.ui.search.adapter.HotListAdapter
import com.games.yikegames.ui.search.adapter.SearchResultAdapter
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.uitl.ImageLoader2
import com.games.yikegames.widget.ratio.RatioFrameLayout
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import app.account.PlayViewModel
import app.session.GameCache
import app.config.GameCacheConfig
import app.config.WebNavigator
import app.dialog.AppDialogFragment
import app.network.AuthGuard
import app.recycler.RecyclerClickHelper
import app.util.TextChangeListener
import app.util.TopOnAdManager
import app.util.launchInActivity
import app.binding.ActivitySearchBinding
import app.decoration.SpaceItemDecoration
import com.games.yikegames.widget.ratio.RatioDatum
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SearchActivity : BaseActivity<ActivitySearchBinding>(R.layout.activity_search){
    companion object {
        /**
         * Puts key into the intent as an extra; initData reads it back and, when it is non-empty,
         * fills the input and searches at once.
         */
        fun start(context: Context,key: String) {
            context.startActivity(
                Intent(context, SearchActivity::class.java).apply {
                    putExtra(WebNavigator.extraKey, key)
                }
            )
        }
    }

    /**
     * Serves both keyword search (fetchByKey, results on fetchState) and hot keywords (mapState);
     * both flows are collected in initRecommend.
     */
    private val gameViewModel by viewModels<PlayViewModel>()

    /**
     * Holds the cached hot-keyword load started in loadHotKeys so onDestroy can dispose it.
     */
    private var searchDisposable: Disposable? = null
    /**
     * Whether the history grid shows every entry or only the first four; loadHistory resets it to
     * false when four or fewer entries remain.
     */
    private var isHistoryExpanded = false


    /**
     * Current history as read from GameCache; loadHistory replaces this reference on every call.
     * Item clicks index into it, and positions line up because both displayed lists are prefixes
     * of it in the same order.
     */
    private var historyList = mutableListOf<String>()
    /**
     * First four history entries when there are more than four; otherwise the history list itself.
     */
    private var historyCollapsedList = mutableListOf<String>()
    /**
     * Copy of the whole history, shown when expanded.
     */
    private var historyFullList = mutableListOf<String>()
    /**
     * Accumulates results across pages. It is cleared by a page-1 response or an empty response
     * and is the list given to resultAdapter.
     */
    private var resultList = mutableListOf<GoodsBean>()
    /**
     * Hot keyword names, filled from the cache or from mapState; entries whose name is null are
     * skipped.
     */
    private val hotKeyList = mutableListOf<String>()

    /**
     * Last text read from the input; it is the paging key and the search_query value in analytics
     * events.
     */
    private var query = ""
    /**
     * Set just before submitSearch and cleared when a fetch completes, so only that search's first
     * result exposure can count as a hot result.
     */
    private var searchSource = ""  // "hot", "history", "auto" or ""
    /**
     * Next page to request. submitSearch sets it to 1 and showSearchResult adds one after each
     * non-empty page. For example, a first page of 20 makes it 2, so load-more asks for page 2,
     * while an empty page leaves it unchanged.
     */
    private var page = 1
    private var pageSize = 20

    private val resultAdapter by lazy { SearchResultAdapter(resultList).apply { animationEnable = false } }
    private val hotAdapter by lazy {
        HotListAdapter(hotKeyList).apply {
            animationEnable = false
            // Puts the keyword in the input with the cursor at its end, tracks Hot_click with the
            // query and submits with source hot. An exception, such as a position past the list,
            // is only printed.
            setOnItemClickListener { _, _, position ->
                try {
                    hotKeyList[position].let {
                        binding.etSearchContent.setText(it)
                        binding.etSearchContent.setSelection(it.length)


                        val params = hashMapOf<String, Any>()
                        params["query"] = it
                        EventTracker.trackEvent("Hot_click", params)
                        searchSource = "hot"
                        submitSearch()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private val historyAdapter by lazy {
        HistoryListAdapter(historyList).apply {
            animationEnable = false
            // Same flow as a hot-keyword tap, but it tracks Searchhistory_click with empty params
            // and tags the source as history.
            setOnItemClickListener { adapter, view, position ->
                try {
                    val word = historyList[position]
                    binding.etSearchContent.setText(word)
                    binding.etSearchContent.setSelection(word.length)


                    val params = hashMapOf<String, Any>()
                    EventTracker.trackEvent("Searchhistory_click", params)
                    searchSource = "history"
                    submitSearch()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Shared listener that routes by view id in onNavClick.
     */
    private val itemClickListener = View.OnClickListener { view ->
        onNavClick(view)
    }

    /**
     * Used for taps on the results list: keeps the results container shown and takes focus and the
     * keyboard away from the input.
     */
    private val contentClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            setSearchPageVisible(false)
            binding.etSearchContent.apply {
                hideKeyboard(this)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

    /**
     * true means the search page: flSearchContent becomes GONE, the input takes focus with the
     * soft keyboard and history is reloaded. false only makes the results container visible.
     */
    fun setSearchPageVisible(showSearchPage: Boolean) {
        binding.flSearchContent.visibility = if (showSearchPage) View.GONE else View.VISIBLE

        if (showSearchPage) {
            // Focus and keyboard requests are wrapped so that a failure only prints its trace.
            try {
                binding.etSearchContent.requestFocus()

                (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(binding.etSearchContent, 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            loadHistory()
        }
    }


    override fun initView() {
        // Pushes the title bar down by the status bar height.
        BarUtils.addMarginTopEqualStatusBarHeight(binding.layoutTitleBar)


        binding.ivBack.setOnClickListener(itemClickListener)
        binding.ivBack.setOnClickListener(itemClickListener)
        binding.ivSearchDelete.setOnClickListener(itemClickListener)
        binding.ivHistoryDelete.setOnClickListener(itemClickListener)
        binding.tvSearch.setOnClickListener(itemClickListener)

        // History and hot keywords each use a two-column grid, spaced 6dp and 4dp.
        binding.rvHistory.layoutManager = GridLayoutManager(this, 2)
        binding.rvHistory.addItemDecoration(SpaceItemDecoration(2, SizeUtils.dp2px(6f)))

        binding.rvHot.layoutManager = GridLayoutManager(this, 2)
        binding.rvHot.addItemDecoration(SpaceItemDecoration(2, SizeUtils.dp2px(4f)))


        // A view keeps only its latest click listener, so this lambda handles tvSearch taps: it
        // clears searchSource, submits and reports the click.
        binding.tvSearch.setOnClickListener { view ->
            searchSource = ""
            submitSearch()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)

        }

        // The IME Done or Search action submits like the button and consumes the event; other
        // actions return false for default handling.
        binding.etSearchContent.setOnEditorActionListener { _, actionId, _ ->
            if (
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEARCH
            ) {
                searchSource = ""
                submitSearch()
                true
            } else false
        }

        // Any text shows the clear icon and colours the search button. Clearing the text returns
        // to the search page and greys the button.
        binding.etSearchContent.addTextChangedListener(object : TextChangeListener {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                binding.ivSearchDelete.visibility =
                    if (s.isNotEmpty()) View.VISIBLE
                    else View.GONE
                if (s.isEmpty()) {
                    setSearchPageVisible(true)
                    binding.tvSearch.setTextColor(Color.parseColor("#C4BCAC"))
                } else {
                    binding.tvSearch.setTextColor(resources.getColor(R.color.colorPrimary))
                }
            }
        })
        // Regaining focus rebuilds history, so queries added by submitSearch show up.
        binding.etSearchContent.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                loadHistory()
            }
        }
        binding.rvSearchResult.adapter = resultAdapter
        binding.rvSearchResult.overScrollMode = View.OVER_SCROLL_ALWAYS
        // Row taps and taps on the tv_play child both call openResultItem with passDetail false.
        resultAdapter.setOnItemClickListener { _, _, position ->
            openResultItem(position, false)
        }

        resultAdapter.addChildClickViewIds(R.id.tv_play)
        resultAdapter.setOnItemChildClickListener { _, _, position ->
            openResultItem(position, false)
        }

        RecyclerClickHelper.bind(binding.rvSearchResult, contentClickListener)
        // Pull-to-refresh is off and load-more is not automatic; each manual load-more calls
        // doSearch with the current page.
        binding.refreshLayout.setEnableRefresh(false)
        binding.refreshLayout.setEnableAutoLoadMore(false)

        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                doSearch()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                return
            }
        })
    }

    /**
     * Handles the launch query: sets the text through a fresh Editable, puts the cursor at its end
     * and submits with source auto.
     */
    private fun setQueryText(key: String) {
        binding.etSearchContent.setText(
            Editable.Factory.getInstance().newEditable(key)
        )
        binding.etSearchContent.setSelection(key.length)
        searchSource = "auto"
        submitSearch()
    }

    /**
     * Asks before clearing. Confirm clears history in GameCache and rebuilds the section; dismiss
     * does nothing.
     */
    private fun showClearHistoryDialog() {
        EventTracker.trackSimpleEvent("Searchhistory_delete")
        AppDialogFragment.newInstance(
            DialogMsgBean(
                tvConfirm = "Yes",
                tvCancel = "No",
                title = "Sure you want to delete all history?"
            )
        ).apply {
            setListener(object : AppDialogFragment.Listener {
                override fun onConfirm(dialogMsgBean: DialogMsgBean) {
                    EventTracker.trackSimpleEvent("Searchhistory_delete_success")
                    GameCache.clearSearchHistory()
                    loadHistory()
                }

                override fun onDismiss(dialogMsgBean: DialogMsgBean) {

                }
            })
        }.show(supportFragmentManager, "APP_DIALOG")
    }


    /**
     * Rebuilds the history section from GameCache on each call. It shows the section, hides the
     * title and grid when history is empty, and picks the collapsed or full list by
     * isHistoryExpanded. With six entries, the expand icon shows and the collapsed list holds
     * entries 0 to 3. With three entries, the icon hides, expansion resets and the collapsed list
     * is the history list itself.
     */
    private fun loadHistory() {
        binding.layoutSearchHistory.visibility = View.VISIBLE
        // Installs a new listener on the delete icon on each call, so a tap goes through the
        // confirmation dialog.
        binding.ivHistoryDelete.setOnClickListener { view ->
            showClearHistoryDialog()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        historyCollapsedList.clear()
        historyFullList.clear()
        historyList.clear()
        historyList = GameCache.getSearchHistory()
        // Reattaches the same lazily built adapter each time; only its list changes.
        binding.rvHistory.adapter = historyAdapter

        if (historyList.isEmpty()) {
            binding.layoutHistoryTitle.visibility = View.GONE
            binding.rvHistory.visibility = View.GONE
        } else {
            binding.layoutHistoryTitle.visibility = View.VISIBLE
            binding.rvHistory.visibility = View.VISIBLE

            EventTracker.trackEvent(
                "Searchhistory_show",
                hashMapOf()
            )
        }
        historyFullList.addAll(historyList)
        // Four is the collapse threshold; the same check fills historyCollapsedList below.
        if (historyList.size > 4) {
            binding.ivHistoryExpand.visibility = View.VISIBLE
        } else {
            isHistoryExpanded = false
            binding.ivHistoryExpand.rotation = 0f
            binding.ivHistoryExpand.visibility = View.GONE

        }
        if (historyList.size > 4) {
            for (i in 0..3) {
                historyCollapsedList.add(historyList[i])
            }
        } else {
            historyCollapsedList = historyList
        }
        if (isHistoryExpanded) {
            historyAdapter.setList(historyFullList)
        } else {
            historyAdapter.setList(historyCollapsedList)
        }

        // Each tap flips the saved state, turns the arrow 180 degrees when expanded and swaps the
        // displayed list. The listener is reinstalled on every load, but the state survives in the
        // field.
        binding.ivHistoryExpand.setOnClickListener { view ->
            isHistoryExpanded = !isHistoryExpanded

            if (isHistoryExpanded) {
                binding.ivHistoryExpand.rotation = 180f
                historyAdapter.setList(historyFullList)
            } else {
                binding.ivHistoryExpand.rotation = 0f
                historyAdapter.setList(historyCollapsedList)
            }

            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }


    }

    /**
     * Shows hot keywords from the cache quickly: GameCache is read on an io thread and the result
     * is delivered on the main thread. If the read throws, the trace is printed and only
     * onComplete is emitted, so the subscriber receives nothing.
     */
    private fun loadHotKeys() {

        searchDisposable =
            Observable
                .create<List<HotKeyBean>> { emitter ->
                    try {
                        emitter.onNext(
                            GameCache.getSearchHotKeys()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    emitter.onComplete()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { hotKeys ->

                    gameViewModel.fetchBanner()
                    // An empty cached list leaves the hot grid as it is.
                    if (hotKeys.isNotEmpty()) {
                        hotKeyList.clear()
                        hotKeys.forEach {
                            it.name?.let { word -> hotKeyList.add(word) }
                        }
                        binding.rvHot.adapter = hotAdapter
                        hotAdapter.setList(hotKeyList)
                    }
                }
    }

    override fun initData() {
        query = intent.getStringExtra(WebNavigator.extraKey).toString()
        if (query.isNotEmpty()) {
            setQueryText(query)
        }
        // History, cached hot keys and the two flow collectors are set up after any launch query
        // has already been submitted.
        loadHistory()
        loadHotKeys()
        initRecommend()

        // The banner ad goes into flSearchAdContainer only in googleMode.
        if (GameCacheConfig.googleMode) {
            TopOnAdManager.showBanner(
                APP.context,
                "",
                "searchPage",
                binding.flSearchAdContainer
            )
        }
    }

    /**
     * Load-more path: reads the current text and fetches the current page without resetting it. It
     * adds nothing to history and tracks nothing. Empty text does nothing.
     */
    private fun doSearch() {
        query = binding.etSearchContent.text.toString()

        if (query.isNotEmpty()) {
            // 搜索游戏
            gameViewModel.fetchByKey(query, page, pageSize)
        }
    }

    /**
     * Updates the clicked GoodsBean inside resultList in place with the search source, the query
     * and a ShenceDetailBean. It then tracks SearchResultClick and hands the item to
     * GoodsClickReporter. An out-of-range position or any other exception is printed, and nothing
     * is reported.
     */
    private fun openResultItem(position: Int, passDetail: Boolean) {
        try {
            val item = resultList[position].apply {

                gaSource = "search"
                gaParams = query
                // groupId and groupTitle are comma-joined lists, or null when the list is null.
                val sence = ShenceDetailBean(
                    previousz_page_id = cid,
                    groupId = mid?.joinToString(separator = ","),
                    groupTitle = group_name?.joinToString(separator = ","),
                    isFullScreen = true,
                    searchValue = query,
                    currentPageId = "searchpage",
                    currentPageTitle = "",
                    multlang = multlang ?: "",
                    adseq = adseq ?: "",
                    nameEn = name_en,
                    type = "search"
                )
                shenceParams = sence

                val params = hashMapOf<String, Any>()
                params["game_id"] = code
                params["game_name"] = EventTracker.getGoodsGameName(this)
                params["category_id"] = cid ?: ""
                params["group_id"] = mid?.joinToString(separator = ",") ?: ""
                params["group_rank_position"] = ""
                params["category_rank_position"] = ""
                params["search_query"] = query
                // A screen value of 0 picks the first label; any other value picks the second.
                params["game_orientation"] =
                    if (screen == 0) "\u6a2a\u5c4f" else "\u7ad6\u5c4f"
                params["current_page"] = "searchpage"
                params["previous_page"] = ""
                EventTracker.trackEvent("SearchResultClick", params)

                // When passDetail is true, a Gamedetail_play_click event is also tracked.
                if (passDetail) {
                    EventTracker.trackGameClick(
                        goodsBean = this,
                        eventName = "Gamedetail_play_click",
                        click_type = "list"
                    )
                }
            }
            GoodsClickReporter.reportClick(item, passDetail, "list")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts a fresh search. It resets page to 1 and reads the text. If the text is non-empty, it
     * logs goSearch, fetches page 1, saves the query to history, hides the keyboard, shows the
     * query label, tracks SearchSubmit and switches to results. Empty text only hides the query
     * label.
     */
    private fun submitSearch() {
        page = 1
        query = binding.etSearchContent.text.toString()
        if (query.isNotEmpty()) {
            val params = hashMapOf<String, Any>()
            params["key"] = query

            EventTracker.logFirebaseEvent(APP.context, "goSearch", params)
            gameViewModel.fetchByKey(query, page, pageSize)
            // The query enters history before any result arrives, so failed searches are recorded
            // too.
            GameCache.addSearchHistory(query)
            KeyboardUtils.hideSoftInput(this)
            binding.tvSearchKey.visibility = View.VISIBLE


            EventTracker.trackEvent(
                "SearchSubmit",
                hashMapOf<String, Any>().apply {
                    put("search_query", query)
                }
            )


            setSearchPageVisible(false)
        } else {
            binding.tvSearchKey.visibility = View.GONE
        }
    }

    private fun initRecommend() {
        // Handles the hot-keyword response. On success, data is cast to SearchHotBean and a
        // non-null hotKey list is saved to GameCache for the next loadHotKeys before it replaces
        // hotKeyList. A failure dismisses loading with its info and is logged.
        launchInActivity {
            gameViewModel.mapState
                .collect {
                    when (it) {
                        is StartResponse -> {}
                        is SuccessResponse -> {
                            val hotBean = it.data as SearchHotBean
                            LogUtils.d("\u641c\u7d22\u70ed\u8bcd\uff1a$hotBean")
                            val hotKeys = hotBean.hotKey
                            if (hotKeys != null) {
                                GameCache.saveSearchHotKeys(hotKeys)
                                hotKeyList.clear()
                                hotKeys.forEach { hotKey ->
                                    hotKey.name?.let { word -> hotKeyList.add(word) }
                                }

                                binding.rvHot.adapter = hotAdapter
                                hotAdapter.setList(hotKeyList)
                            }
                        }
                        is EmptyResponse -> {}
                        is FailureResponse -> {
                            LogUtils.e("\u8bf7\u6c42\u5931\u8d25 = $it ")
                            it.info?.apply {
                                APP.eventViewModel.dismissLoading(this)
                            }
                            if (false) {
                                AuthGuard.logoutIfUnauthorized(it.code ?: 1)
                            }
                            LogUtils.d("\u641c\u7d22\u70ed\u8bcd\u5931\u8d25\uff1a${it.exception}")

                        }
                        is CompletionResponse -> {
                        }
                    }
                }
        }
        // Handles search results for both the first page and load-more.
        launchInActivity {
            // Evaluated once when this collector starts, not for each request.
            val showLoading = page == 1
            gameViewModel.fetchState
                .collect {
                    when (it) {
                        is StartResponse -> {
                            if (showLoading) {
                                APP.eventViewModel.showLoading("loading...")
                            }
                        }
                        is SuccessResponse -> {
                            // On success, the refresh and load-more indicators stop and the page
                            // is rendered; an exception while rendering is printed.
                            val playBean = it.data as PlayBean
                            try {
                                finishLoading()
                                showSearchResult(playBean)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        is EmptyResponse -> {
                            // An empty response clears every result, including earlier pages.
                            finishLoading()
                            resultList.clear()
                            resultAdapter.setList(resultList)
                        }
                        is FailureResponse -> {
                            // On failure, loading is dismissed with the response info and the
                            // indicators stop. updateEmptyView shows a retry view only when
                            // nothing has been loaded on page 1.
                            LogUtils.e("\u8bf7\u6c42\u5931\u8d25 = $it ")
                            it.info?.apply {
                                APP.eventViewModel.dismissLoading(this)
                            }
                            if (false) {
                                AuthGuard.logoutIfUnauthorized(it.code ?: 1)
                            }
                            it.exception
                            finishLoading()
                            updateEmptyView()
                        }
                        is CompletionResponse -> {
                            // On completion, the spinner is dismissed and searchSource is cleared,
                            // so later load-more exposures are not tagged with the old source.
                            if (showLoading) {
                                APP.eventViewModel.dismissLoading("loading...")
                            }
                            searchSource = ""
                            finishLoading()
                        }
                    }
                }
        }
    }

    /**
     * Stops both the refresh and the load-more indicators, so the layout accepts another pull.
     */
    private fun finishLoading() {
        binding.refreshLayout.finishRefresh()
        binding.refreshLayout.finishLoadMore()
    }

    /**
     * When nothing has loaded on the first page, installs a retry view as wide as the screen. Its
     * button shows a loading placeholder, resets page to 1 and runs doSearch again. The list is
     * set again in every case so the adapter reflects the current state.
     */
    private fun updateEmptyView() {
        if (resultList.isEmpty() && page == 1) {

            val emptyView = LayoutInflater
                .from(binding.rvSearchResult.context)
                .inflate(
                    R.layout.item_404,
                    binding.rvSearchResult,
                    false
                )
            emptyView.layoutParams = emptyView.layoutParams.apply {
                width = ScreenUtils.getScreenWidth()
            }

            emptyView.findViewById<View>(R.id.btn_refresh)
                .setOnClickListener { view ->
                    resultAdapter.setEmptyView(R.layout.item_loading)
                    page = 1
                    doSearch()
                    view.let { SensorsDataAutoTrackHelper.trackViewOnClick(it) }
                }

            resultAdapter.setEmptyView(emptyView)
        }

        resultAdapter.setList(resultList)
    }

    /**
     * Renders one page. It shows the results container, labels the query and clears the list on
     * page 1. It then appends the new items, advances page when they are non-empty and lets
     * headers show together with the empty_recommend view. Finally it rebuilds the banner header
     * and tracks SearchResultExposure, plus HotResult_show when the search came from a hot
     * keyword.
     */
    private fun showSearchResult(playBean: PlayBean) {
        binding.flSearchContent.visibility = View.VISIBLE
        binding.tvSearchKey.text = getString(R.string.search_key) + query
        if (page == 1) {
            resultList.clear()
        }
        resultList.addAll(playBean.list)
        if (playBean.list.isNotEmpty()) {
            page++
        }
        resultAdapter.headerWithEmptyEnable = true
        resultAdapter.setEmptyView(R.layout.empty_recommend)
        resultAdapter.setList(resultList)
        showBanner(playBean)


        val params = hashMapOf<String, Any>()
        params["search_query"] = query
        params["query"] = query
        // These counts cover all pages loaded so far, while game_id and game_name cover this page
        // only. A second page of 5 after 20 gives result_count 25 with five ids.
        params["is_search_result"] = resultList.isNotEmpty()
        params["result_count"] = resultList.size
        var game_id = ""
        var game_name = ""
        // Joins this page's codes and names with commas and adds no separator after the last.
        // Codes A, B and C give "A,B,C".
        playBean.list.forEachIndexed { index, goodsBean ->
            game_id += goodsBean.code
            game_name += EventTracker.getGoodsGameName(goodsBean)
            if (index != playBean.list.size - 1) {
                game_id += ","
                game_name += ","
            }
        }
        params["game_id"] = game_id
        params["game_name"] = game_name
        EventTracker.trackEvent("SearchResultExposure", params)

        if (searchSource == "hot") {
            EventTracker.trackEvent("HotResult_show", params)
        }

    }


    /**
     * Back returns from results to the search page, or finishes the screen when results are
     * hidden. The clear icon empties the input and returns to the search page.
     */
    private fun onNavClick(view: View) {
        when (view.id) {
            R.id.tv_search -> {
                searchSource = ""
                submitSearch()
            }
            R.id.iv_back -> {
                if (binding.flSearchContent.visibility == View.VISIBLE) {
                    setSearchPageVisible(true)
                } else {
                    finish()
                }
            }
            R.id.iv_search_delete -> {

                binding.etSearchContent.text = Editable.Factory.getInstance().newEditable("")
                setSearchPageVisible(true)
            }
            R.id.iv_history_delete -> {
                GameCache.clearSearchHistory()
                loadHistory()
            }
        }
        // Every routed click is reported to Sensors auto-track afterwards.
        view.let {
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Clears focus first, then asks the input method to hide the keyboard for this view's window;
     * a failure is printed.
     */
    private fun hideKeyboard(currentFocus: View) {
        currentFocus.clearFocus()

        try {
            (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(currentFocus.windowToken, 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The hardware back key mirrors iv_back: from results it returns to the search page and
     * consumes the event, and otherwise it falls back to default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK
                && event?.action == KeyEvent.ACTION_DOWN
                && binding.flSearchContent.visibility == View.VISIBLE
            ) {
                setSearchPageVisible(true)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Rebuilds the single result header from the response. Existing headers are removed and the
     * empty view is used only when flag is 0. A header is added only when flag is 1 and the banner
     * style is "1" (live layout with the query text and a tv_topup button) or "2" (vip layout
     * where the cover is the tap target). Any other value leaves no header.
     */
    private fun showBanner(playBean: PlayBean) {
        try {
            resultAdapter.removeAllHeaderView()
            resultAdapter.isUseEmpty = playBean.flag == 0
            if (playBean.flag == 1) {
                when (playBean.banner?.style) {
                    "1" -> {
                        LayoutInflater.from(this)
                            .inflate(R.layout.item_search_header_live, null, false)
                            .apply {
                                findViewById<TextView>(R.id.tv_desc).text = query
                                (findViewById<RatioFrameLayout>(R.id.layout_banner))
                                    .setRatio(
                                        RatioDatum.DATUM_WIDTH,
                                        playBean.banner?.width?.toFloat() ?: 16f,
                                        playBean.banner?.height?.toFloat() ?: 9f
                                    )
                                val img = findViewById<ImageView>(R.id.iv_banner)
                                ImageLoader2.loadPlain(img, playBean.banner?.img)
                                findViewById<View>(R.id.tv_topup).setOnClickListener { view ->
                                    onBannerClick(playBean, view)
                                }
                                resultAdapter.setHeaderView(this)
                            }
                    }
                    "2" -> {
                        LayoutInflater.from(this)
                            .inflate(R.layout.item_search_header_vip, null, false)
                            .apply {
                                val img = findViewById<ImageView>(R.id.iv_cover)
                                ImageLoader2.loadPlain(img, playBean.banner?.img)

                                (findViewById<RatioFrameLayout>(R.id.layout_cover))
                                    .setRatio(
                                        RatioDatum.DATUM_WIDTH,
                                        playBean.banner?.width?.toFloat() ?: 16f,
                                        playBean.banner?.height?.toFloat() ?: 9f
                                    )
                                findViewById<View>(R.id.layout_cover).setOnClickListener { view ->
                                    onBannerClick(playBean, view)
                                }
                                resultAdapter.setHeaderView(this)
                            }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions are swallowed, leaving whatever header state had been reached.
            e.toString()
        }
    }

    /**
     * Tracks the click, then opens the banner link with ACTION_VIEW. A null link or no app able to
     * handle it throws, and the exception is swallowed.
     */
    private fun onBannerClick(playBean: PlayBean, view: View) {
        trackBannerClick(query)
        try {
            ActivityUtils.startActivity(
                Intent().apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse(playBean.banner?.link)
                }
            )
        } catch (_: Exception) {
        }

        view.let {
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Sends the same event name and query to three trackers; any failure is printed.
     */
    private fun trackBannerClick(key: String) {
        try {
            val context = APP.context
            val params = hashMapOf<String, Any>()
            params["search_query"] = key
            EventTracker.trackEvent("TopUpBannerClick", params)
            EventTracker.logAppEventsFacebook(context, "TopUpBannerClick", params)
            EventTracker.logFirebaseEvent(context, "TopUpBannerClick", params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Disposes the cached hot-key load, so its callback does not touch views after destroy.
     */
    override fun onDestroy() {
        searchDisposable?.dispose()
        super.onDestroy()
    }
}
