/*
 * Binds a ranking list that mixes game rows with two kinds of ad rows, chosen by item id through
 * the nested delegate. Game rows show a medal or a number for their place, up to three clickable
 * marks, a score, a logo and an exposure event. A game row can also host an inline native ad when
 * its place matches the position stored by setCurrentPosition. Container tags record that an ad
 * was already requested, so binding a row again does not load another ad. Tapping a mark records
 * an event and opens the category list filtered by that mark.
 */
package com.games.yikegames.ui.main.adapter

import app.util.TopOnAdManager
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ObjectUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2

class RankListAdapter(data: MutableList<GoodsBean>) : BaseDelegateMultiAdapter<GoodsBean, BaseViewHolder>(data) {

    /**
     * Target row counted from 1; with -1 no row matches, because layoutPosition + 1 is never -1.
     */
    private var currentPosition: Int = -1

    init {

        setMultiTypeDelegate(ItemTypeDelegate())
        getMultiTypeDelegate()?.apply {
            // Layouts are keyed by the same numbers ItemTypeDelegate returns and convert branches
            // on.
            addItemType(-1, R.layout.include_ad_view_match_parent)
                ?.addItemType(6, R.layout.item_rank_content_rv)
                ?.addItemType(10, R.layout.item_native)
        }
    }

    class ItemTypeDelegate : BaseMultiTypeDelegate<GoodsBean>() {
        override fun getItemType(data: List<GoodsBean>, position: Int): Int {
            val bean = data[position]

            // Same id rule as the home list: Int.MIN_VALUE gives 10, Int.MAX_VALUE gives -1, and
            // any other id gives 6.
            if (ObjectUtils.isNotEmpty(bean.id)) {
                if (bean.id == Int.MIN_VALUE) {
                    return 10
                } else if (bean.id == Int.MAX_VALUE) {
                    return -1
                }
            }
            return 6
        }

    }


    override fun convert(holder: BaseViewHolder, item: GoodsBean) {

        try {
            val viewType = holder.itemViewType
            when (viewType) {
                -1 -> {
                }
                6 -> {
                    val itemName = holder.getView<TextView>(R.id.tv_rank_name)
                    val ivGameLevel = holder.getView<ImageView>(R.id.iv_game_lever)

                    itemName.text = item.name
                    val rankTv = holder.getView<TextView>(R.id.tv_rank)
                    // Places follow the adapter position, so ad items earlier in the data also
                    // take positions; positions 0 to 2 get gold, silver and copper icons in place
                    // of a number.
                    when (holder.layoutPosition) {

                        0 -> {
                            ivGameLevel.visibility = View.VISIBLE
                            rankTv.visibility = View.GONE
                            ivGameLevel.setImageResource(R.mipmap.gold_ic)
                        }
                        1 -> {
                            ivGameLevel.visibility = View.VISIBLE
                            rankTv.visibility = View.GONE
                            ivGameLevel.setImageResource(R.mipmap.silver_ic)
                        }
                        2 -> {
                            rankTv.visibility = View.GONE
                            ivGameLevel.visibility = View.VISIBLE
                            ivGameLevel.setImageResource(R.mipmap.copper_ic)
                        }
                        else -> {
                            rankTv.visibility = View.VISIBLE
                            ivGameLevel.visibility = View.GONE
                            // Other rows show their one-based place, e.g. position 3 shows "4".
                            rankTv.text = (holder.layoutPosition + 1).toString()
                        }
                    }

                    holder.getView<TextView>(R.id.tv_behalf_index).text = item.num_score ?: ""
                    val ivLogo = holder.getView<ImageView>(R.id.iv_rank_logo)
                    ImageLoader2.loadPlain(ivLogo, item.logo)

                    try {

                        val markName1 = holder.getView<TextView>(R.id.tv_name1)

                        val markName2 = holder.getView<TextView>(R.id.tv_name2)

                        val markName3 = holder.getView<TextView>(R.id.tv_name3)
                        // All three mark views are hidden first because a recycled row may still
                        // show marks from an earlier item.
                        markName1.visibility = View.GONE
                        markName2.visibility = View.GONE
                        markName3.visibility = View.GONE
                        // Only the first three marks are shown; later indices match no branch and
                        // are skipped.
                        item.mark?.forEachIndexed { index, s ->
                            when (index) {
                                0 -> {
                                    bindMarkView(item, this, markName1, s)
                                }
                                1 -> {
                                    bindMarkView(item, this, markName2, s)
                                }
                                2 -> {
                                    bindMarkView(item, this, markName3, s)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    EventTracker.trackGameExposure(
                        holder.itemView,
                        item,
                        holder.layoutPosition.toString()
                    )
                    try {
                        //广告部分
                        val ivBehalf = holder.getView<FrameLayout>(R.id.fl_ad_container)
                        ivBehalf.apply {
                            // The ad slot and its divider show only on the row whose position + 1
                            // equals currentPosition, e.g. with currentPosition 5 they show on
                            // position 4.
                            visibility =
                                if (holder.layoutPosition + 1 == currentPosition) View.VISIBLE else View.GONE
                        }
                        holder.getView<View>(R.id.v_line_dim).apply {
                            visibility =
                                if (holder.layoutPosition + 1 == currentPosition) View.VISIBLE else View.GONE
                        }
                        if (holder.layoutPosition + 1 == currentPosition) {
                            // The tag marks an ad as already requested, so binding the same row
                            // again does not load another one.
                            if (ivBehalf.tag == null) {
                                ivBehalf.tag = currentPosition
                                //排行榜页的广告位
                                TopOnAdManager.loadRankingNativeAd(
                                    APP.context, "", "Ranking", ivBehalf
                                )
                            }

                        } else {
                            // Other rows drop any ad views and clear the tag, so a recycled holder
                            // that later becomes the target row loads a fresh ad.
                            ivBehalf.removeAllViews()
                            ivBehalf.tag = null
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                10 -> {
                    val nativeContainer = holder.getView<FrameLayout>(R.id.fl_ad_container)
                    if (nativeContainer.tag == null) {
                        // The tag is set before loading, so later binds of this holder skip the
                        // request.
                        nativeContainer.tag = holder.layoutPosition
                        TopOnAdManager.loadRankingNativeAd(APP.context, "", "Ranking", nativeContainer)
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows one mark and wires its click; the adapter is passed in so the click handler can reach
     * its context.
     */
    private fun bindMarkView(
        item: GoodsBean,
        mAdapter: RankListAdapter,
        markName1: TextView,
        s: String
    ) {
        try {
            markName1.visibility = View.VISIBLE
            markName1.text = s
            markName1.setOnClickListener {
                onMarkClick(s, item, mAdapter, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onMarkClick(
        markName: String,
        item: GoodsBean,
        mAdapter: RankListAdapter,
        it: View
    ) {
        // An empty mark does nothing: no event is recorded and nothing opens.
        if (TextUtils.isEmpty(markName))
            return
        val params = HashMap<String, Any>()
        params["mark_name"] = markName
        params["game_id"] = item.code
        params["game_name"] = EventTracker.getGoodsGameName(item)
        EventTracker.trackEvent("mark_click", params)

        // Opens the category list filtered by this mark, started from the adapter's context.
        CateListActivity.startWithMark(mAdapter.context, markName)
    }

    /**
     * Only stores the value; rows take it up when they are next bound, so callers have to refresh
     * the list for a change to show.
     */
    fun setCurrentPosition(position: Int) {
        currentPosition = position
    }

}
