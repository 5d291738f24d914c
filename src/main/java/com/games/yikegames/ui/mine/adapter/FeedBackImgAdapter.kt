/*
 * Binds feedback image entries to item_applet_feedback_img rows through data binding. Each row
 * shows either a default logo, when the entry has no remote URL, or the remote image loaded
 * through ImageLoader2. An entry flagged isAdd also has its delete icon hidden.
 */
package com.games.yikegames.ui.mine.adapter

import android.text.TextUtils
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.FeedBackImgBean
import com.games.yikegames.uitl.ImageLoader2
import app.binding.FeedBackImgItemBinding

class FeedBackImgAdapter(data: MutableList<FeedBackImgBean>) :
    BaseQuickAdapter<FeedBackImgBean, BaseDataBindingHolder<FeedBackImgItemBinding>>(
        R.layout.item_applet_feedback_img,
        data
    ) {

    override fun convert(
        holder: BaseDataBindingHolder<FeedBackImgItemBinding>,
        item: FeedBackImgBean
    ) {

        val feedBackImgItemBinding = holder.dataBinding
        feedBackImgItemBinding?.let {
            // TextUtils.isEmpty treats a null and an empty remoteUrl alike, so either shows the
            // placeholder; the two image views always get opposite visibility, so a recycled row
            // never shows both.
            if (TextUtils.isEmpty(item.remoteUrl)) {
                feedBackImgItemBinding.ivDef.setImageResource(R.mipmap.company_logo2)
                feedBackImgItemBinding.ivDef.visibility = View.VISIBLE
                feedBackImgItemBinding.ivImg.visibility = View.GONE
            } else {
                feedBackImgItemBinding.ivDef.visibility = View.GONE
                feedBackImgItemBinding.ivImg.visibility = View.VISIBLE
                // The elvis fallback only satisfies the non-null parameter type, because this
                // branch runs only with a non-empty URL.
                ImageLoader2.loadFitCenter(feedBackImgItemBinding.ivImg, item.remoteUrl?:"")
            }

            // Visibility is set in both branches because rows are recycled; an add entry keeps its
            // image slot but has no delete icon.
            if (item.isAdd) {
                feedBackImgItemBinding.ivDelete.visibility = View.GONE
            } else {
                feedBackImgItemBinding.ivDelete.visibility = View.VISIBLE
            }
        }

    }

}
