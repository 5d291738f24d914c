/*
 * Binds feedback image entries to item_feedback_img rows through a RoundedAvatarBinding. An entry
 * without a remote URL shows the default logo in avatarImage; otherwise cornerImage shows the URL
 * loaded through ImageLoader2. An entry flagged isAdd hides the whole rootLayout rather than a
 * single icon.
 */
package com.games.yikegames.ui.mine.adapter

import android.text.TextUtils
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.FeedBackImgBean
import com.games.yikegames.uitl.ImageLoader2
import app.binding.RoundedAvatarBinding

class FeedBackImgAdapter2(data: MutableList<FeedBackImgBean>) :
    BaseQuickAdapter<FeedBackImgBean, BaseDataBindingHolder<RoundedAvatarBinding>>(
        R.layout.item_feedback_img,
        data
    ) {

    override fun convert(
        holder: BaseDataBindingHolder<RoundedAvatarBinding>,
        item: FeedBackImgBean
    ) {

        val feedBackImgItemBinding = holder.dataBinding
        feedBackImgItemBinding?.let {
            // Null and empty URLs both count as missing; the two image views always get opposite
            // visibility, which clears state left over from a recycled row.
            if (TextUtils.isEmpty(item.remoteUrl)) {
                feedBackImgItemBinding.avatarImage.setImageResource(R.mipmap.company_logo2)
                feedBackImgItemBinding.avatarImage.visibility = View.VISIBLE
                feedBackImgItemBinding.cornerImage.visibility = View.GONE
            } else {
                feedBackImgItemBinding.avatarImage.visibility = View.GONE
                feedBackImgItemBinding.cornerImage.visibility = View.VISIBLE
                ImageLoader2.loadFitCenter(feedBackImgItemBinding.cornerImage, item.remoteUrl?:"")
            }

            // Both branches set visibility because holders are reused; without the else, a row
            // once bound to an add entry would stay hidden after it is rebound to a real image.
            if (item.isAdd) {
                feedBackImgItemBinding.rootLayout.visibility = View.GONE
            } else {
                feedBackImgItemBinding.rootLayout.visibility = View.VISIBLE
            }
        }
    }
}
