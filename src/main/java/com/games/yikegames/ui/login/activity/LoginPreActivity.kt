/*
 * Shows the signed-in account (ID, nickname, avatar), a button that opens the login dialog, and a
 * paged list of played games that can be deleted one by one. The list is first filled from locally
 * stored play records, then replaced by the first network page from the view model, and further
 * pages are appended as the user loads more. Two collectors turn the view model's feed and delete
 * results into list updates, while Rx subscriptions read account data off the main thread. Most
 * taps and the first screen of results are also reported as analytics events.
 */
package com.games.yikegames.ui.login.activity

import app.account.PlayViewModel
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.AuthGuard
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.login.adapter.HistoryLoginPre
import com.games.yikegames.ui.mine.activity.SettingActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.uitl.ImageLoader2
import com.games.yikegames.widget.SafeLinearLayoutManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import app.config.WebNavigator
import app.binding.LoginPreBinding
import login.dialog.LoginDialog
import com.scwang.smart.refresh.layout.api.RefreshLayout
import app.session.AppStorage
import app.util.launchInActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

/**
 * pageIndex, historyList and selectedGoods are shared by the Rx subscribers, the view-model
 * collectors and the click handlers, so any change to one of them affects what the others see
 * next.
 */
class LoginPreActivity : BaseActivity<LoginPreBinding>(R.layout.activity_login_pre) {

    /**
     * These hold the latest subscriptions made by loadAccountInfo so that onDestroy can dispose
     * them.
     */
    private var idDisposable: Disposable? = null
    private var avatarDisposable: Disposable? = null
    private var nicknameDisposable: Disposable? = null


    /**
     * Subscription for the local play-record read in loadHistoryList, disposed in onDestroy.
     */
    private var pageDisposable: Disposable? = null
    /**
     * The dialog most recently added by showLoginFragment; onActivityResult forwards results to
     * it.
     */
    private var loginFragment: LoginDialog? = null
    private val viewModel: PlayViewModel by viewModels()

    /**
     * This same list instance is handed to the adapter, so updateHistory and the delete collector
     * change it in place and then call setList.
     */
    private var historyList = ArrayList<GoodsBean>()
    private val historyAdapter: HistoryLoginPre by lazy {
        HistoryLoginPre(historyList)
            .apply {
                animationEnable = false
                addChildClickViewIds(R.id.ivMore)
                addChildClickViewIds(R.id.flItem)
                // A tap on the more icon opens the delete menu, and a tap on the item frame plays
                // the game, both at the adapter position.
                setOnItemChildClickListener { adapter, view, position ->
                    when (view.id) {
                        R.id.ivMore -> {
                            showHistoryMenu(position, view)
                        }
                        R.id.flItem -> {
                            playHistoryItem(position, false)
                        }
                    }
                }
                // A tap anywhere else on the row also plays the game.
                setOnItemClickListener { adapter, view, position ->
                    playHistoryItem(position, false)
                }
            }
    }

    private val pageSize: Int = 20
    /**
     * The next network page to request. updateHistory moves it forward after each non-empty
     * network page, and loadHistoryList and onRefresh set it back to 1.
     */
    private var pageIndex = 1

    /**
     * The record whose delete request is in flight; the detailState collector removes it when the
     * request succeeds.
     */
    private var selectedGoods: GoodsBean? = null

    /**
     * Kept as a field so onDestroy can remove the exact instance that initData registered.
     */
    private val syncObserver = Observer<String> { event -> onSyncEvent(event) }


