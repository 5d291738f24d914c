/*
 * Binds a mixed list of GoodsBean rows. ItemTypeDelegate picks each row's view type from sentinel
 * ids, and the init block maps each type to a layout: 6 for a game row, 10 for a banner container,
 * -1 for a native ad layout. Game rows get a name, a logo, up to three clickable mark labels and
 * an exposure event. Banner rows request a ranking native ad from TopOnAdManager once per
 * container view. Tapping a mark logs a mark_click event and opens CateListActivity for that mark.
 */
package com.games.yikegames.ui.mine.adapter

import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2
import app.util.TopOnAdManager

class MoreListAdapter(data: MutableList<GoodsBean>) :
    BaseDelegateMultiAdapter<GoodsBean, BaseViewHolder>(data) {
    
    init {
        // The delegate must be set before the addItemType chain, which goes through safe calls on
        // getMultiTypeDelegate() and would register nothing if no delegate were set.
        setMultiTypeDelegate(ItemTypeDelegate())
        getMultiTypeDelegate()
            ?.addItemType(-1, R.layout.nativead_layout)
            ?.addItemType(6, R.layout.more_list_item)
            ?.addItemType(10, R.layout.banner_layout)
    }


    override fun convert(holder: BaseViewHolder, item: GoodsBean) {
        val viewType = holder.itemViewType
        // Only types 6 and 10 are bound here; a -1 row shows its inflated nativead_layout as is.
        when (viewType) {
            6 -> {
                try {
                    holder.getView<TextView>(R.id.game_Name).text = item.name

                    val logo = holder.getView<ImageView>(R.id.game_logo)
                    ImageLoader2.loadPlain(logo, item.realLogo)

                    try {
                        val mark1 = holder.getView<TextView>(R.id.mark1)
                        val mark2 = holder.getView<TextView>(R.id.mark2)
                        val mark3 = holder.getView<TextView>(R.id.mark3)
                        // All three labels are hidden first because holders are recycled. The loop
                        // then shows the first three marks in order and ignores any more: marks
                        // [A, B] give mark1 = A and mark2 = B, and mark3 stays hidden.
                        mark1.visibility = View.GONE
                        mark2.visibility = View.GONE
                        mark3.visibility = View.GONE

                        item.mark?.let { marks ->
                            for ((index, mark) in marks.withIndex()) {
                                when (index) {
                                    0 -> bindMarkButton(item, this, mark1, mark)
                                    1 -> bindMarkButton(item, this, mark2, mark)
                                    2 -> bindMarkButton(item, this, mark3, mark)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Exposure is tracked against the logo view, not the whole item view.
                    EventTracker.trackGameExposure(
                        logo,
                        item,
                        holder.layoutPosition.toString()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            10 -> {
                try {
                    val bannerLayout = holder.getView<FrameLayout>(R.id.banner_container)
                    // The tag marks a container whose ad was already requested, so rebinding the
                    // same view, even at another position, does not start a second load.
                    if (bannerLayout.tag == null) {
                        bannerLayout.tag = holder.layoutPosition
                        TopOnAdManager.loadRankingNativeAd(APP.context, "", "Ranking", bannerLayout)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * The helper lives in the companion, so the adapter is passed in to give the click handler
         * a context.
         */
        private fun bindMarkButton(
            bean: GoodsBean,
            adapter: MoreListAdapter,
            mark3: TextView,
            mark: String
        ) {
            try {
                mark3.visibility = View.VISIBLE
                mark3.text = mark
                mark3.setOnClickListener {
                    onMarkClicked(mark, bean, adapter, it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun onMarkClicked(
            markName: String,
            item: GoodsBean,
            adapter: MoreListAdapter,
            view: View
        ) {
            // Empty mark names are ignored: no event is logged and no screen opens.
            if (!TextUtils.isEmpty(markName)) {
                val params = HashMap<String, Any?>()
                params["mark_name"] = markName
                params["game_id"] = item.code
                params["game_name"] = EventTracker.getGoodsGameName(item)
                EventTracker.trackEvent("mark_click", params)

                CateListActivity.startWithMark(adapter.context, markName)
            }
        }
    }
}
