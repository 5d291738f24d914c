package app.paging

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.ImageLoader2
import app.viewer.PagingItem

/**
 * A full-size page showing the item's picture; a tap is reported to the listener.
 */
open class ImageItemHolder(parent: ViewGroup, listener: ItemEventListener) :
    RecyclerView.ViewHolder(ImageView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }) {

    init {
        itemView.setOnClickListener { listener.onItemClicked(this, it) }
    }

    fun bind(item: PagingItem) {
        ImageLoader2().bindImage(itemView as ImageView, item, this)
    }
}

/** A video page, shown by its cover picture. */
class VideoItemHolder(parent: ViewGroup, listener: ItemEventListener) : ImageItemHolder(parent, listener)

/** An animated (gif) picture page. */
class CardItemHolder(parent: ViewGroup, listener: ItemEventListener) : ImageItemHolder(parent, listener)

/** Empty page for an item not loaded yet. */
class PlaceholderItemHolder(view: View) : RecyclerView.ViewHolder(view)