    // -------- 协议点击Span --------
    class LinkSpan(private val linkText: String, private val activity: LoginPreActivity) :
        ClickableSpan() {
        /**
         * Any link text containing either terms phrase opens the terms page; every other tag, such
         * as "Privacy Policy" or "Kebijakan pribadi", opens the policy page.
         */
        override fun onClick(v: View) {
            val url: String
            if (linkText.contains("Terms of Service") || linkText.contains("Persyaratan")) {
                url = "https://api.portal.example/game/about.html"
                WebNavigator.open(
                    WebBean(
                        activity.resources.getString(R.string.eula),
                        url
                    )
                )
            } else {
                url = "https://api.portal.example/game/policy.html"
                WebNavigator.open(
                    WebBean(
                        activity.resources.getString(R.string.pp1),
                        url
                    )
                )
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        /**
         * Draws each linked phrase in the link color and underlined.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = ContextCompat.getColor(APP.context, R.color.color_4a90e2)
            ds.isUnderlineText = true
        }
    }

    /**
     * The collectors start before either load, so the first network result is not missed. The
     * local cache read and the page-1 request then race, and whichever arrives second decides the
     * list.
     */
    override fun initData() {
        observeLoginState()
        binding.btnShowLogin.setOnClickListener {
            onShowLoginClick(it)
        }
        binding.btnBack.setOnClickListener { onBackClick(it) }
        binding.btnSetting.setOnClickListener { onSettingClick(it) }
        pageIndex = 1
        loadHistoryList()
        loadHistoryIfLoggedIn()

        // observeForever is not tied to a lifecycle, so the observer stays registered until
        // onDestroy removes it.
        LiveEventBus.get<String>("event_synch_history").observeForever(syncObserver)
    }


    override fun initView() {
        setupAgreementText()
        // 下拉刷新/加载更多
        binding.refreshLayout.setOnRefreshListener { onRefresh(it) }
        binding.refreshLayout.setOnLoadMoreListener { onLoadMore(it) }
        // Pull-to-refresh is turned off here, so only load-more is active.
        binding.refreshLayout.setEnableRefresh(false)
        // RecyclerView
        binding.recyclerHistory.layoutManager = SafeLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val divider = DividerItemDecoration(this, RecyclerView.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.recycleview_divider)
        // If the drawable is missing, the decoration keeps its default divider.
        if (drawable != null) divider.setDrawable(drawable)
        binding.recyclerHistory.addItemDecoration(divider)
        binding.recyclerHistory.adapter = historyAdapter

    }

    /**
     * Turns each tag phrase found in the layout's agreement text into a link. LinkMovementMethod
     * is what makes the spans react to taps.
     */
    private fun setupAgreementText() {
        val agreementString = binding.tvAgreement.text.toString()
        val agreementTags = ArrayList<String>().apply {
            add("Terms of Service")
            add("Privacy Policy")
            add("Persyaratan Layanan")
            add("Kebijakan pribadi")
        }
        val agreementSpannable =
            linkifyTags(agreementString, agreementTags)
        binding.tvAgreement.text = agreementSpannable
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()
    }


    /**
     * The event payload is ignored. The cache is reloaded only when the list already shows items,
     * and it replaces them as page 1.
     */
    private fun onSyncEvent(event: String?) {
        if (historyList.size > 0) {
            loadHistoryList()
        }
    }

    private fun onRefresh(it: RefreshLayout) {
        pageIndex = 1
        loadHistoryIfLoggedIn()
    }

    private fun onLoadMore(it: RefreshLayout) {
        // When no uid is stored, no request will be made, so the load-more spinner is stopped
        // here. Otherwise finishRefresh stops it once the keyState collector gets a result.
        if (TextUtils.isEmpty(AppStorage.getAppConfig().uid)) it.finishLoadMore()
        loadHistoryIfLoggedIn()
    }

    /**
     * Requests the page at pageIndex only when a uid is stored; results arrive through the
     * keyState collector.
     */
    private fun loadHistoryIfLoggedIn() {
        if (!TextUtils.isEmpty(AppStorage.getAppConfig().uid)) {
            viewModel.fetchFeed(pageIndex, pageSize)
        }
    }


    /**
     * Refreshes the account header every time the screen returns to the foreground, for example
     * after logging in.
     */
    override fun onResume() {
        super.onResume()
        loadAccountInfo()
    }

    private fun onShowLoginClick(it: View) {
        showLoginFragment()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    /**
     * Shows the container and adds a new LoginDialog into it. Any failure in the transaction is
     * only printed.
     */
    private fun showLoginFragment() {
        try {
            binding.flLoginContainer.visibility = View.VISIBLE
            val transaction = supportFragmentManager.beginTransaction()
            loginFragment = LoginDialog.newInstance(true, false)
            loginFragment?.let {
                transaction.add(R.id.flLoginContainer, it)
                transaction.commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onBackClick(it: View) {
        onBackPressed()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    private fun onSettingClick(it: View) {
        EventTracker.trackEvent("setting_click", HashMap<String, String>())
        SettingActivity.start(this@LoginPreActivity)
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    /**
     * A new intent for the existing instance also re-reads the account header.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        loadAccountInfo()
    }

    /**
     * The login button is hidden when logged in. Each of the three values is read from AppStorage
     * on the IO scheduler and written to its view on the main thread.
     */
    fun loadAccountInfo() {
        binding.btnShowLogin.visibility = if (AppStorage.isLoggedIn()) View.GONE else View.VISIBLE

        idDisposable = Observable.create<String> { emitter ->
            try {
                // A null uuid shows as "ID:" with nothing after it.
                emitter.onNext(AppStorage.getAppConfig().uuid ?: "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // If the read threw, no value is emitted and the view keeps its previous text.
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { uuid ->
                binding.tvId.text = "ID:$uuid"
            }


        nicknameDisposable = Observable.create<String> { emitter ->
            try {
                emitter.onNext(AppStorage.getUsername())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { nickname ->
                binding.tvNickname.text = nickname
            }


        avatarDisposable = Observable.create<String> { emitter ->
            try {
                emitter.onNext(AppStorage.getUserAvatar())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { avatar ->
                ImageLoader2.load(binding.ivLoginAvatar, avatar)
            }
    }

    /**
     * Starts two collectors. keyState carries feed page results and detailState carries delete
     * results, and each branches on the response type.
     */
    private fun observeLoginState() {
        launchInActivity {
            // For the feed the loading dialog is off and logout on failure is off, so those
            // branches do nothing here.
            val showLoading = false
            val loadingText = "loading..."
            val logoutIfApiFail = false
            viewModel.keyState.collect {
                when (it) {
                    is StartResponse -> {
                        if (showLoading) {
                            APP.eventViewModel.showLoading(loadingText)
                        }
                    }
                    is SuccessResponse -> {
                        // A null list in the response is treated as an empty page, which ends
                        // pagination and may show the empty view.
                        val playBean = it.data as PlayBean
                        finishRefresh()
                        LogUtils.e("登录页面游戏记录请求成功")
                        updateHistory(playBean.list ?: ArrayList())
                    }
                    is EmptyResponse -> {
                        finishRefresh()
                    }
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $it ")
                        val info = it.info
                        if (info != null) {
                            // The failure info is passed to dismissLoading.
                            APP.eventViewModel.dismissLoading(info)
                        }
                        if (logoutIfApiFail) {
                            // A missing code defaults to 1 before the unauthorized check.
                            val code = it.code ?: 1
                            AuthGuard.logoutIfUnauthorized(code)
                        }
                        val exception = it.exception
                        finishRefresh()
                        LogUtils.e("登录页面游戏记录请求失败！！! code:${exception.code} message:${exception.message}")

                    }
                    is CompletionResponse -> {
                        if (showLoading) {
                            APP.eventViewModel.dismissLoading(loadingText)
                        }
                    }
                }
            }
        }


        // Delete results show a loading dialog between Start and Completion.
        launchInActivity {
            val showLoading = true
            val loadingText = "loading..."
            val logoutIfApiFail = false
            viewModel.detailState.collect {
                when (it) {
                    is StartResponse -> {
                        if (showLoading) {
                            APP.eventViewModel.showLoading(loadingText)
                        }
                    }
                    is SuccessResponse -> {
                        LogUtils.e("游戏记录删除成功")
                        // Without a selected record, a success changes nothing.
                        val bean = selectedGoods
                        bean?.let { goods ->
                            try {
                                if (historyList.size > 0) {
                                    // Removes every entry with the same code, not only the first,
                                    // and drops each match from stored play records too.
                                    val it = historyList.iterator()
                                    while (it.hasNext()) {
                                        if (it.next().code == goods.code) {
                                            it.remove()
                                            AppStorage.removePlayRecord(goods)
                                        }
                                    }
                                    historyAdapter.setList(historyList)
                                    // Shows the empty layout only if that removal left the list
                                    // empty.
                                    showEmptyView()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    is EmptyResponse -> {
                    }
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $it ")
                        val info = it.info
                        if (info != null) {
                            APP.eventViewModel.dismissLoading(info)
                        }
                        if (logoutIfApiFail) {
                            val code = it.code ?: 1
                            AuthGuard.logoutIfUnauthorized(code)
                        }
                        val exception = it.exception
                        LogUtils.e("游戏记录删除失败！！! code:${exception.code} message:${exception.message}")

                    }
                    is CompletionResponse -> {
                        if (showLoading) {
                            APP.eventViewModel.dismissLoading(loadingText)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the stored play records on the IO scheduler and shows them as page 1 without saving
     * them back or moving pageIndex.
     */
    private fun loadHistoryList() {
        pageIndex = 1
        pageDisposable = Observable.create<List<GoodsBean>> { emitter ->
            try {
                //加载统一缓存数据
                emitter.onNext(AppStorage.getPlayRecordList())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The local records stand in only until the network's first page comes: one that came
                // first (pageIndex moved on) stays, rather than getting them appended.
                if (pageIndex == 1) updateHistory(it, false)
            }
    }

    /**
     * Example: the cache shows 3 records, then network page 1 returns 20. That call clears the
     * list, saves the 20, sets pageIndex to 2, and rebinds the adapter because cacheSize was 3. A
     * later page of 5 is appended and sets pageIndex to 3, while an empty later page only
     * refreshes the adapter.
     */
    fun updateHistory(playList: List<GoodsBean>, saveCache: Boolean = true) {
        val isFirstPage = pageIndex == 1
        val cacheSize = historyList.size
        // Page 1 always replaces the list, and only network results (saveCache) overwrite the
        // stored records.
        if (isFirstPage) {
            historyList.clear()
            if (saveCache) {
                AppStorage.saveGamePlayRecord(playList)
            }
        }
        if (playList.isNotEmpty()) {
            if (saveCache) {
                // Only network pages move the cursor; cache results leave it at 1 so the network
                // page still replaces them.
                pageIndex++
            }
            playList.forEach { goods ->
                val gn = goods.name_en
                val cid = goods.cid
                val mids = goods.mid?.joinToString(",")
                val gps = goods.group_name?.joinToString(",")
                val pn = "historyPage" + "page"
                val multlang = goods.shenceParams?.multlang ?: ""
                val adseq = goods.shenceParams?.adseq ?: ""
                // Rebuilds each game's analytics parameters for the history page, keeping only
                // multlang and adseq from the earlier parameters.
                goods.shenceParams =  ShenceDetailBean(cid, "", null,
                    null, mids, gps, "", null, null, null,
                    pn, "", null, null,
                    multlang,adseq, null, null, gn, null, null, null)

            }
            historyList.addAll(playList)

        } else {
            // An empty page after the first is the end of the list, not an empty state.
            if (pageIndex == 1) {
                showEmptyView()
            }
        }
        // Waits 300 ms so the RecyclerView has laid out the new rows before visible positions are
        // read.
        if (isFirstPage && saveCache) {
            Handler(Looper.getMainLooper()).postDelayed({
                reportVisibleGames()
            }, 300)
        }

        // When cached rows were showing, the adapter is first rebound to historyList and then
        // given the network data.
        if (isFirstPage && cacheSize > 0 && saveCache) {
            historyAdapter.setNewInstance(historyList)
            historyAdapter.setList(historyList)
        } else {

            historyAdapter.setList(historyList)
        }

    }

    /**
     * Stops both spinners, whichever one started the request.
     */
    fun finishRefresh() {
        binding.refreshLayout.finishRefresh()
        binding.refreshLayout.finishLoadMore()
    }

    /**
     * 展示空布局
     */
    private fun showEmptyView() {
        // Inflated against the RecyclerView so its layout params exist, then widened to the full
        // screen width.
        if (historyList.isEmpty()) {
            val view = LayoutInflater.from(binding.recyclerHistory.context)
                .inflate(R.layout.item_history_empty, binding.recyclerHistory, false)

            val layoutParams = view.layoutParams
            layoutParams.width = ScreenUtils.getScreenWidth()
            view.layoutParams = layoutParams
            historyAdapter.setEmptyView(view)
            historyAdapter.setList(historyList)
        }
    }

    /**
     * 播放游戏点击事件
     */
    private fun playHistoryItem(position: Int, isFromHistory: Boolean) {
        try {
            // An out-of-range position throws here, and the catch prints it and skips all
            // reporting.
            val goods = historyList[position]
            val gn = goods.name_en
            val cid = goods.cid
            val mids = goods.mid?.joinToString(",")
            val gps = goods.group_name?.joinToString(",")
            val multlang = goods.multlang ?: ""
            val adseq = goods.adseq ?: ""

            // Overwrites the game's analytics parameters with the history-list source before the
            // events below read them.
            goods.shenceParams = ShenceDetailBean(
                cid, null, null,
                null, mids, gps, null, null,
                true, "", "searchpage", "",
                null, null, multlang,
                adseq, null, null, gn, "historyList", null, null
            )

            // Both listeners in this class pass false, so from here only the history click event
            // and the click report run.
            if (isFromHistory) {
                EventTracker.trackGameClick(goods, "Gamedetail_play_click", "list")
            }
            val map = HashMap<String, String>()
            map["game_name"] = EventTracker.getGoodsGameName(goods)
            map["game_id"] = goods.code
            EventTracker.trackEvent("Gamehistory_click", map)
            GoodsClickReporter.reportClick(goods, isFromHistory, "list")

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 上报所有可视游戏
     */
    private fun reportVisibleGames() {
        // Example: if rows 0 to 2 are visible, game_id becomes "c0,c1,c2" and game_name joins the
        // three names the same way. If no row is visible, both positions are -1, indexing throws,
        // and the event is not sent.
        try {
            val map = HashMap<String, String>()
            val layoutManager = binding.recyclerHistory.layoutManager
            val firstVisibleItem: Int
            val lastVisibleItem: Int
            var cid = ""
            var gn = ""
            // GridLayoutManager is a subclass of LinearLayoutManager, so this first check also
            // accepts grids.
            if (layoutManager is LinearLayoutManager) {
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                for (i in firstVisibleItem..lastVisibleItem) {
                    cid += historyList[i].code
                    gn += EventTracker.getGoodsGameName(historyList[i])
                    if (i != lastVisibleItem) {
                        cid += ","
                        gn += ","
                    }
                }
            } else if (layoutManager is GridLayoutManager) {

                firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                for (i in firstVisibleItem..lastVisibleItem) {
                    cid += historyList[i].code
                    gn += EventTracker.getGoodsGameName(historyList[i])
                    if (i != lastVisibleItem) {
                        cid += ","
                        gn += ","
                    }
                }
            }
            map["game_id"] = cid
            map["game_name"] = gn
            EventTracker.trackEvent("Gamehistory_show", map)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    // -------------------负责删除游戏记录---------------
    private fun showHistoryMenu(
        position: Int,
        view: View,
    ) {
        try {
            // A focusable popup that wraps its content and holds the single delete action.
            val menuRoot = layoutInflater.inflate(R.layout.menu_history_item, null)
            val popupWindow = PopupWindow(
                menuRoot,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            )
            val menuDelete = menuRoot.findViewById<View>(R.id.menu_delete)
            // The position is captured when the menu opens and is read again on tap.
            menuDelete.setOnClickListener { v ->
                deleteHistoryItem(position, popupWindow, v)
            }
            // The transparent background draws no frame around the menu.
            popupWindow.setBackgroundDrawable(
                ColorDrawable(resources.getColor(android.R.color.transparent)))
            // Offsets the menu 61 dp left and 40 dp up from the anchor's bottom-left corner, so it
            // sits over the more icon.
            popupWindow.showAsDropDown(view,
                -ConvertUtils.dp2px(61f),
                -ConvertUtils.dp2px(40f))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun deleteHistoryItem(
        position: Int,
        popupWindow: PopupWindow,
        v: View
    ) {
        // The record is not removed here; the detailState collector removes it after the server
        // confirms.
        val goods = historyList[position]

        val map = HashMap<String, String>()
        map["game_name"] = EventTracker.getGoodsGameName(goods)
        map["game_id"] = goods.code
        EventTracker.trackEvent("Gamehistory_delete", map)

        viewModel.fetchDetail(goods.code)
        // Remembers which record the coming detailState result applies to.
        selectedGoods = goods
        popupWindow.dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun onDestroy() {
        try {
            // Disposing stops pending subscribers from writing to views after the screen is gone.
            if (pageDisposable != null) pageDisposable!!.dispose()
            if (idDisposable != null) idDisposable!!.dispose()
            if (avatarDisposable != null) avatarDisposable!!.dispose()
            if (nicknameDisposable != null) nicknameDisposable!!.dispose()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Without this, the forever-observer would keep the activity reachable and keep calling
        // onSyncEvent.
        LiveEventBus.get<String>("event_synch_history").removeObserver(syncObserver)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results so the login dialog can finish flows it started through this activity.
        if (loginFragment != null) {
            loginFragment!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * 将字符串中所有匹配的关键词转换为可点击 Span
     */
    private fun linkifyTags(
        raw: String,
        tags: List<String>
    ): CharSequence {
        val sb = SpannableStringBuilder(raw)
        for (tag in tags) {
            // Every index is tried, so each occurrence of a tag gets its own span. regionMatches
            // returns false where the tag would run past the end of the string.
            for (idx in 0 until raw.length) {
                // Matching is case-sensitive because ignoreCase is false.
                if (raw.regionMatches(idx, tag, 0, tag.length, false)) {
                    sb.setSpan(LinkSpan(tag, this@LoginPreActivity), idx, idx + tag.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
        return sb
    }

    companion object {

        /**
         * Starts the screen from the application context, which has no task of its own, so
         * FLAG_ACTIVITY_NEW_TASK is required.
         */
        fun startFromApp() {
            val intent = Intent(APP.context, LoginPreActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            APP.context.startActivity(intent)
        }

        /**
         * Starts the screen inside the caller's task.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, LoginPreActivity::class.java))
        }
    }

}
