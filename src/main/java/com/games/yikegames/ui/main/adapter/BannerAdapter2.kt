/*
 * Binds banner pages where each page is a list of GoodsBean shown as a five-column grid inside the
 * page's own RecyclerView. onCreateHolder inflates the page layout into an ImageHolder, and
 * onBindView hands each page's list to bindGoods, which builds a fresh HomeCate2Adapter and
 * GridLayoutManager for it. Item clicks in any page's grid are forwarded to the single
 * ItemClickListener set on this adapter.
 */
package com.games.yikegames.ui.main.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.program.adapter.HomeCate2Adapter
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.util.BannerUtils

class BannerAdapter2(private val context: Context, mDatas: List<List<GoodsBean>>) :
    BannerAdapter<List<GoodsBean>, RecyclerView.ViewHolder>(mDatas) {
    /**
     * Read at click time, so a listener set after pages are bound still receives clicks; while it
     * is null, clicks are dropped.
     */
    private var onItemClickListener: ItemClickListener? = null

    fun setOnItemClickListener(listener: ItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ImageHolder(BannerUtils.getView(parent, R.layout.item_program_banner))
    }

    interface ItemClickListener {
        fun onGoodsClick(goodsBean: GoodsBean)
    }

    override fun onBindView(
        holder: RecyclerView.ViewHolder?,
        data: List<GoodsBean>,
        position: Int,
        size: Int
    ) {
        bindGoods(holder, data, position, size)
    }

    /**
     * Failures, such as a holder that is not an ImageHolder, are printed and leave that page
     * unbound rather than stopping the banner.
     */
    fun bindGoods(holder: RecyclerView.ViewHolder?, list: List<GoodsBean>, position: Int, size: Int) {
        try {
            val imageHolder = holder as ImageHolder
            val adapter = HomeCate2Adapter(list.toMutableList())
            // Five columns: a page of 12 goods fills rows of 5, 5 and 2.
            imageHolder.getRecyclerView().layoutManager = GridLayoutManager(context, 5)
            imageHolder.getRecyclerView().adapter = adapter
            adapter.setItemClickListener(object : HomeCate2Adapter.ItemClickListener{
                override fun onItemClick(goodsBean: GoodsBean) {
                    try {
                        onItemClickListener?.onGoodsClick(goodsBean)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        fun getRecyclerView(): RecyclerView {
            return recyclerView
        }

    }
}
