/*
 * Binds the home screen's list of game groups, one CategoryBean per row, choosing a layout by item
 * type and filling it as a nested RecyclerView, a paged banner, an ad container or fixed slots of
 * three or four games. Row types 2, 3, 4, 5, 11, 12, 13, 14 and 15 register a GroupExposure event
 * with the Sensors exposure API through trackGroupExposure and addExposureView2. Game clicks
 * attach tracking parameters to the tapped GoodsBean, report an event and pass the bean to
 * GoodsClickReporter; header and "more" clicks report GroupClick and More_click and then start
 * CateListActivity or RankActivity. Every reported group position uses one formula built on
 * hasTopBanner and the header count, and setList recomputes hasTopBanner. The adapter-wide
 * expanded flag and previousPage are read during binding and clicks, so setPreviousPage must be
 * called before clicks for previous_page to carry a page name.
 */
package com.games.yikegames.ui.main.adapter

import com.games.yikegames.ui.main.adapter.InterstitialAdEventHandler
import app.util.TopOnAdManager
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.anythink.core.api.ATAdInfo
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.MarkBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.ui.mine.activity.RankActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.uitl.ImageLoader2
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.core.business.exposure.SAExposureConfig
import com.sensorsdata.analytics.android.sdk.core.business.exposure.SAExposureData
import com.sensorsdata.analytics.android.sdk.core.business.exposure.setExposureListener
import com.youth.banner.Banner
import com.youth.banner.indicator.RectangleIndicator
import com.youth.banner.listener.OnPageChangeListener
import com.youth.banner.util.BannerUtils
import org.json.JSONException
import org.json.JSONObject
import app.session.AppStorage
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * 首页游戏分组显示
 */
