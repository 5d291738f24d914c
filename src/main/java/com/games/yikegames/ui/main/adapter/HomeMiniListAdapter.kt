/*
 * Binds a game grid by row type: type 6 fills a game card with its name, click description, sized
 * cover and round logo and records an exposure, type 10 hosts a banner, and -1 is left as laid
 * out. The type comes from holder.itemViewType, so the numbers here must match those used when the
 * rows were created.
 */
package com.games.yikegames.ui.main.adapter

import app.util.TopOnAdManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2

class HomeMiniListAdapter : BaseDelegateMultiAdapter<GoodsBean, BaseViewHolder>() {

    override fun convert(holder: BaseViewHolder, item: GoodsBean) {
        try {

            val viewType = holder.itemViewType
            when (viewType) {
                -1 -> { //广告
                }
                6 -> {
                    // A null name or description falls back to empty text.
                    holder.getView<TextView>(R.id.tv_name)?.text = item.name ?: ""
                    holder.getView<TextView>(R.id.tv_desc)?.text = item.numclick_des ?: ""
                    holder.getView<ImageView>(R.id.iv_home_game_head)?.let {
                        // The cover is requested at 156 by 211 dp, converted to pixels for the
                        // current screen density.
                        ImageLoader2.loadSizedWithFallback(it, item.cover, ConvertUtils.dp2px(156f), ConvertUtils.dp2px(211f))
                    }
                    holder.getView<ImageView>(R.id.iv_home_game_logo)?.let {

                        ImageLoader2.loadAvatar(it, item.logo)

                    }


                    EventTracker.trackGameExposure(holder.itemView, item, holder.layoutPosition.toString())
                }
                10 -> {
                    val nativeContainer = holder.getView<FrameLayout>(R.id.fl_ad_container)
                    // A banner is requested only while the container has no tag.
                    if (nativeContainer.tag == null) {
                        TopOnAdManager.showBanner(context, "", "cate", nativeContainer, 6f)
                    }
                }

            }
        } catch (e: Exception) {
            // A failure in any branch is printed and stops the rest of that row's binding.
            e.printStackTrace()
        }
    }
}
