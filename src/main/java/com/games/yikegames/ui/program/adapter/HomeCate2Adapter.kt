/*
 * Binds GoodsBean items to the item_home_cate layout through data binding, showing a name, a
 * cropped cover image and an optional badge. Taps on the item layout go to the listener registered
 * with setItemClickListener.
 */
package com.games.yikegames.ui.program.adapter

import android.view.View
import app.binding.HomeCate2ItemBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.uitl.ImageLoader2
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class HomeCate2Adapter(data: MutableList<GoodsBean>) :
    BaseQuickAdapter<GoodsBean, BaseDataBindingHolder<HomeCate2ItemBinding>>(
        R.layout.item_home_cate, data
    ) {

    /**
     * Stays null until setItemClickListener is called, and until then a tap is only reported to
     * the analytics click tracker.
     */
    private var itemClickListener: ItemClickListener? = null

    override fun convert(holder: BaseDataBindingHolder<HomeCate2ItemBinding>, item: GoodsBean) {
        val binding = holder.dataBinding ?: return
        binding.tvName.text = item.name

        // Only an id exactly equal to Int.MAX_VALUE - 1 shows the badge. Both branches set
        // visibility because a recycled row keeps the previous item's state.
        if (item.id == Int.MAX_VALUE -1) {
            binding.popularBadge.visibility = View.VISIBLE
        } else {
            binding.popularBadge.visibility = View.GONE
        }

        ImageLoader2.loadCrop(
            binding.ivPopular1,
            item.cover ?: ""
        )

        // The listener is set again on every bind, so the lambda captures the item shown now
        // rather than one from a recycled row.
        binding.layoutItem.setOnClickListener {
            itemClickListener?.onItemClick(item)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onItemClick(item: GoodsBean)
    }
}
