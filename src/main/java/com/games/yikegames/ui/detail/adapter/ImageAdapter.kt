/*
 * Binds each ImageBean's url into a rounded image item and sizes the item from imageWidth and
 * imageHeight. applyWideLayout and applyDefaultLayout only change those two fields, so rows
 * already bound keep their old size until the adapter binds them again.
 */
package com.games.yikegames.ui.detail.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.ShapeImageBinding
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.ImageBean
import com.games.yikegames.uitl.ImageLoader2

class ImageAdapter(
    data: MutableList<ImageBean>
) : BaseQuickAdapter<ImageBean, BaseDataBindingHolder<ShapeImageBinding>>(
    R.layout.item_detail_img,
    data
) {
    // 默认的图片大小
    private var imageWidth = ConvertUtils.dp2px(94f)
    private var imageHeight = ConvertUtils.dp2px(180f)

    override fun convert(
        holder: BaseDataBindingHolder<ShapeImageBinding>,
        item: ImageBean
    ) {
        val binding = holder.dataBinding ?: return
        // Runs pending binding expressions now, before the loader and the size changes touch the
        // view.
        binding.executePendingBindings()
        try {
            ImageLoader2.loadRounded(binding.ivDetailImg, item.url, 8f)

            // 动态设置图片大小 - 只有当LayoutParams是RecyclerView.LayoutParams时才设置
            if (binding.ivDetailImg.layoutParams is RecyclerView.LayoutParams) {
                // The image view has RecyclerView.LayoutParams only when it is the item's root
                // view; with any other parent its size and margins are left alone.
                val params: ViewGroup.MarginLayoutParams =
                    binding.ivDetailImg.layoutParams as RecyclerView.LayoutParams
                params.width = imageWidth
                params.height = imageHeight

                // 设置边距
                if (holder.bindingAdapterPosition == 0) {
                    // Position 0 gets a 15dp start margin, the last position an 8dp end margin,
                    // and the rest none. Every branch sets both sides because a recycled view
                    // keeps the margins of its previous position. With a single item only the
                    // first branch runs, so that item gets the start margin but no end margin.
                    params.marginStart = ConvertUtils.dp2px(15f)
                    params.marginEnd = 0
                } else if (holder.bindingAdapterPosition == data.size - 1) {
                    params.marginStart = 0
                    params.marginEnd = ConvertUtils.dp2px(8f)
                } else {
                    params.marginStart = 0
                    params.marginEnd = 0
                }

                binding.ivDetailImg.layoutParams = params
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 设置为宽布局
    fun applyWideLayout() {
        imageWidth = ConvertUtils.dp2px(203f)
        imageHeight = ConvertUtils.dp2px(113f)
    }

    // 恢复默认布局
    fun applyDefaultLayout() {
        imageWidth = ConvertUtils.dp2px(94f)
        imageHeight = ConvertUtils.dp2px(180f)
    }
}

// item_detail_img's image view under the name this adapter uses.
private val ShapeImageBinding.ivDetailImg get() = shapeImage
