/*
 * Renders search results as a multi-type list in which a delegate picks each row's layout from the
 * item's id: a game row, a closing no-more row, or an ad slot. A game row shows a name, a logo and
 * up to three clickable mark tags. Tapping a tag records a mark_click event and opens
 * CateListActivity for that mark. An ad row fills its stub frame with a banner once per view.
 * Every binding step catches and prints its exceptions, so one failing row does not stop the list
 * from binding.
 */
package com.games.yikegames.ui.search.adapter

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
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2

/**
 * 搜索结果列表
 *
 * -1  没有更多数据
 * 6   商品
 * 10  topon广告
 */
class SearchResultAdapter(data: MutableList<GoodsBean>) :
    BaseDelegateMultiAdapter<GoodsBean, BaseViewHolder>(data) {

    /**
     * The delegate must be set before the addItemType chain, because that chain reads it back
     * through getMultiTypeDelegate and maps each type code to its layout.
     */
    init {
        setMultiTypeDelegate(ItemTypeDelegate())
        getMultiTypeDelegate()
            ?.addItemType(-1, R.layout.item_no_more)
            ?.addItemType(6, R.layout.home_cate_item)
            ?.addItemType(10, R.layout.gone_item)
    }

    override fun convert(holder: BaseViewHolder, item: GoodsBean) {
        // Type -1 has no branch, so the no-more layout is shown exactly as inflated.
        when (holder.itemViewType) {
            6 -> {
                try {
                    holder.getView<TextView>(R.id.tv_name).text = item.name
                    try {
                        val tvMark1: TextView = holder.getView(R.id.tv_mark1)
                        val tvMark2: TextView = holder.getView(R.id.tv_mark2)
                        val tvMark3: TextView = holder.getView(R.id.tv_mark3)
                        // All three tags are hidden first so a recycled row keeps no tags from an
                        // earlier item. Only the tags filled below become visible again.
                        tvMark1.visibility = View.GONE
                        tvMark2.visibility = View.GONE
                        tvMark3.visibility = View.GONE

                        val markList1 = item.mark
                        // Marks are matched to views by index, so a list of five marks shows its
                        // first three and ignores the rest. A null or empty list leaves all three
                        // hidden.
                        markList1?.forEachIndexed { index, s ->
                            when (index) {
                                // Inside this lambda, this refers to the adapter, which
                                // onMarkClicked later uses as the context for starting the
                                // activity.
                                0 -> bindMarkTag(item, this, tvMark1, s)
                                1 -> bindMarkTag(item, this, tvMark2, s)
                                2 -> bindMarkTag(item, this, tvMark3, s)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val imgCate: ImageView = holder.getView(R.id.iv_head)
                    ImageLoader2.loadPlain(imgCate, item.logo)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            10 -> {
                try {
                    val view = holder.getView<FrameLayout>(R.id.stub)
                    // The tag holds whatever showBanner returned. A rebound view that already
                    // carries a tag does not request another banner.
                    if (view.tag == null) {
                        view.tag = TopOnAdManager.showBanner(context, "", "cate", view, 6f)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun bindMarkTag(
        item: GoodsBean,
        adapter: SearchResultAdapter,
        textView: TextView,
        markName: String
    ) {
        try {
            textView.visibility = View.VISIBLE
            textView.text = markName
            textView.setOnClickListener { view: View? -> onMarkClicked(markName, item, adapter, view) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onMarkClicked(
        markName: String,
        item: GoodsBean,
        adapter: SearchResultAdapter,
        v: View?
    ) {
        // A click on an empty mark name does nothing: no event is tracked and no screen opens.
        if(!TextUtils.isEmpty(markName)) {
            val extra: MutableMap<String, String?> = HashMap()
            extra["mark_name"] = markName
            // game_id comes from item.code, not item.id, because the id doubles as the row type
            // selector.
            extra["game_id"] = item.code
            extra["game_name"] = EventTracker.getGoodsGameName(item)
            EventTracker.trackEvent("mark_click", extra)
            CateListActivity.startWithMark(adapter.context, markName)
        }
    }

    class ItemTypeDelegate : BaseMultiTypeDelegate<GoodsBean>() {
        override fun getItemType(data: List<GoodsBean>, position: Int): Int {
            val item = data[position]
            // Int.MIN_VALUE selects the ad slot and Int.MAX_VALUE selects the no-more row. Every
            // other id, and any id the emptiness check rejects, gives a game row of type 6.
            if (ObjectUtils.isNotEmpty(item.id)) {
                if (item.id == Int.MIN_VALUE) {
                    return 10 // 广告占位
                }
                if (item.id == Int.MAX_VALUE) {
                    return -1
                }
            }
            return 6
        }

    }
}
