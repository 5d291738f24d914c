/*
 * Shows a paged list of games for the signed-in user and lets the user switch between a one-column
 * list and a three-column grid. A refresh layout triggers loadData, which asks PlayViewModel for
 * the page held in page; the keyState flow carries each result back into handleResponse.
 * Successful pages are appended to the shared items list, which feeds whichever adapter is active.
 * Item clicks rebuild the item's tracking parameters and report the click, and failures with
 * nothing loaded show a retry view.
 */
package com.games.yikegames.ui.mine.activity

import app.account.PlayViewModel
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.GamesListBinding
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.main.adapter.HomeListGameAdapter
import com.games.yikegames.ui.mine.adapter.MoreListAdapter
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.jeremyliao.liveeventbus.LiveEventBus
import app.config.WebNavigator
import app.network.AuthGuard
import app.session.AppStorage
import app.util.launchInActivity

class GamesListActivity : BaseActivity<GamesListBinding>(R.layout.activity_game_list) {

    /**
     * False means the linear MoreListAdapter is shown, and true means the three-column
     * HomeListGameAdapter grid is shown. It starts false to match the setup in initData.
     */
    private var isGridMode = false

    private val gameViewModel: PlayViewModel by viewModels()

    /**
     * Replaced in initView by the launch extra. It only picks the toolbar title.
     */
    private var source = "game_record"
    private val pageSize = 20
    /**
     * Next page to request. successGame advances it only when a page returns rows, and a
     * pull-refresh or a network change with an empty list resets it to 1.
     */
    private var page = 1 //游戏记录默认第一页

    private val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.tv_right -> {
                finish()
            }

