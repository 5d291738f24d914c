/*
 * Shows a paged, pull-to-refresh list of goods for one category passed in the intent, first
 * filling it from a locally cached list and then from pages requested through PlayViewModel.
 * initView reads the category, derives cacheKey and wires the adapter, refresh, load-more and
 * network-change listeners to loadPage, while one collector on codeState handles every response.
 * The mutable page counter is shared: loadPage sends its current value, and the collector clears
 * the list on page 1, saves that page under cacheKey and advances the counter. Item clicks rewrite
 * the tapped item's shenceParams before passing it to the click reporters.
 */
package com.games.yikegames.ui.mine.activity

import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.mine.adapter.MoreListAdapter
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.jeremyliao.liveeventbus.LiveEventBus
import app.binding.ActivityMoreListBinding
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import app.network.AuthGuard
import io.reactivex.Observable
import app.session.AppStorage
import app.util.launchInActivity
import app.account.PlayViewModel
import java.lang.ref.WeakReference

class MoreListActivity : BaseActivity<ActivityMoreListBinding>(R.layout.activity_more_list) {
    /**
     * Stays null when the "category" extra is missing or not a CategoryBean, because the cast then
     * throws and the catch leaves every field at its default.
     */
    private var category: CategoryBean? = null
    /**
     * One-based number of the next page to request; reset to 1 on refresh and advanced only by a
     * successful response with a non-empty list.
     */
    private var page = 1
    private var categoryTitle = ""
    private var tabName = ""
    private var groupId = ""
    private var rule = ""
    /**
     * Key under which the first page is saved and from which the cached list is read; set once in
     * initView from rule followed by groupId.
     */
    private var cacheKey = ""
    private var subscription: Disposable? = null
    private val gameViewModel: PlayViewModel by viewModels()
    private val pageSize = 20
    private val goodsList: MutableList<GoodsBean> = mutableListOf()
    /**
     * The adapter is given goodsList itself, and each later setList call passes that same list
     * back.
     */
    private val goodsAdapter: MoreListAdapter by lazy {
        MoreListAdapter(goodsList).apply { animationEnable = false }
    }
    /**
     * Used only to post the delayed page-show report; onDestroy removes its pending callbacks.
     */
    private val innerHandler: Handler by lazy {
        MyHandler(this)
    }

    override fun initView() {
        try {
            category = intent.getSerializableExtra("category") as CategoryBean
            categoryTitle = category?.title_class ?: ""
            rule = category?.rule ?: ""
            groupId = category?.id.toString()
            tabName = intent?.getStringExtra("tabName") ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Computed outside the try, so it is set even when reading the intent fails, with rule and
        // groupId left empty.
        cacheKey = rule + groupId

        BarUtils.addMarginTopEqualStatusBarHeight(binding.titleBar.titleBar)
        binding.titleBar.backButton.setOnClickListener {
            finish()
        }
        binding.titleBar.titleText.text = categoryTitle
        binding.recyclerView.adapter = goodsAdapter
        binding.recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        goodsAdapter.addChildClickViewIds(R.id.iv_cover, R.id.btn_play)
        // Only btn_play child clicks report here, with clickItem false.
        goodsAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.btn_play)
                reportGoodsClick(position, false, false)
        }
        goodsAdapter.setOnItemClickListener { adapter, view, position ->
            reportGoodsClick(position, true, false)
        }

        observeLoadState()

