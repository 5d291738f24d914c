/*
 * Shows a mixed home game list in which a delegate picks each row's layout from the item's id:
 * ordinary game rows, a native ad slot and a banner ad slot. The layouts registered in init must
 * use the same numbers the delegate returns, and convert branches on those numbers to fill game
 * rows or attach a banner. Any exception while binding is printed, and the row stays as far as
 * binding got.
 */
package com.games.yikegames.ui.main.adapter

import app.util.TopOnAdManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ObjectUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2

class HomeListGameAdapter(data: MutableList<GoodsBean>) : BaseDelegateMultiAdapter<GoodsBean, BaseViewHolder>(data) {

    init {
        // The delegate has to be set first so that getMultiTypeDelegate returns it for registering
        // the layouts.
        setMultiTypeDelegate(ItemTypeDelegate())
        getMultiTypeDelegate()?.apply {
            addItemType(-1, R.layout.include_ad_view_match_parent)
                ?.addItemType(6, R.layout.home_game_item)
                ?.addItemType(10, R.layout.item_native)
        }

    }

    class ItemTypeDelegate : BaseMultiTypeDelegate<GoodsBean>() {
        /**
         * Id Int.MIN_VALUE gives type 10 (item_native), Int.MAX_VALUE gives -1 (the ad view), and
         * any other id gives 6, the game row.
         */
        override fun getItemType(data: List<GoodsBean>, position: Int): Int {
            val bean = data[position]

            if (ObjectUtils.isNotEmpty(bean.id)) {   // 广告位
                if (bean.id == Int.MIN_VALUE) {   // banner 广告
                    return 10
                } else if (bean.id == Int.MAX_VALUE) {     //游戏列表 原生广告位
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
                    holder.getView<TextView>(R.id.tv_name).text = item.name
                    val ivLogo = holder.getView<ImageView>(R.id.iv_home_game_head)
                    ImageLoader2.loadPlain(ivLogo, item.realLogo)
                    EventTracker.trackGameExposure(ivLogo, item, holder.layoutPosition.toString())
                }
                10 -> {
                    val nativeContainer = holder.getView<FrameLayout>(R.id.fl_ad_container)
                    // The banner handle is kept in the tag, so binding the same container again
                    // does not add a second banner.
                    if (nativeContainer.tag == null) {
                        nativeContainer.tag = TopOnAdManager.showBanner(context, "", "cate", nativeContainer, 6f)

                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