class HomeGamesAdapter(data: MutableList<CategoryBean>) :
    BaseDelegateMultiAdapter<CategoryBean, BaseViewHolder>(data) {
    /**是否有顶部Banner**/
    private var hasTopBanner = false

    /**
     * Copied into previous_page of every ShenceDetailBean that the click handlers build. It stays
     * empty until setPreviousPage is called, so clicks made before that call report an empty page
     * name.
     */
    private var previousPage: String = ""

    init {
        // The delegate decides which view type each CategoryBean gets, and convert then branches
        // on that type; the delegate must be set before getMultiTypeDelegate is read on the next
        // line, or the chained calls below would run on null and register nothing.
        setMultiTypeDelegate(HomeGamesItemTypeDelegate())
        // Each addItemType pairs a view type with a raw layout resource id. Type -1 is registered
        // here but convert has no branch for it, so such a row is inflated and shown exactly as
        // its layout defines, with no data bound.
        getMultiTypeDelegate()?.addItemType(10, 2131558633)
            ?.addItemType(-1, 2131558635)
            ?.addItemType(1, 2131558644)
            ?.addItemType(2, 2131558649)
            ?.addItemType(3, 2131558642)
            ?.addItemType(4, 2131558651)
            ?.addItemType(5, 2131558634)
            ?.addItemType(11, 2131558647)
            ?.addItemType(12, 2131558641)
            ?.addItemType(13, 2131558653)
            ?.addItemType(14, 2131558639)
            ?.addItemType(15, 2131558648)
    }

    /**我的游戏是否处于编辑状态**/
    var expanded = false

    /**
     * layoutPosition is read once at bind time. The banner's category navigation and the per-game
     * exposure keys use this captured value, while the click handlers read holder.layoutPosition
     * at the moment of the click. Each branch has its own try, so an exception prints a stack
     * trace and leaves that row partly bound instead of stopping the list.
     */
    override fun convert(holder: BaseViewHolder, item: CategoryBean) {
        val layoutPosition = holder.layoutPosition
        when (holder.itemViewType) {
            // Mine-games row: a nested list whose delete markers follow the adapter-wide expanded
            // flag, plus a toggle button at view 2131363510 whose label is set again on every
            // bind.
            1 -> {
                try {
                    val rvGames = holder.getView<RecyclerView>(R.id.rv_games)
                    holder.setText(R.id.tv_class_title, item.title_class)
                    holder.setText(R.id.tv_class_descibe, item.describe_class)
                    holder.getView<View>(R.id.layout_horizontal)
                    // A null tag builds a fresh HomeMineGamesAdapter from item.list; otherwise the
                    // object stored in the tag is reused and refilled with setList.
                    var adapter: HomeMineGamesAdapter? = null
                    try {
                        if (rvGames.tag == null) {
                            rvGames.setItemViewCacheSize(12)//添加缓存
                            adapter = HomeMineGamesAdapter(item.list)
                        } else {
                            // If the tag holds some other type, this cast throws into the catch
                            // below, adapter stays null, and the RecyclerView keeps whatever
                            // adapter it already had.
                            adapter = rvGames.tag as HomeMineGamesAdapter?
                            adapter?.setList(item.list)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Assigning the adapter only when it is non-null avoids clearing the nested
                    // list after a failed lookup above.
                    if (adapter != null) {
                        rvGames.adapter = adapter
                    }
                    // Re-applying the shared flag here keeps a rebound row in step with the button
                    // label set just below.
                    adapter?.setShowDelete(expanded)
                    // The listener is replaced on each bind, so its closure always holds this
                    // bind's item, and a click position indexes the current item.list.
                    adapter?.setOnItemClickListener { baseAdapter, view, pos ->
                        onHistoryItemClick(item, this@HomeGamesAdapter, holder, baseAdapter, view, pos)
                    }
                    // The label mirrors expanded: true shows btn_cancel, false shows btn_order,
                    // the same pair that onExpandToggleClick swaps.
                    if (expanded) {
                        holder.getView<TextView>(2131363510).text =
                            context.getString(R.string.btn_cancel)
                    } else {
                        holder.getView<TextView>(2131363510).text =
                            context.getString(R.string.btn_order)
                    }
                    // The local adapter is passed on and may be null; in that case the toggle
                    // still flips expanded but has no nested list to update.
                    holder.getView<TextView>(2131363510).setOnClickListener {
                        onExpandToggleClick(this@HomeGamesAdapter, holder, adapter, it)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Horizontal row: a nested HomeTransverseGamesAdapter, an optional group icon, and
            // either a refresh arrow or a "more games" link, depending on isShowMoreRefresh.
            2 -> {
                try {
                    // Start time for the bind-duration log written at the end of this branch; the
                    // log gives whole milliseconds, so a 1.8 ms bind prints 1.
                    val nanoTime = System.nanoTime()
                    val rvGames = holder.getView<RecyclerView>(R.id.rv_games)
                    holder.setText(R.id.tv_class_title, item.title_class)
                    holder.setText(R.id.tv_class_descibe, item.describe_class)
                    val icon = holder.getView<ImageView>(R.id.icon)
                    // The icon is hidden with GONE when item.icon is null or empty, so a recycled
                    // row never keeps the previous group's icon.
                    if (!TextUtils.isEmpty(item.icon)) {
                        icon.visibility = View.VISIBLE
                        item.icon?.let { ImageLoader2.loadIcon(icon, it) }
                    } else {
                        icon.visibility = View.GONE
                    }
                    rvGames.setItemViewCacheSize(12)//添加缓存
                    try {
                        val adapter: HomeTransverseGamesAdapter
                        if (rvGames.tag == null) {
                            LogUtils.e("横向布局显示，无缓存")
                            adapter = HomeTransverseGamesAdapter(ArrayList(item.list)) // a copy: setList empties the adapter's own list
                            // Storing the adapter in the tag lets later binds of this RecyclerView
                            // reuse it and only call setList with the new group's games.
                            rvGames.tag = adapter
                        } else {
                            LogUtils.e("横向布局显示，有缓存")
                            // A tag of any other type throws ClassCastException into the catch
                            // below, which skips assigning the adapter and its click listener for
                            // this bind.
                            adapter = rvGames.tag as HomeTransverseGamesAdapter
                            adapter.setList(item.list)
                        }
                        // The adapter is reassigned even when it came from the tag, so it stays
                        // attached after the holder was recycled from another row.
                        rvGames.adapter = adapter
                        // Positions from the nested adapter index item.list directly; the nested
                        // list was built from item.list or a copy of it, so both orders match.
                        adapter.setOnItemClickListener { baseAdapter, view, pos ->
                            onTransverseItemClick(item, this@HomeGamesAdapter, holder, baseAdapter, view, pos)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    //曝光
                    trackGroupExposure(
                        holder.getView<View>(R.id.layout_horizontal),
                        item,
                        holder.layoutPosition,
                        rvGames
                    )
                    // clearAnimation stops any spinner started by onTransverseMoreClick. A rebind,
                    // for example after new data arrives, ends the loading state, and the
                    // animation check then lets the next click through.
                    val imgMore = holder.getView<ImageView>(2131362581)
                    // This VISIBLE is overwritten by the isShowMoreRefresh check a few lines
                    // below, which decides the final visibility.
                    imgMore.visibility = View.VISIBLE
                    imgMore.clearAnimation()
                    imgMore.setOnClickListener {
                        onTransverseMoreClick(imgMore, this@HomeGamesAdapter, item, holder, it)
                    }
                    // Exactly one of the two controls is shown: true shows the arrow and hides the
                    // text link, false does the opposite.
                    if (item.isShowMoreRefresh) {
                        holder.getView<TextView>(R.id.tv_more_games).visibility = View.GONE
                        imgMore.visibility = View.VISIBLE
                    } else {
                        holder.getView<TextView>(R.id.tv_more_games).visibility = View.VISIBLE
                        imgMore.visibility = View.GONE
                    }
                    // The text link reports GroupClick and More_click, then opens the category
                    // list through openCateListHelper.
                    holder.getView<TextView>(R.id.tv_more_games).setOnClickListener {
                        openCateListFromHeader(this@HomeGamesAdapter, item, holder, it)
                    }
                    // Logs the bind duration computed from nanoTime at the start of the branch.
                    LogUtils.e(
                        "横向滑动-" + TimeUtils.getNowString() + "-耗时-" + TimeUnit.NANOSECONDS.toMillis(
                            System.nanoTime() - nanoTime
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Vertical list row: a three-column grid of HomeListGameAdapter items with the same
            // arrow-or-link choice as type 2, but using onMoreRefreshClick.
            3 -> {
                try {
                    val nanoTime = System.nanoTime()
                    holder.setText(R.id.tv_class_title, item.title_class)
                    holder.setText(R.id.tv_class_descibe, item.describe_class)
                    val icon = holder.getView<ImageView>(R.id.icon)
                    if (!TextUtils.isEmpty(item.icon)) {
                        icon.visibility = View.VISIBLE
                        item.icon?.let { ImageLoader2.loadIcon(icon, it) }
                    } else {
                        icon.visibility = View.GONE
                    }
                    // The nested RecyclerView here is looked up by a raw id rather than
                    // R.id.rv_games.
                    val rvGames = holder.getView<RecyclerView>(2131363212)
                    var adapter: HomeListGameAdapter? = null
                    try {
                        // The three-column layout manager and the view cache are set only when the
                        // tag is null, so the first bind sets them up for this RecyclerView.
                        if (rvGames.tag == null) {
                            adapter = HomeListGameAdapter(item.list)
                            rvGames.layoutManager = GridLayoutManager(context, 3)
                            rvGames.setItemViewCacheSize(12)//添加缓存
                        } else {
                            // In this path the cast result is assigned directly; a null or
                            // mismatched tag leaves adapter null and skips the listener below.
                            adapter = rvGames.tag as HomeListGameAdapter?
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (adapter != null) {
                        rvGames.adapter = adapter
                    }
                    // Grid clicks go through onGridListItemClick, which reports GroupClick with
                    // click_type game and then reports the game click.
                    adapter?.setOnItemClickListener { baseAdapter, view, pos ->
                        onGridListItemClick(item, this@HomeGamesAdapter, holder, baseAdapter, view, pos)
                    }
                    //曝光
                    trackGroupExposure(
                        holder.getView<View>(R.id.layout_horizontal),
                        item,
                        holder.layoutPosition,
                        rvGames
                    )
                    val imgMore = holder.getView<ImageView>(2131362581)
                    // As in type 2, clearing the animation on each bind resets the refresh spinner
                    // so onMoreRefreshClick's in-progress check does not block the next click.
                    imgMore.clearAnimation()
                    imgMore.setOnClickListener {
                        onMoreRefreshClick(imgMore, this@HomeGamesAdapter, item, holder, it)
                    }
                    // true shows the refresh arrow and hides the text link; false does the
                    // opposite.
                    if (item.isShowMoreRefresh) {
                        holder.getView<TextView>(R.id.tv_more_games).visibility = View.GONE
                        imgMore.visibility = View.VISIBLE
                    } else {
                        holder.getView<TextView>(R.id.tv_more_games).visibility = View.VISIBLE
                        imgMore.visibility = View.GONE
                    }
                    // The text link opens the category list for this group after reporting the
                    // click events.
                    holder.getView<TextView>(R.id.tv_more_games).setOnClickListener {
                        openCateListFromTitle(this@HomeGamesAdapter, item, holder, it)
                    }
                    LogUtils.e(
                        "竖向列表-" + TimeUtils.getNowString() + "-耗时-" + TimeUnit.NANOSECONDS.toMillis(
                            System.nanoTime() - nanoTime
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Mini row: a three-column grid of HomeTransverseMiniAdapter items, with exposure
            // anchored to the title view instead of the layout_horizontal container.
            4 -> {
                try {
                    holder.setText(R.id.tv_class_title, item.title_class)
                    holder.setText(R.id.tv_class_descibe, item.describe_class)
                    val icon = holder.getView<ImageView>(R.id.icon)
                    if (!TextUtils.isEmpty(item.icon)) {
                        icon.visibility = View.VISIBLE
                        item.icon?.let { ImageLoader2.loadIcon(icon, it) }
                    } else {
                        icon.visibility = View.GONE
                    }
                    val rvGames = holder.getView<RecyclerView>(2131363212)
                    // The cache size is set on every bind here, unlike type 3, where it is set
                    // only when the adapter is first created.
                    rvGames.setItemViewCacheSize(12)//添加缓存
                    var adapter: HomeTransverseMiniAdapter? = null
                    try {
                        if (rvGames.tag == null) {
                            // The three-column GridLayoutManager is created only alongside a new
                            // adapter, so it is set up on the first bind of this RecyclerView.
                            adapter = HomeTransverseMiniAdapter(item.list)
                            rvGames.layoutManager =
                                GridLayoutManager(context, 3)
                        } else {
                            // The safe-call cast turns a null tag into a null adapter, and setList
                            // then runs only when an adapter was found.
                            adapter = (rvGames.tag as HomeTransverseMiniAdapter?).apply {
                                this?.setList(item.list)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // With no adapter, the RecyclerView keeps its previous adapter, and the click
                    // listener below is skipped through the safe call.
                    if (adapter != null) {
                        rvGames.adapter = adapter
                    }
                    adapter?.setOnItemClickListener { baseAdapter, view, pos ->
                        onMiniItemClick(item, this@HomeGamesAdapter, holder, baseAdapter, view, pos)
                    }
                    // The "more games" link opens the category list for this group.
                    holder.getView<TextView>(R.id.tv_more_games).setOnClickListener {
                        openCateListFromMini(this@HomeGamesAdapter, item, holder, it)
                    }
                    //曝光
                    trackGroupExposure(
                        holder.getView<View>(R.id.tv_class_title),
                        item,
                        holder.layoutPosition,
                        rvGames
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Banner row: the group's games are split into pages of 10, and each page is one
            // banner item rendered by BannerAdapter2.
            5 -> {
                try {
                    //1)-关闭自动循环
                    val banner =
                        holder.getView<Banner<List<GoodsBean>, BannerAdapter2>>(R.id.banner)
                    // With auto loop turned off, pages change only when the user swipes, which is
                    // when onPageSelected reports exposure.
                    banner.isAutoLoop(false)
                    banner.setLoopTime(2500L)
                    //2)-分页轮播
                    val bannerList: List<List<GoodsBean>> = chunkList(item.list, 10)
                    //3)-适配器轮播
                    val bannerAdapter = BannerAdapter2(context, bannerList)
                    // A new BannerAdapter2 is built from the freshly chunked pages on every bind.
                    banner.setAdapter(bannerAdapter)
                    // The banner's own click listener is cleared so taps reach only the item
                    // listener that BannerAdapter2 exposes below.
                    banner.setOnBannerListener(null)
                    //添加分页监听
                    banner.addOnPageChangeListener(object : OnPageChangeListener {
                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        // Reports exposure for the games on the selected page. For example, with
                        // 23 games, page 1 covers list indexes 10 to 19 and page 2 covers 20 to
                        // 22.
                        override fun onPageSelected(position: Int) {
                            LogUtils.d("分类切换页面 position:" + position)
                            trackGroupExposure(
                                banner,
                                item,
                                holder.layoutPosition,
                                null,
                                bannerList[position]
                            )
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }
                    })
                    // Banner taps arrive per game through BannerAdapter2's ItemClickListener
                    // rather than through the banner widget.
                    bannerAdapter.setOnItemClickListener(object : BannerAdapter2.ItemClickListener {

                        // The click is reported before any navigation, so the event is sent even
                        // if navigation fails.
                        override fun onGoodsClick(goodsBean: GoodsBean) {
                            try {
                                //上报点击事件，然后在跳转
                                trackGroupClick(item, holder.layoutPosition, goodsBean, true)
                                // When AppStorage.isTriggerAdDue is true, navigation starts first
                                // and an interstitial with placement "cate" is requested
                                // afterwards. The context must be an Activity; a failed cast lands
                                // in the catch below after navigation has already begun.
                                if (AppStorage.isTriggerAdDue()) {
                                    //跳转分类列表或者视频详情页
                                    openCateOrVideo(goodsBean, item, this@HomeGamesAdapter, layoutPosition)
                                    TopOnAdManager.showInterstitial(
                                        context as Activity,
                                        "",
                                        "cate",
                                        object : InterstitialAdEventHandler() {
                                            // Closing the interstitial does nothing further,
                                            // because navigation was started before the ad was
                                            // requested.
                                            override fun onClose(entity: ATAdInfo?) {
                                            }
                                        })
                                } else {
                                    //跳转分类列表或者视频详情页
                                    openCateOrVideo(goodsBean, item, this@HomeGamesAdapter, layoutPosition)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        /**
                         * 打开Cate或者视频
                         */
                        private fun openCateOrVideo(
                            goodsBean: GoodsBean,
                            item: CategoryBean,
                            adapter: HomeGamesAdapter,
                            layoutPosition: Int
                        ) {
                            // A goods id equal to 2147483646 takes the video branch: it tracks
                            // video_open with source "self" and posts an empty string on
                            // event_open_video. Any other id opens CateListActivity with tabs.
                            if (goodsBean.id == 2147483646) {
                                //打开视频
                                val data = HashMap<String, Any?>()
                                data["source"] = "self"
                                EventTracker.trackEvent("video_open", data)
                                LiveEventBus.get<String>("event_open_video").post("")
                            } else {
                                //打开分类
                                val cateBeans: MutableList<CategoryBean> = ArrayList()
                                // One tab CategoryBean is built per game in the group, each with
                                // an empty game list, the game's name and id, the group's rule,
                                // and the row position captured when this row was bound.
                                for (value in item.list) {
                                    cateBeans.add(
                                        CategoryBean(
                                            list = ArrayList(),
                                            title_class = value.name ?: "",
                                            name = value.name ?: "",
                                            name_code = value.name_en,
                                            cover = value.cover ?: "",
                                            describe_class = "",
                                            id = value.id,
                                            rule = item.rule ?: "",
                                            groupPosition = layoutPosition,
                                            sort = 0
                                        )
                                    )
                                }
                                // The tab list is passed along with the clicked game's id and
                                // name.
                                CateListActivity.startWithTabs(
                                    adapter.context,
                                    goodsBean.id,
                                    goodsBean.name,
                                    cateBeans
                                )
                            }
                        }
                    })
                    // The indicator view comes from the row layout and is attached with the
                    // banner's second argument set to false.
                    banner.setIndicator(holder.getView<RectangleIndicator>(R.id.indicator_banner), false)
                    // Converts the banner's current item into an index into bannerList. If the
                    // group is empty, bannerList has no pages and this lookup throws into the
                    // catch below, so no initial exposure is registered.
                    val realPosition: Int =
                        BannerUtils.getRealPosition(true, banner.currentItem, banner.realCount)
                    // Registers exposure for the page that is showing right after the bind; later
                    // pages are covered by onPageSelected.
                    trackGroupExposure(
                        banner,
                        item,
                        holder.layoutPosition, null, bannerList[realPosition]
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Ad row: loads a TopOnAdManager banner into the container once and keeps the returned
            // value in the container's tag.
            10 -> {
                val nanoTimeAD = System.nanoTime()
                try {
                    val adContainer = holder.getView<FrameLayout>(R.id.ad_container)
                    // A non-null tag skips reloading on rebind; if showBanner returns null, the ad
                    // is requested again on the next bind.
                    if (adContainer.tag == null) {
                        // The placement key is "home" followed by pageIndex, for example "home0"
                        // when pageIndex is null and "home2" when it is 2.
                        val index = item.pageIndex ?: 0
                        LogUtils.d("adIndex", item.gid)
                        adContainer.tag = TopOnAdManager.showBanner(
                            context,
                            "",
                            "home$index",
                            adContainer,
                            1.2f
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The duration is logged even when the ad call threw, because the log sits outside
                // the try.
                LogUtils.e(
                    "广告-" + TimeUtils.getNowString() + "-耗时-" + TimeUnit.NANOSECONDS.toMillis(
                        System.nanoTime() - nanoTimeAD
                    )
                )
            }

            // Rank row: up to three games in fixed slots; the "more" link opens RankActivity
            // instead of the category list.
            11 -> {
                try {
                    holder.setText(R.id.tv_class_title, item.title_class)
                    val icon = holder.getView<ImageView>(R.id.icon)
                    if (!TextUtils.isEmpty(item.icon)) {
                        icon.visibility = View.VISIBLE
                        item.icon?.let { ImageLoader2.loadIcon(icon, it) }
                    } else {
                        icon.visibility = View.GONE
                    }
                    val rank1 = holder.getView<View>(2131362718)
                    val rank2 = holder.getView<View>(2131362719)
                    val rank3 = holder.getView<View>(2131362720)
                    // All three slots are reset to INVISIBLE on every bind, so a recycled row
                    // never shows games from an earlier group. INVISIBLE keeps the slots' space,
                    // so with one game the other two positions stay empty but laid out.
                    rank1.visibility = View.INVISIBLE
                    rank2.visibility = View.INVISIBLE
                    rank3.visibility = View.INVISIBLE
                    holder.getView<TextView>(R.id.tv_more_games).setOnClickListener {
                        openRankList(this@HomeGamesAdapter, item, holder, it)
                    }

                    val cover1 = holder.getView<TextView>(R.id.cover1)
                    val cover2 = holder.getView<TextView>(R.id.cover2)
                    val cover3 = holder.getView<TextView>(R.id.cover3)

                    val img1 = holder.getView<ImageView>(R.id.img1)
                    val img2 = holder.getView<ImageView>(R.id.img2)
                    val img3 = holder.getView<ImageView>(R.id.img3)

                    // Only indexes 0 to 2 have a branch; any games after the third are neither
                    // shown nor tracked here.
                    item.list.forEachIndexed { index, goodBean ->
                        when (index) {
                            0 -> {
                                // The cover text and the rank container both open the same game;
                                // index is captured per slot, so each handler reads
                                // item.list[index] when clicked.
                                cover1.setOnClickListener {
                                    onRankGameClick(item, holder, index, false)
                                }
                                rank1.setOnClickListener {
                                    onRankGameClick(item, holder, index, false)
                                }
                                ImageLoader2.loadImage(img1, goodBean.realCoverV)
                                rank1.visibility = View.VISIBLE
                                // Per-game exposure is keyed by the game code combined with the
                                // bind-time row position.
                                EventTracker.trackGameExposure(
                                    img1,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }

                            1 -> {
                                cover2.setOnClickListener {
                                    onRankGameClick(item, holder, index, false)
                                }
                                rank2.setOnClickListener {
                                    onRankGameClick(item, holder, index, false)
                                }
                                ImageLoader2.loadImage(img2, goodBean.realCoverV)
                                rank2.visibility = View.VISIBLE
                                EventTracker.trackGameExposure(
                                    img2,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }

                            2 -> {
                                cover3.setOnClickListener {
                                    onRankGameClick(item, holder, index, false)
                                }
                                rank3.setOnClickListener {
                                    onRankGameClick(item, holder, index, false)
                                }
                                ImageLoader2.loadImage(img3, goodBean.realCoverV)
                                rank3.visibility = View.VISIBLE
                                EventTracker.trackGameExposure(
                                    img3,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }
                        }
                    }
                    // Group exposure covers the first min(3, size) games, matching the filled
                    // slots: 5 games report indexes 0 to 2, and 2 games report 0 and 1.
                    val rvGames = holder.getView<ConstraintLayout>(R.id.layout_horizontal)
                    // Padding of 16dp at the top and 4dp at the bottom is set on every bind for
                    // this row type.
                    rvGames.setPadding(0, ConvertUtils.dp2px(16f), 0, ConvertUtils.dp2px(4f))
                    //曝光
                    trackGroupExposure(
                        rvGames,
                        item,
                        holder.layoutPosition, null, item.list.subList(0,
                            if (item.list.size > 3) 3 else item.list.size)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Logo row: up to three games, each with a logo, a name and joined mark text; empty
            // slots collapse instead of keeping their space.
            12 -> {
                try {
                    holder.getView<TextView>(R.id.tv_more_games).setOnClickListener {
                        openCateListFromLogo(this@HomeGamesAdapter, item, holder, it)
                    }
                    holder.setText(R.id.tv_class_title, item.title_class)
                    val icon = holder.getView<ImageView>(R.id.icon)
                    if (!TextUtils.isEmpty(item.icon)) {
                        icon.visibility = View.VISIBLE
                        item.icon?.let { ImageLoader2.loadIcon(icon, it) }
                    } else {
                        icon.visibility = View.GONE
                    }
                    val frame1 = holder.getView<View>(R.id.frame1)
                    val frame2 = holder.getView<View>(R.id.frame2)
                    val frame3 = holder.getView<View>(R.id.frame3)
                    // GONE here, unlike the INVISIBLE used in the rank row, so a group with two
                    // games lays out only two frames.
                    frame1.visibility = View.GONE
                    frame2.visibility = View.GONE
                    frame3.visibility = View.GONE

                    val cover1 = holder.getView<TextView>(R.id.cover1)
                    val cover2 = holder.getView<TextView>(R.id.cover2)
                    val cover3 = holder.getView<TextView>(R.id.cover3)

                    val desc1 = holder.getView<TextView>(2131363564)
                    val desc2 = holder.getView<TextView>(2131363565)
                    val desc3 = holder.getView<TextView>(2131363566)

                    val markText1 = holder.getView<TextView>(2131363534)
                    val markText2 = holder.getView<TextView>(2131363535)
                    val markText3 = holder.getView<TextView>(2131363536)

                    val logo1 = holder.getView<ImageView>(2131362590)
                    val logo2 = holder.getView<ImageView>(2131362591)
                    val logo3 = holder.getView<ImageView>(2131362592)

                    item.list.forEachIndexed { index, goodBean ->
                        when (index) {
                            0 -> {
                                // Both the cover text and the frame route to onLogoGameClick with
                                // this slot's index and isPlay false.
                                cover1.setOnClickListener {
                                    onLogoGameClick(item, holder, index, false)
                                }
                                frame1.visibility = View.VISIBLE
                                frame1.setOnClickListener {
                                    onLogoGameClick(item, holder, index, false)
                                }
                                // Uses the game's realLogo image, while the rank and strip rows
                                // use realCoverV.
                                ImageLoader2.loadImage(logo1, goodBean.realLogo)
                                desc1.text = goodBean.name
                                // Marks are joined with " . " between them and a space before and
                                // after, so ["A", "B"] becomes " A . B ". A null mark list sets
                                // null text, which clears the view.
                                markText1.text = goodBean.mark?.joinToString(" . ", " ", " ")
                                EventTracker.trackGameExposure(
                                    logo1,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }

                            1 -> {
                                cover2.setOnClickListener {
                                    onLogoGameClick(item, holder, index, false)
                                }
                                frame2.visibility = View.VISIBLE
                                frame2.setOnClickListener {
                                    onLogoGameClick(item, holder, index, false)
                                }
                                ImageLoader2.loadImage(logo2, goodBean.realLogo)
                                desc2.text = goodBean.name
                                markText2.text = goodBean.mark?.joinToString(" . ", " ", " ")
                                EventTracker.trackGameExposure(
                                    logo2,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }

                            2 -> {
                                cover3.setOnClickListener {
                                    onLogoGameClick(item, holder, index, false)
                                }
                                frame3.visibility = View.VISIBLE
                                frame3.setOnClickListener {
                                    onLogoGameClick(item, holder, index, false)
                                }
                                ImageLoader2.loadImage(logo3, goodBean.realLogo)
                                desc3.text = goodBean.name
                                markText3.text = goodBean.mark?.joinToString(" . ", " ", " ")
                                EventTracker.trackGameExposure(
                                    logo3,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }
                        }
                    }
                    // The exposure anchor is the row container; the reported games are capped at
                    // three, matching the slots.
                    val rvGames = holder.getView<View>(R.id.layout_horizontal)
                    //曝光
                    trackGroupExposure(
                        rvGames,
                        item,
                        holder.layoutPosition, null, item.list.subList(0,
                            if (item.list.size > 3) 3 else item.list.size)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Strip row: up to three cover images in linear layouts, clickable through both the
            // cover text and the layout.
            13 -> {
                try {
                    holder.getView<TextView>(R.id.tv_more_games).setOnClickListener {
                        openCateListFromFooter(this@HomeGamesAdapter, item, holder, it)
                    }
                    holder.setText(R.id.tv_class_title, item.title_class)
                    val icon = holder.getView<ImageView>(R.id.icon)
                    if (!TextUtils.isEmpty(item.icon)) {
                        icon.visibility = View.VISIBLE
                        item.icon?.let { ImageLoader2.loadIcon(icon, it) }
                    } else {
                        icon.visibility = View.GONE
                    }
                    val layout1 = holder.getView<LinearLayout>(R.id.layout1)
                    val layout2 = holder.getView<LinearLayout>(R.id.layout2)
                    val layout3 = holder.getView<LinearLayout>(R.id.layout3)
                    // The layouts are reset to INVISIBLE on each bind, so missing games leave
                    // blank space rather than stale content.
                    layout1.visibility = View.INVISIBLE
                    layout2.visibility = View.INVISIBLE
                    layout3.visibility = View.INVISIBLE

                    val cover1 = holder.getView<TextView>(R.id.cover1)
                    val cover2 = holder.getView<TextView>(R.id.cover2)
                    val cover3 = holder.getView<TextView>(R.id.cover3)

                    val img1 = holder.getView<ImageView>(R.id.img1)
                    val img2 = holder.getView<ImageView>(R.id.img2)
                    val img3 = holder.getView<ImageView>(R.id.img3)

                    item.list.forEachIndexed { index, goodBean ->
                        when (index) {
                            0 -> {
                                cover1.setOnClickListener {
                                    // Every slot handler passes false for isPlay, so
                                    // onStripGameClick never sends Gamedetail_play_click from this
                                    // row.
                                    onStripGameClick(item, holder, index, false)
                                }
                                layout1.visibility = View.VISIBLE
                                layout1.setOnClickListener {
                                    onStripGameClick(item, holder, index, false)
                                }
                                ImageLoader2.loadImage(img1, goodBean.realCoverV)
                                EventTracker.trackGameExposure(
                                    img1,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }

                            1 -> {
                                cover2.setOnClickListener {
                                    onStripGameClick(item, holder, index, false)
                                }
                                layout2.visibility = View.VISIBLE
                                layout2.setOnClickListener {
                                    onStripGameClick(item, holder, index, false)
                                }
                                ImageLoader2.loadImage(img2, goodBean.realCoverV)
                                EventTracker.trackGameExposure(
                                    img2,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }

                            2 -> {
                                cover3.setOnClickListener {
                                    onStripGameClick(item, holder, index, false)
                                }
                                layout3.visibility = View.VISIBLE
                                layout3.setOnClickListener {
                                    onStripGameClick(item, holder, index, false)
                                }
                                ImageLoader2.loadImage(img3, goodBean.realCoverV)
                                EventTracker.trackGameExposure(
                                    img3,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }
                        }
                    }
                    val rvGames = holder.getView<View>(R.id.layout_horizontal)
                    //曝光
                    trackGroupExposure(
                        rvGames,
                        item,
                        holder.layoutPosition, null, item.list.subList(0,
                            if (item.list.size > 3) 3 else item.list.size)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Horizontal card row: a nested HomeHorizontalGamesAdapter, cached in the RecyclerView
            // tag like type 2, with a "more games" link.
            14 -> {
                try {
                    holder.setText(R.id.tv_class_title, item.title_class)
                    val icon = holder.getView<ImageView>(R.id.icon)
                    if (!TextUtils.isEmpty(item.icon)) {
                        icon.visibility = View.VISIBLE
                        item.icon?.let { ImageLoader2.loadIcon(icon, it) }
                    } else {
                        icon.visibility = View.GONE
                    }
                    val rvGames = holder.getView<RecyclerView>(R.id.rv_games)
                    // The title is set again here along with the description, after the icon
                    // handling above.
                    holder.setText(R.id.tv_class_title, item.title_class)
                    holder.setText(R.id.tv_class_descibe, item.describe_class)
                    rvGames.setItemViewCacheSize(12)//添加缓存
                    try {
                        val adapter: HomeHorizontalGamesAdapter
                        if (rvGames.tag == null) {
                            LogUtils.e("横向布局显示，无缓存")
                            // The adapter is built from a copy of item.list, in the same way as
                            // type 2.
                            adapter = HomeHorizontalGamesAdapter(ArrayList(item.list))
                            rvGames.tag = adapter
                        } else {
                            LogUtils.e("横向布局显示，有缓存")
                            // A cached adapter receives the new group's games through setList
                            // instead of being rebuilt.
                            adapter = (rvGames.tag as HomeHorizontalGamesAdapter)
                            adapter.setList(item.list)
                        }
                        rvGames.adapter = adapter
                        // Clicks report GroupClick with click_type game and then pass the bean to
                        // GoodsClickReporter.
                        adapter.setOnItemClickListener { baseAdapter, view, pos ->
                            onHorizontalItemClick(
                                item,
                                this@HomeGamesAdapter,
                                holder,
                                baseAdapter,
                                view,
                                pos
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    //曝光
                    trackGroupExposure(
                        holder.getView<View>(R.id.layout_horizontal),
                        item,
                        holder.layoutPosition,
                        rvGames
                    )
                    // The link opens the category list through openCateListHelper.
                    holder.getView<TextView>(R.id.tv_more_games).setOnClickListener {
                        openCateListFromHorizontal(this@HomeGamesAdapter, item, holder, it)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Four-slot row: games in two pairs using horizontal covers (realCoverH), each with a
            // name and joined marks.
            15 -> {
                try {
                    holder.setText(R.id.tv_class_title, item.title_class)
                    val icon = holder.getView<ImageView>(R.id.icon)
                    if (!TextUtils.isEmpty(item.icon)) {
                        icon.visibility = View.VISIBLE
                        item.icon?.let { ImageLoader2.loadIcon(icon, it) }
                    } else {
                        icon.visibility = View.GONE
                    }
                    holder.getView<TextView>(R.id.tv_more_games).setOnClickListener {
                        openCateListFromThree(this@HomeGamesAdapter, item, holder, it)
                    }
                    val layout1 = holder.getView<View>(2131362704)
                    val layout2 = holder.getView<View>(2131362705)
                    val layout3 = holder.getView<View>(2131362706)
                    val layout4 = holder.getView<View>(2131362707)
                    // The top pair starts INVISIBLE and the bottom pair GONE. With no games, the
                    // top pair keeps its space and the bottom pair collapses.
                    layout1.visibility = View.INVISIBLE
                    layout2.visibility = View.INVISIBLE
                    layout3.visibility = View.GONE
                    layout4.visibility = View.GONE

                    val cover1 = holder.getView<TextView>(R.id.cover1)
                    val cover2 = holder.getView<TextView>(R.id.cover2)
                    val cover3 = holder.getView<TextView>(R.id.cover3)
                    val cover4 = holder.getView<TextView>(R.id.cover4)

                    val desc1 = holder.getView<TextView>(2131363606)
                    val desc2 = holder.getView<TextView>(2131363607)
                    val desc3 = holder.getView<TextView>(2131363608)
                    val desc4 = holder.getView<TextView>(2131363609)

                    val markText1 = holder.getView<TextView>(2131363534)
                    val markText2 = holder.getView<TextView>(2131363535)
                    val markText3 = holder.getView<TextView>(2131363536)
                    val markText4 = holder.getView<TextView>(2131363537)

                    val img1 = holder.getView<ImageView>(R.id.img1)
                    val img2 = holder.getView<ImageView>(R.id.img2)
                    val img3 = holder.getView<ImageView>(R.id.img3)
                    val img4 = holder.getView<ImageView>(R.id.img4)

                    // The mark text is built once per game and uses the same " . " join as the
                    // logo row.
                    item.list.forEachIndexed { index, goodBean ->
                        val mark = goodBean.mark?.joinToString(" . ", " ", " ")
                        when (index) {
                            0 -> {
                                layout1.visibility = View.VISIBLE
                                // When a first game exists, its partner slot is held INVISIBLE so
                                // the pair keeps its width; a second game then makes it VISIBLE.
                                layout2.visibility = View.INVISIBLE
                                cover1.setOnClickListener {
                                    onFourGameClick(item, holder, index, false)
                                }
                                layout1.setOnClickListener {
                                    onFourGameClick(item, holder, index, false)
                                }
                                desc1.text = goodBean.name
                                markText1.text = mark
                                // realCoverH is used here, where the strip and rank rows load
                                // realCoverV.
                                ImageLoader2.loadImage(img1, goodBean.realCoverH)
                                EventTracker.trackGameExposure(
                                    img1,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }

                            1 -> {
                                layout2.visibility = View.VISIBLE
                                cover2.setOnClickListener {
                                    onFourGameClick(item, holder, index, false)
                                }
                                layout2.setOnClickListener {
                                    onFourGameClick(item, holder, index, false)
                                }
                                desc2.text = goodBean.name
                                markText2.text = mark
                                ImageLoader2.loadImage(img2, goodBean.realCoverH)
                                EventTracker.trackGameExposure(
                                    img2,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }

                            2 -> {
                                layout3.visibility = View.VISIBLE
                                // A third game opens the bottom pair and reserves the fourth slot
                                // as INVISIBLE. With exactly three games, the bottom row shows one
                                // card and one blank space.
                                layout4.visibility = View.INVISIBLE
                                cover3.setOnClickListener {
                                    onFourGameClick(item, holder, index, false)
                                }
                                layout3.setOnClickListener {
                                    onFourGameClick(item, holder, index, false)
                                }
                                desc3.text = goodBean.name
                                markText3.text = mark
                                ImageLoader2.loadImage(img3, goodBean.realCoverH)
                                EventTracker.trackGameExposure(
                                    img3,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }

                            // The fourth slot is filled only when there are at least four games;
                            // later games are ignored.
                            3 -> {
                                layout4.visibility = View.VISIBLE
                                cover4.setOnClickListener {
                                    onFourGameClick(item, holder, index, false)
                                }
                                layout4.setOnClickListener {
                                    onFourGameClick(item, holder, index, false)
                                }
                                desc4.text = goodBean.name
                                markText4.text = mark
                                ImageLoader2.loadImage(img4, goodBean.realCoverH)
                                EventTracker.trackGameExposure(
                                    img4,
                                    goodBean,
                                    goodBean.code + layoutPosition
                                )
                            }
                        }
                    }
                    // Even with four slots filled, the group exposure lists only the first three
                    // games, because of the subList bound below.
                    val rvGames = holder.getView<View>(R.id.layout_horizontal)
                    //曝光
                    trackGroupExposure(
                        rvGames,
                        item,
                        holder.layoutPosition, null, item.list.subList(0,
                            if (item.list.size > 3) 3 else item.list.size)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**选项按钮点击**/
    private fun onExpandToggleClick(
        adapter: HomeGamesAdapter,
        holder: BaseViewHolder,
        rvGames: HomeMineGamesAdapter?,
        it: View
    ) {
        // The label is chosen from the value before the flip. Starting from false, the button
        // shows btn_cancel, expanded becomes true, and delete markers appear.
        if (expanded) {
            holder.getView<TextView>(2131363510).text = context.getString(R.string.btn_order)
        } else {
            holder.getView<TextView>(2131363510).text = context.getString(R.string.btn_cancel)
        }
        expanded = !expanded
        // Only the nested adapter of the clicked row is updated here; other rows read the new flag
        // the next time they are bound.
        rvGames?.setShowDelete(expanded)
    }

    /**历史记录列表点击**/
    private fun onHistoryItemClick(
        item: CategoryBean,
        adapter: HomeGamesAdapter,
        holder: BaseViewHolder,
        baseAdapter: BaseQuickAdapter<*, *>,
        view: View,
        pos: Int
    ) {
        // pos comes from the nested adapter and must be a valid index into item.list; the nested
        // list is filled from item.list, so the two stay aligned.
        val goodsBean = item.list[pos]
        // These fields are set on the shared GoodsBean before GoodsClickReporter.reportClick
        // receives it, so they replace values left by any earlier click on the same game.
        goodsBean.gaSource = "home_page"
        goodsBean.gaParams = item.title_class
        // Here group_position is the raw layout position plus one, for example 4 becomes 5. This
        // differs from the banner- and header-adjusted position sent in the event data below.
        // group_name_en is fixed to "history".
        goodsBean.shenceParams = ShenceDetailBean(
            cid = goodsBean.cid,
            group_position = holder.layoutPosition + 1,
            mid = goodsBean.mid?.joinToString(","),
            group_name = goodsBean.group_name?.joinToString(","),
            position = pos.toString(),
            tab_name = "",
            previous_page = previousPage,
            multlang = goodsBean.multlang ?: "",
            adseq = goodsBean.adseq ?: "",
            group_name_en = "history"
        )
        val data = HashMap<String, Any?>()
        data["group_id"] = item.id
        data["group_name"] = EventTracker.getCategoryTitleEn(item)
        // Adds one when there is no top banner and subtracts the header count. For example,
        // position 3 with no banner and one header gives 3 + 1 - 1 = 3; with a banner and no
        // header it also gives 3.
        val plus = if (!hasTopBanner) 1 else 0
        if (headerLayoutCount > 0) {
            data["group_position"] = holder.layoutPosition + plus - headerLayoutCount
        } else {
            data["group_position"] = holder.layoutPosition + plus
        }
        data["tab_name"] = ""
        data["game_name"] = EventTracker.getGoodsGameName(goodsBean)
        data["game_id"] = goodsBean.code
        // History clicks send Gamehistory_click with the game's name and code instead of the
        // GroupClick event that the other rows use.
        EventTracker.trackEvent("Gamehistory_click", data)
        // This is a plain click: reportClick receives only the bean and the "logo" name, with the
        // play flag left at its default.
        GoodsClickReporter.reportClick(goodsBean, mName = "logo")
    }

    /**横向滑动列表点击**/
    private fun onTransverseItemClick(
        item: CategoryBean,
        adapter: HomeGamesAdapter,
        holder: BaseViewHolder,
        baseAdapter: BaseQuickAdapter<*, *>,
        view: View,
        pos: Int
    ) {
        // Same tracking setup as the history click, but with group_title, the group's English
        // title and rule in place of the fixed "history" name.
        val goodsBean = item.list[pos]
        goodsBean.gaSource = "home_page"
        goodsBean.gaParams = item.title_class
        goodsBean.shenceParams = ShenceDetailBean(
            cid = goodsBean.cid,
            group_title = EventTracker.getCategoryTitle(item),
            group_position = holder.layoutPosition + 1,
            mid = goodsBean.mid?.joinToString(","),
            group_name = goodsBean.group_name?.joinToString(","),
            position = pos.toString(),
            previous_page = previousPage,
            multlang = goodsBean.multlang ?: "",
            adseq = goodsBean.adseq ?: "",
            group_name_en = EventTracker.getCategoryTitleEn(item),
            rule = item.rule
        )
        // GroupClick is reported before reportClick, with click_type game because isMore is false.
        trackGroupClick(item, holder.layoutPosition, goodsBean, false)
        GoodsClickReporter.reportClick(goodsBean, mName = "logo")
    }

    /**热推切换卡片点击**/
    private fun onHorizontalItemClick(
        item: CategoryBean,
        adapter: HomeGamesAdapter,
        holder: BaseViewHolder,
        baseAdapter: BaseQuickAdapter<*, *>,
        view: View,
        pos: Int
    ) {
        // Card clicks build the same ShenceDetailBean as the horizontal list rows and then follow
        // the same two reporting steps.
        val goodsBean = item.list[pos]
        goodsBean.gaSource = "home_page"
        goodsBean.gaParams = item.title_class
        goodsBean.shenceParams = ShenceDetailBean(
            cid = goodsBean.cid,
            group_title = EventTracker.getCategoryTitle(item),
            group_position = holder.layoutPosition + 1,
            mid = goodsBean.mid?.joinToString(","),
            group_name = goodsBean.group_name?.joinToString(","),
            position = pos.toString(),
            previous_page = previousPage,
            multlang = goodsBean.multlang ?: "",
            adseq = goodsBean.adseq ?: "",
            group_name_en = EventTracker.getCategoryTitleEn(item),
            rule = item.rule
        )
        trackGroupClick(item, holder.layoutPosition, goodsBean, false)
        GoodsClickReporter.reportClick(goodsBean, mName = "logo")
    }

    /**标签列表点击**/
    private fun onMiniItemClick(
        item: CategoryBean,
        adapter: HomeGamesAdapter,
        holder: BaseViewHolder,
        baseAdapter: BaseQuickAdapter<*, *>,
        view: View,
        pos: Int
    ) {
        // Mini grid clicks use the same tracking fields and order of reports as the other list-row
        // clicks.
        val goodsBean = item.list[pos]
        goodsBean.gaSource = "home_page"
        goodsBean.gaParams = item.title_class
        goodsBean.shenceParams = ShenceDetailBean(
            cid = goodsBean.cid,
            group_title = EventTracker.getCategoryTitle(item),
            group_position = holder.layoutPosition + 1,
            mid = goodsBean.mid?.joinToString(","),
            group_name = goodsBean.group_name?.joinToString(","),
            position = pos.toString(),
            previous_page = previousPage,
            multlang = goodsBean.multlang ?: "",
            adseq = goodsBean.adseq ?: "",
            group_name_en = EventTracker.getCategoryTitleEn(item),
            rule = item.rule
        )
        trackGroupClick(item, holder.layoutPosition, goodsBean, false)
        GoodsClickReporter.reportClick(goodsBean, mName = "logo")
    }

    /**竖向列表点击**/
    private fun onGridListItemClick(
        item: CategoryBean,
        adapter: HomeGamesAdapter,
        holder: BaseViewHolder,
        baseAdapter: BaseQuickAdapter<*, *>,
        view: View,
        pos: Int
    ) {
        // Grid clicks also set tab_name to an empty string in the ShenceDetailBean, which some
        // other list handlers leave out.
        val goodsBean = item.list[pos]
        goodsBean.gaSource = "home_page"
        goodsBean.gaParams = item.title_class
        goodsBean.shenceParams = ShenceDetailBean(
            cid = goodsBean.cid,
            group_title = EventTracker.getCategoryTitle(item),
            group_position = holder.layoutPosition + 1,
            mid = goodsBean.mid?.joinToString(","),
            group_name = goodsBean.group_name?.joinToString(","),
            position = pos.toString(),
            tab_name = "",
            previous_page = previousPage,
            multlang = goodsBean.multlang ?: "",
            adseq = goodsBean.adseq ?: "",
            group_name_en = EventTracker.getCategoryTitleEn(item),
            rule = item.rule
        )
        trackGroupClick(item, holder.layoutPosition, goodsBean, false)
        GoodsClickReporter.reportClick(goodsBean, mName = "logo")
    }

    /**排行榜游戏点击**/
    private fun onRankGameClick(
        item: CategoryBean,
        holder: BaseViewHolder,
        index: Int,
        isPlay: Boolean
    ) {
        // index is the fixed slot number captured when the row was bound; if item.list has since
        // shrunk below it, this lookup throws.
        val goodsBean = item.list[index]
        goodsBean.gaSource = "home_page"
        goodsBean.gaParams = item.title_class
        goodsBean.shenceParams = ShenceDetailBean(
            cid = goodsBean.cid,
            group_title = EventTracker.getCategoryTitle(item),
            group_position = holder.layoutPosition + 1,
            mid = goodsBean.mid?.joinToString(","),
            group_name = goodsBean.group_name?.joinToString(","),
            position = index.toString(),
            tab_name = "",
            previous_page = previousPage,
            multlang = goodsBean.multlang ?: "",
            adseq = goodsBean.adseq ?: "",
            group_name_en = EventTracker.getCategoryTitleEn(item),
            rule = item.rule
        )
        trackGroupClick(item, holder.layoutPosition, goodsBean, false)
        // The play-click event is sent only when isPlay is true; every caller in this adapter
        // passes false.
        if (isPlay) {
            EventTracker.trackGameClick(goodsBean, "Gamedetail_play_click", "icon")
        }
        // isPlay is passed through to reportClick together with the "logo" name.
        GoodsClickReporter.reportClick(goodsBean, isPlay, "logo")
    }

    /**Logo列表游戏点击**/
    private fun onLogoGameClick(
        item: CategoryBean,
        holder: BaseViewHolder,
        index: Int,
        isPlay: Boolean
    ) {
        // Same reporting sequence as the rank click, used by the logo row's slots.
        val goodsBean = item.list[index]
        goodsBean.gaSource = "home_page"
        goodsBean.gaParams = item.title_class
        goodsBean.shenceParams = ShenceDetailBean(
            cid = goodsBean.cid,
            group_title = EventTracker.getCategoryTitle(item),
            group_position = holder.layoutPosition + 1,
            mid = goodsBean.mid?.joinToString(","),
            group_name = goodsBean.group_name?.joinToString(","),
            position = index.toString(),
            previous_page = previousPage,
            multlang = goodsBean.multlang ?: "",
            adseq = goodsBean.adseq ?: "",
            group_name_en = EventTracker.getCategoryTitleEn(item),
            rule = item.rule
        )
        trackGroupClick(item, holder.layoutPosition, goodsBean, false)
        if (isPlay) {
            EventTracker.trackGameClick(goodsBean, "Gamedetail_play_click", "icon")
        }
        GoodsClickReporter.reportClick(goodsBean, isPlay, "logo")
    }

    /**条形列表游戏点击**/
    private fun onStripGameClick(
        item: CategoryBean,
        holder: BaseViewHolder,
        index: Int,
        isPlay: Boolean
    ) {
        // Same reporting sequence, used by the strip row's cover and layout clicks.
        val goodsBean = item.list[index]
        goodsBean.gaSource = "home_page"
        goodsBean.gaParams = item.title_class
        goodsBean.shenceParams = ShenceDetailBean(
            cid = goodsBean.cid,
            group_title = EventTracker.getCategoryTitle(item),
            group_position = holder.layoutPosition + 1,
            mid = goodsBean.mid?.joinToString(","),
            group_name = goodsBean.group_name?.joinToString(","),
            position = index.toString(),
            previous_page = previousPage,
            multlang = goodsBean.multlang ?: "",
            adseq = goodsBean.adseq ?: "",
            group_name_en = EventTracker.getCategoryTitleEn(item),
            rule = item.rule
        )
        trackGroupClick(item, holder.layoutPosition, goodsBean, false)
        if (isPlay) {
            EventTracker.trackGameClick(goodsBean, "Gamedetail_play_click", "icon")
        }
        GoodsClickReporter.reportClick(goodsBean, isPlay, "logo")
    }

    /**四宫格游戏点击**/
    private fun onFourGameClick(
        item: CategoryBean,
        holder: BaseViewHolder,
        index: Int,
        isPlay: Boolean
    ) {
        // Same reporting sequence, used by the four-slot row; position is the slot index, 0 to 3.
        val goodsBean = item.list[index]
        goodsBean.gaSource = "home_page"
        goodsBean.gaParams = item.title_class
        goodsBean.shenceParams = ShenceDetailBean(
            cid = goodsBean.cid,
            group_title = EventTracker.getCategoryTitle(item),
            group_position = holder.layoutPosition + 1,
            mid = goodsBean.mid?.joinToString(","),
            group_name = goodsBean.group_name?.joinToString(","),
            position = index.toString(),
            tab_name = "",
            previous_page = previousPage,
            multlang = goodsBean.multlang ?: "",
            adseq = goodsBean.adseq ?: "",
            group_name_en = EventTracker.getCategoryTitleEn(item),
            rule = item.rule
        )
        trackGroupClick(item, holder.layoutPosition, goodsBean, false)
        if (isPlay) {
            EventTracker.trackGameClick(goodsBean, "Gamedetail_play_click", "icon")
        }
        GoodsClickReporter.reportClick(goodsBean, isPlay, "logo")
    }

    /**更多刷新点击**/
    private fun onMoreRefreshClick(
        imgMore: ImageView,
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        // A running loading animation means a request is still pending, so clicks during that time
        // are ignored. The spinner is cleared when the row is bound again.
        val animation = imgMore.animation
        var pageIndex = 1
        //动画进行中不重复请求
        if (!(animation != null && !animation.hasEnded())) {
            trackGroupClick(item, holder.layoutPosition, null, true)
            // A null hasMore counts as true. For example, a pageIndex of null gives page 2 and 3
            // gives 4; when hasMore is false the request goes back to page 1.
            if (item.hasMore ?: true) {
                pageIndex = 1 + (item.pageIndex ?: 1)
            }
            // The page is stored on the item before posting, so the next click builds on it even
            // before any data arrives.
            item.pageIndex = pageIndex
            // The page request goes out as a MarkBean on event_mark_more. When the item has no
            // limit, the limit is APP.spanCount * 3, for example 9 with a span count of 3.
            LiveEventBus.get<MarkBean>("event_mark_more").post(
                MarkBean(
                    item.rule,
                    item.id.toString(),
                    pageIndex,
                    item.limit ?: (APP.spanCount * 3)
                )
            )
            // The spinner starts after the post, and from then on it acts as the guard against
            // duplicate requests.
            startLoadingAnimation(context, imgMore)
        }
    }

    /**更多旋转箭头点击**/
    private fun onTransverseMoreClick(
        imgMore: ImageView,
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        // Same paging rules as onMoreRefreshClick; only the default limit differs, a fixed 9 when
        // item.limit is null.
        val animation = imgMore.animation
        var pageIndex = 1
        //动画进行中不重复请求
        if (!(animation != null && !animation.hasEnded())) {
            trackGroupClick(item, holder.layoutPosition, null, true)
            if (item.hasMore ?: true) {
                pageIndex = 1 + (item.pageIndex ?: 1)
            }
            item.pageIndex = pageIndex
            LiveEventBus.get<MarkBean>("event_mark_more").post(
                MarkBean(
                    item.rule,
                    item.id.toString(),
                    pageIndex,
                    item.limit ?: 9
                )
            )
            startLoadingAnimation(context, imgMore)
        }
    }

    /**
     * Like the other openCateListFrom wrappers, this delegates to openCateListHelper; only
     * openCateListFromThree wraps the call in a try.
     */
    private fun openCateListFromFooter(
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        openCateListHelper(adapter, item, holder, it)
    }

    /**
     * An exception from reporting or from starting the activity is printed here instead of
     * reaching the click dispatcher.
     */
    private fun openCateListFromThree(
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        try {
            openCateListHelper(adapter, item, holder, it)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reports GroupClick and More_click like the category path, but opens RankActivity with the
     * group.
     */
    private fun openRankList(
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        //上报点击事件
        trackGroupClick(item, holder.layoutPosition, null, true)
        // The position returned by trackMoreClick is stored on the item before RankActivity.start,
        // so the activity receives it with the item.
        item.groupPosition = trackMoreClick(item, holder.layoutPosition)
        RankActivity.start(context, item)
    }

    private fun openCateListFromLogo(
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        openCateListHelper(adapter, item, holder, it)
    }

    private fun openCateListFromHorizontal(
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        openCateListHelper(adapter, item, holder, it)
    }

    private fun openCateListFromMini(
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        openCateListHelper(adapter, item, holder, it)
    }

    private fun openCateListFromHeader(
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        openCateListHelper(adapter, item, holder, it)
    }

    private fun openCateListFromTitle(
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        openCateListHelper(adapter, item, holder, it)
    }

    /**
     * Shared body for every "more games" link except the rank row's.
     */
    private fun openCateListHelper(
        adapter: HomeGamesAdapter,
        item: CategoryBean,
        holder: BaseViewHolder,
        it: View
    ) {
        //上报点击事件
        trackGroupClick(item, holder.layoutPosition, null, true)
        // groupPosition must be set before the activity starts, because the same item object is
        // handed to CateListActivity.startWithCategory.
        item.groupPosition = trackMoreClick(item, holder.layoutPosition)
        CateListActivity.startWithCategory(context, item.title_class, item)
    }

    /**动画**/
    private fun startLoadingAnimation(
        context: Context,
        view: View
    ) {
        // Loads R.anim.loading_rotate on each call and starts it on the view; the more-click
        // handlers check the view's animation to block duplicate requests.
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_rotate))
    }

    /**
     * Wraps the event parameters into a Sensors SAExposureData and registers the view for
     * exposure, attaching a GroupExposureListener built from the nested list and the group.
     */
    private fun addExposureView2(
        view: View?,
        eventId: String,
        params: Map<String, Any?>,
        exposureIdentifier: String,
        rvGames: RecyclerView?,
        categoryBean: CategoryBean
    ) {
        try {
            val eventJson = JSONObject()
            try {
                // The copy loop sits inside a single try, so if put throws, the remaining entries
                // are left out of the event.
                for (entry in params.entries) {
                    eventJson.put(entry.key, entry.value)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Every group exposure uses this same configuration.
            val config = SAExposureConfig(1.0f, 1.0, true)
            // The identifier is the row position as text, so a view bound again at the same
            // position registers under the same identifier.
            val data = SAExposureData(eventId, eventJson, exposureIdentifier, config)
            data.setExposureListener(GroupExposureListener(rvGames, categoryBean))
            // Any failure while registering is printed, and the row is left without exposure
            // tracking.
            SensorsDataAPI.sharedInstance().addExposureView(view, data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The value set here is read at click time, not bind time, so rows already on screen pick up a
     * new page name on their next click.
     */
    fun setPreviousPage(previousPage: String) {
        this.previousPage = previousPage
    }

    /**
     * After the base class replaces the data, the top-banner flag is recomputed from the new list.
     */
    override fun setList(list: Collection<CategoryBean>?) {
        super.setList(list)
        //判断当前列表，是否有顶部Banner
        try {
            // The flag is reset first, so a new list without a style_type "-1" group clears a
            // value left by an earlier list.
            this.hasTopBanner = false
            // Any group whose style_type is the string "-1" sets the flag; a list with several
            // such groups gives the same result as one.
            data.forEachIndexed { _, categoryBean ->
                if (categoryBean.style_type == "-1") {
                    hasTopBanner = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**上报分组点击事件（GroupClick）**/
    private fun trackGroupClick(
        item: CategoryBean,
        layoutPosition: Int,
        goodsBean: GoodsBean?,
        isMore: Boolean
    ) {
        // Builds the GroupClick payload. Both game clicks and "more" clicks come through here,
        // with isMore choosing the click_type value.
        val data = HashMap<String, Any?>()
        // 1. 分组ID
        data["group_id"] = item.id
        // 2. 分组名称
        data["group_name"] = EventTracker.getCategoryTitleEn(item)
        // 3. 分组位置
        val plus = if (!hasTopBanner) 1
        else {
            0
        }
        // Same position formula as the other reports: position 5 with one header and no top banner
        // reports 5 + 1 - 1 = 5.
        if (headerLayoutCount > 0) {
            data["group_position"] = layoutPosition + plus - headerLayoutCount
        } else {
            data["group_position"] = layoutPosition + plus
        }
        // 4. 点击的是“某个游戏”还是“更多”
        data["click_type"] = if (isMore) "more" else "game"
        // 5. tab_name 为空
        data["tab_name"] = ""
        // 6. 对于“cate”类型，使用 cate 的 id 和名称
        if (item.newType == "cate") {
            // For cate groups a null goodsBean, as sent from the "more" clicks, reports empty
            // cate_id and cate_name.
            data["cate_id"] = goodsBean?.id ?: ""
            data["cate_name"] = goodsBean?.name ?: ""
        } else if (goodsBean != null) {
            // 7. 对于非 cate 类型，使用游戏信息
            data["game_id"] = goodsBean.code
            // Non-cate groups add game fields only when a game was clicked; a "more" click sends
            // no game_id or game_name.
            data["game_name"] = goodsBean.name_en ?: ""
        }
        // 8. 分组类型
        data["type"] = item.newType
        // 9. 上报点击事件
        EventTracker.trackEvent("GroupClick", data)
    }

    /**上报更多点击事件，返回分组位置**/
    private fun trackMoreClick(
        item: CategoryBean,
        layoutPosition: Int
    ): Int {
        // Builds More_click and returns the same adjusted position that it reports.
        val data = HashMap<String, Any?>()
        // Returns 0 if an exception happens before the position is computed; callers then store 0
        // as groupPosition.
        var index = 0
        try {
            // 1. 分组ID
            data["group_id"] = item.id
            // 2. 分组名称
            data["group_name"] = EventTracker.getCategoryTitleEn(item)
            // 3. 分组位置
            val plus = if (!hasTopBanner) 1
            else {
                0
            }
            if (headerLayoutCount > 0) {
                index = layoutPosition + plus - headerLayoutCount
            } else {
                index = layoutPosition + plus
            }
            // The value reported here is the same number returned to the caller and stored on the
            // item.
            data["group_position"] = index
            // 4. 分组类型
            data["type"] = item.newType
            // 5. 上报更多点击事件
            EventTracker.trackEvent("More_click", data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return index
    }

    /**
     * 上报分组曝光事件（GroupExposure）
     *
     * @param view 曝光统计的View
     * @param item 当前分组数据
     * @param layoutPosition 分组在列表中的位置
     * @param rvGames 可选，分组内的RecyclerView
     * @param exposureItems 可选，当前曝光项集合
     */
    private fun trackGroupExposure(
        view: View?,
        item: CategoryBean,
        layoutPosition: Int,
        rvGames: RecyclerView?,
        exposureItems: List<GoodsBean>? = null
    ) {
        // Any failure while building the payload is printed, and the view is not registered for
        // exposure.
        try {
            val data = HashMap<String, Any?>()

            // 1. 分组ID
            data["group_id"] = item.id

            // 2. 分组名
            data["group_name"] = EventTracker.getCategoryTitleEn(item)

            // 3. 分组位置（与点击上报一致的位置计算）
            val plus = if (hasTopBanner) 0 else 1
            // Same adjustment as the click reports, so a group's exposure and its clicks carry the
            // same group_position.
            data["group_position"] = if (headerLayoutCount > 0) {
                plus + layoutPosition - headerLayoutCount
            } else {
                plus + layoutPosition
            }

            // 4. 曝光项
            if (exposureItems != null) {
                // Without exposureItems, as for the nested-list rows, the payload has no id or
                // name fields and carries only the group fields.
                var ids = ""
                var names = ""
                // Cate groups join each game's id and name_en; other groups join code and
                // EventTracker.getGoodsGameName. Ids 5 and 7 become "5,7", with no trailing comma.
                if (item.newType == "cate") {
                    for (i in exposureItems.indices) {
                        ids += exposureItems[i].id
                        names += exposureItems[i].name_en
                        if (i + 1 != exposureItems.size) {//不是最后一项
                            ids += ","
                            names += ","
                        }
                    }
                    data["cate_id"] = ids
                    data["cate_name"] = names
                } else {
                    for (i in exposureItems.indices) {
                        ids += exposureItems[i].code
                        names += EventTracker.getGoodsGameName(exposureItems[i])
                        if (i + 1 != exposureItems.size) {//不是最后一项
                            ids += ","
                            names += ","
                        }
                    }
                    data["game_id"] = ids
                    data["game_name"] = names
                }
            }

            // 5. 分组类型
            data["type"] = item.newType

            // Registration uses the row position as the exposure identifier and passes the nested
            // RecyclerView, which is null for the banner and slot rows.
            addExposureView2(
                view,
                "GroupExposure",
                data,
                layoutPosition.toString(), rvGames, item
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**按指定大小分页**/
    private fun chunkList(list: List<GoodsBean>, size: Int): List<List<GoodsBean>> {
        // A size of zero or less throws IllegalArgumentException, which the banner branch's try
        // catches.
        require(size > 0) { "Size should be positive." }
        return ArrayList<List<GoodsBean>>().apply {
            // The page count rounds up: 23 games with size 10 gives ceil(2.3) = 3 pages, and an
            // empty list gives none.
            val chunkCount = kotlin.math.ceil(list.size.toDouble() / size).toInt()
            for (i in 0 until chunkCount) {
                val start = i * size
                // Each page is a subList view over the original list, ending at the list size: for
                // 23 games the pages are [0,10), [10,20) and [20,23).
                add(list.subList(start, kotlin.math.min(start + size, list.size)))
            }
        }
    }
}