        // Resetting page makes the collector treat the next success as a first page, so the list
        // is replaced and not appended.
        binding.refreshLayout.setOnRefreshListener {
            page = 1
            loadPage()
        }
        binding.refreshLayout.setOnLoadMoreListener {
            loadPage()
        }
        // Retries on a network change only while nothing is displayed, so a list already on screen
        // is not reloaded.
        LiveEventBus.get<NetworkUtils.NetworkType>("event_network_changed").observe(this) {
            if (goodsList.isEmpty()) loadPage()
        }
    }

    override fun initData() {
        // The empty container stays up until the cache or a response yields content.
        showEmptyView()
        subscribeGoods()
        loadPage()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            subscription?.dispose()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        innerHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Joins the code and game name of each visible row with commas, for example rows 2 to 4 give
     * "code2,code3,code4"; with an empty list both strings stay empty. Any exception skips the
     * event.
     */
    private fun reportPageShow() {
        try {
            val hasRecord = goodsList.isNotEmpty()
            var gids = ""
            var names = ""
            val lm = binding.recyclerView.layoutManager
            if (hasRecord && lm is LinearLayoutManager) {
                val first = lm.findFirstVisibleItemPosition()
                val last = lm.findLastVisibleItemPosition()
                val gameList = goodsList
                for (i in first..last) {
                    gids += gameList[i].code
                    names += EventTracker.getGoodsGameName(gameList[i])
                    if (i != last) {
                        gids += ","
                        names += ","
                    }
                }
            }
            val paramsMap = HashMap<String, Any>()
            paramsMap["group_id"] = category?.id ?: ""
            paramsMap["group_name"] = EventTracker.getCategoryTitleEn(category)
            paramsMap["group_position"] = category?.groupPosition ?: ""
            paramsMap["game_id"] = gids
            paramsMap["game_name"] = names
            EventTracker.trackEvent("More_page_show", paramsMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showEmptyView() {
        binding.emptyContainer.visibility = View.VISIBLE
        binding.refreshLayout.visibility = View.GONE
    }

    private fun showContentView() {
        binding.refreshLayout.visibility = View.VISIBLE
        binding.emptyContainer.visibility = View.GONE

        binding.refreshLayout.finishRefresh()
        binding.refreshLayout.finishLoadMore()
    }

    /**
     * Acts only when the first page failed and nothing is listed; tapping iv_btn shows the loading
     * layout and requests the same page again.
     */
    private fun setupEmptyView() {
        if (goodsList.isEmpty() && page == 1) {
            val emptyLayout = LayoutInflater.from(binding.recyclerView.context)
                .inflate(R.layout.comm_list_empty_layout, binding.recyclerView, false)
            val layoutParams = emptyLayout.layoutParams
            // Widens the inflated empty layout to the full screen width.
            layoutParams.width = ScreenUtils.getScreenWidth()
            emptyLayout.layoutParams = layoutParams
            val emptyImg = emptyLayout.findViewById<View>(R.id.iv_btn)
            emptyImg.setOnClickListener {
                showEmptyView()
                goodsAdapter.setEmptyView(R.layout.comm_empty_loading_layout)
                loadPage()
            }
            goodsAdapter.setEmptyView(emptyLayout)
            goodsAdapter.setList(goodsList)
        }
    }

    private fun loadPage() {
        // Sends the current page without changing it; the collector advances page once data
        // arrives.
        gameViewModel.submitPlay(groupId, rule, page, pageSize)
    }

    private fun observeLoadState() {
        launchInActivity {
            gameViewModel.codeState.collect {
                if (it is SuccessResponse) {
                    val response = it.data as PlayBean
                    showContentView()
                    try {
                        // A first page replaces whatever was shown, including cached items, and
                        // only this page is written to the cache.
                        if (page == 1) {
                            goodsList.clear()
                            // The delay leaves time for the new rows to be laid out, so
                            // reportPageShow reads the positions that are actually visible.
                            innerHandler.postDelayed({
                                reportPageShow()
                            }, 1200)
                            AppStorage.saveSearchMoreList(cacheKey, response.list)
                        }
                        // For example, page 1 returning 20 items moves page to 2, while an empty
                        // page leaves it unchanged, so the next load-more asks for the same page.
                        if (response.list.isNotEmpty()) page++
                        goodsList.addAll(response.list)
                        goodsAdapter.setList(goodsList)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (it is EmptyResponse) {
                    showContentView()
                } else if (it is FailureResponse) {
                    LogUtils.e("请求失败 = $it ")
                    it.info?.let { msg ->
                        APP.eventViewModel.dismissLoading(msg)
                    }
                    // A missing code is passed as 1.
                    AuthGuard.logoutIfUnauthorized(it.code ?: 1)
                    it.exception

                    // Stops the refresh and load-more indicators before deciding whether to show
                    // the empty layout.
                    showContentView()
                    setupEmptyView()
                    // A failed first page still reports the page show, right away and without the
                    // delay.
                    if (page == 1) {
                        reportPageShow()
                    }
                }
            }
        }
    }

    /**
     * Keeps only a weak reference to the activity; dispatchMessage reads that reference without
     * using it, and posted runnables still run through super.dispatchMessage.
     */
    private class MyHandler(activity: MoreListActivity) : Handler() {
        private val activityRef: WeakReference<MoreListActivity> = WeakReference(activity)

        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            val activity = activityRef.get()
        }
    }

    // Shows the cached list for this category until the first page is loaded
    private fun subscribeGoods() {
        try {
            // Emits the cached list once on an IO thread and then completes; if reading the cache
            // throws, only completion is signalled and the list is left alone.
            subscription = Observable.create<List<GoodsBean>> {
                try {
                    val list =
                        AppStorage.getSearchMoreList(cacheKey)
                    it.onNext(list)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                it.onComplete()
            }.subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe {
                try {
                    goodsList.clear()
                    goodsList.addAll(it!!)
                    goodsAdapter.setList(goodsList)
                    // Content is shown only when the cache held items; otherwise the empty
                    // container stays visible.
                    if (goodsList.size > 0) {
                        showContentView()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the item's shenceParams with a new ShenceDetailBean that keeps the previous
     * multlang and adseq and adds the item's cid, mid, group_name and name_en plus "list" and the
     * category rule. Both callers in this class pass clickLike false, so trackGameClick is skipped
     * and only reportClick runs.
     */
    private fun reportGoodsClick(position: Int, clickItem: Boolean, clickLike: Boolean) {
        try {
            // A position outside goodsList throws here, and the catch then skips all reporting for
            // that click.
            val goodsBean = goodsList[position]
            val keyword = goodsBean.name_en
            val cids = goodsBean.cid
            // Null when mid is null; otherwise the values joined with commas.
            val mids = goodsBean.mid?.joinToString(",")
            val group_name = goodsBean.group_name?.joinToString(",")
            val multlang = goodsBean.shenceParams?.multlang ?: ""
            val adseq = goodsBean.shenceParams?.adseq ?: ""

            val group_rule = category?.rule ?: ""
            goodsBean.shenceParams = ShenceDetailBean(
                cids,
                null,
                null,
                null,
                mids,
                group_name,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                multlang,
                adseq,
                null,
                null,
                keyword,
                "list",
                group_rule
            )

            if (clickLike) {
                EventTracker.trackGameClick(goodsBean, "Gamedetail_play_click", "list")
            }
            GoodsClickReporter.reportClick(
                goodsBean,
                clickLike,
                "list"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