            // Switching mode replaces both the layout manager and the adapter. The newly attached
            // adapter is given the whole items list, so rows already loaded stay visible without a
            // new request.
            R.id.btn_toggle -> {
                isGridMode = !isGridMode
                if (isGridMode) {
                    binding.btnToggle.setImageResource(R.mipmap.icon_recom_list_type)
                    binding.rvListView.layoutManager = GridLayoutManager(this, 3)
                    binding.rvListView.adapter = homeAdapter
                    homeAdapter.setList(items)
                } else {
                    binding.btnToggle.setImageResource(R.mipmap.icon_omre_list_type)
                    binding.rvListView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                    binding.rvListView.adapter = moreAdapter
                    moreAdapter.setList(items)
                }
            }
        }
    }

    override fun initView() {
        // If the extra is missing, toString on null gives the text "null". That does not equal
        // "game_record", so the "recently played" title is shown.
        source = intent.getStringExtra(WebNavigator.type).toString()
        BarUtils.addMarginTopEqualStatusBarHeight(binding.clTopBar)
        binding.tvCenter.text = if(source == "game_record"){
            resources.getString(R.string.games)
        }else{
            resources.getString(R.string.recently_played)
        }
        binding.tvRight.setOnClickListener(clickListener)
        binding.btnToggle.setOnClickListener(clickListener)
    }

    /**
     * isShowLoad is false, so StartResponse and CompletionResponse show no loading dialog. isJudge
     * is false, so failures never reach the unauthorized-logout check.
     */
    private fun initGameViewModels() {
        launchInActivity {
            gameViewModel.keyState.collect { response ->
                handleResponse(response, false,"loading...",false)
            }
        }
    }

    override fun initData() {
        // Pull-to-refresh is disabled here, so the refresh listener below only runs if refresh is
        // re-enabled or triggered from code. Load-more stays active and pages forward.
        binding.refresh.setEnableRefresh(false) //是否启用下拉刷新功能

        binding.btnToggle.setImageResource(R.mipmap.icon_omre_list_type)
        binding.rvListView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.rvListView.adapter = moreAdapter
        binding.rvListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS)
        //more片段AdapterItem单个元素右侧按钮添加分享回调
        moreAdapter.addChildClickViewIds(
            R.id.iv_star,
            R.id.iv_share
        )
        // Both iv_star and iv_share are registered as child click targets, but only iv_share has a
        // branch here.
        moreAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.iv_share -> {
                    openGameDetail(position, false)
                }
            }
        }
        moreAdapter.setOnItemClickListener { adapter, view, position ->
            openGameDetail(position, false)
        }
        homeAdapter.setOnItemClickListener { adapter, view, position ->
            openGameDetail(position, false)
        }

        // The result collector is started before the first request, so the first page's states go
        // through handleResponse.
        initGameViewModels()

        // 游戏记录初始化需要请求接口
        loadData()

        binding.refresh.setOnRefreshListener {
            page = 1
            loadData()
        }
        binding.refresh.setOnLoadMoreListener {
            loadData()
        }
        //网络变化监听
        LiveEventBus.get<NetworkUtils.NetworkType>("event_network_changed").observe(this) { status ->
            if (items.isNullOrEmpty()) {
                page = 1
                loadData()
            }
        }
    }

    /**
     * Requests nothing when the stored uid is null or empty. In that case no response arrives, and
     * the refresh and load-more indicators are not finished.
     */
    private fun loadData() {
        val loginRsp = AppStorage.getAppConfig()
        if (!TextUtils.isEmpty(loginRsp.uid ?: "")) {
            gameViewModel.fetchFeed(page, pageSize)
        }
    }

    /**
     * 进入游戏详情
     * @param position 当前点击位置
     * @param isFromRecord 是否来自记录弹窗
     */
    private fun openGameDetail(position: Int, isFromRecord: Boolean) {
        // A position outside items throws, and the catch only prints the stack trace, so the click
        // is ignored.
        try {
            val item = items[position]
            //为便于埋点分析，补充业务需要拼接的字段信息（展示位置，展示项）
            val nameEn = item.name_en
            val cid = item.cid
            val mid = item.mid?.joinToString(",")
            val groupName = item.group_name?.joinToString(",")
            val multlang = item.shenceParams?.multlang ?: ""
            val adseq = item.shenceParams?.adseq ?: ""
            // Replaces the tracking bean, keeping only multlang and adseq from the old one. mid
            // and group_name are joined with commas, for example ["a","b"] becomes "a,b", and
            // become null when absent.
            item.shenceParams = ShenceDetailBean(
                name = cid,
                adseq = adseq,
                nameEn = nameEn,
                mname = "list",
                mid = mid,
                groupName = groupName,
                multlang = multlang
            )
            if (isFromRecord) {
                EventTracker.trackGameClick(
                    item,
                    eventName = "Gamedetail_play_click",
                    click_type = "list"
                )
            }
            // isConfirm follows isFromRecord. Every caller in this class passes false, so
            // trackGameClick above is not reached from here.
            GoodsClickReporter.reportClick(item, isConfirm = isFromRecord, mName = "list")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showContentView(){
        binding.refresh.visibility = View.VISIBLE
        binding.layoutLoading.visibility = View.GONE
        binding.refresh.finishRefresh()
        binding.refresh.finishLoadMore()
    }

    /**
     * Example: page 1 returns 20 games, so items is cleared, the 20 are added, and page becomes 2.
     * If page 2 then returns 0, nothing is added and page stays 2. An empty first page still
     * clears items.
     */
    private fun successGame(list: List<GoodsBean>) {
        val isFirstPage = page == 1
        if (isFirstPage) {
            items.clear()
        }
        if(list.isNotEmpty()){
            page ++
            list.forEachIndexed { index, item ->

                val nameEn = item.name_en
                val cid = item.cid
                val mid = item.mid?.joinToString(",")
                val groupName = item.group_name?.joinToString(",")
                val adtypelevel = "historyPage" + "page"
                val multlang = item.shenceParams?.multlang ?: ""
                val adseq = item.shenceParams?.adseq ?: ""
                // Each game's tracking bean is rebuilt the same way as in openGameDetail, but with
                // the list-page adtypelevel and empty category, pagespot and adtype fields.
                item.shenceParams = ShenceDetailBean(
                    name = cid,
                    category = "",
                    pagespot = "",
                    adtypelevel = adtypelevel,
                    mid = mid,
                    groupName = groupName,
                    adtype = "",
                    multlang = multlang,
                    adseq = adseq,
                    nameEn = nameEn
                )
            }
            items.addAll(list)
        }

        // Both paths give the active adapter the full accumulated list rather than only the new
        // rows.
        if (isFirstPage) {
            if (isGridMode) {
                homeAdapter.setList(items)
            } else {
                moreAdapter.setList(items)
            }
        } else {
            if (isGridMode) {
                homeAdapter.setList(items)
            } else {
                moreAdapter.setList(items)
            }
        }
    }

    private fun showError(){
        binding.layoutLoading.visibility = View.VISIBLE
        binding.refresh.visibility = View.GONE
    }

    /**
     * Runs only when no rows exist and the first page failed. After partial success, a failed
     * load-more leaves the list unchanged.
     */
    private fun loadError() {
        if (items.isNullOrEmpty() && page == 1) {
            // A fresh view is inflated for each adapter because one Android view can have only one
            // parent. The width is forced to the screen width.
            fun newEmptyView(): View {
                val emptyView: View = LayoutInflater.from(binding.rvListView.context).inflate(R.layout.layout_more_empty, binding.rvListView, false)
                val layoutParams = emptyView.layoutParams
                layoutParams.width = ScreenUtils.getScreenWidth()
                emptyView.layoutParams = layoutParams
                //设置错误布局
                emptyView.findViewById<View>(R.id.btn_refresh).setOnClickListener {
                    showError()
                    moreAdapter.setEmptyView(R.layout.layout_more_error)
                    homeAdapter.setEmptyView(R.layout.layout_more_error)
                    loadData()
                }
                return emptyView
            }
            moreAdapter.setEmptyView(newEmptyView())
            moreAdapter.setList(items)
            homeAdapter.setEmptyView(newEmptyView())
            homeAdapter.setList(items)
        }
    }

    /**
     * Both adapters are built lazily from the same items list and keep their own animation
     * setting. They are first used in initData, after items is initialized.
     */
    private val moreAdapter: MoreListAdapter by lazy {
        MoreListAdapter(items).apply {
            animationEnable = false //动画效果
        }
    }
    private val homeAdapter: HomeListGameAdapter by lazy {
        HomeListGameAdapter(items).apply {
            animationEnable = true //动画效果
        }
    }

    private val items = mutableListOf<GoodsBean>()
    private var title = ""

    companion object {
        /**
         * 启动游戏列表页面，[type] 为列表类型
         */
        fun start(context: Context, type: String) {
            Intent(context, GamesListActivity::class.java)
                .apply { putExtra(WebNavigator.type, type) }
                .also(context::startActivity)
        }
    }


    /**
     * 处理网络请求结果
     */
    private fun handleResponse(
        result: BaseResponse,
        isShowLoad: Boolean = false,
        load: String = "",
        isJudge: Boolean = false,
    ) {
        // Maps each BaseResponse state to UI changes. Only SuccessResponse changes items, and
        // FailureResponse may install the empty/retry view.
        when (result) {
            is StartResponse -> {
                if (isShowLoad) {
                    APP.eventViewModel.showLoading(load)
                }
            }

            is SuccessResponse -> {
                //处理数据成功回调
                val resultBean = result.data as PlayBean
                showContentView()
                LogUtils.e("登录页面游戏记录请求成功")
                successGame(resultBean.list ?: arrayListOf())
            }

            is EmptyResponse -> {
                //处理数据为Null的回调
                showContentView()
            }

            is FailureResponse -> {
                LogUtils.e("请求失败 = $result ")
                // The loading dismissal gets the server message when there is one.
                result.info?.let {
                    APP.eventViewModel.dismissLoading(it)
                }
                if (isJudge) {
                    // A missing code defaults to 1 before the unauthorized check.
                    AuthGuard.logoutIfUnauthorized(result.code ?: 1)
                }
                val exception = result.exception
                // The content layout is shown and the spinners are stopped before loadError, so
                // the empty view appears inside the visible list.
                showContentView()
                LogUtils.e("登录页面游戏记录请求失败！！! code:${exception.errorCode} message:${exception.message}")

                loadError()
            }

            is CompletionResponse -> {
                if (isShowLoad) {
                    APP.eventViewModel.dismissLoading(load)
                }
            }
        }
    }
}
