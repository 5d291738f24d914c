/*
 * Displays paged PagingItem entries, picking a holder type from each item's itemType (1, 2 or 3).
 * Any other value, including the -1 given to unloaded placeholders, gets an empty View. Holders
 * receive a fixed internal listener that forwards events to whatever external listener is
 * currently set, so that listener can change after holders exist. pendingId marks one item to
 * announce as selected the first time it is bound.
 */
package app.paging

import android.view.View
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import app.viewer.PagingItem

/**
 * Paging 3 版本的适配器
 */
class ItemPagingAdapter(private var pendingId: Long) :
    PagingDataAdapter<PagingItem, RecyclerView.ViewHolder>(ItemDiffCallbacks.createDiffCallback()) {

    /**
     * Null means holder events are dropped.
     */
    private var externalListener: ItemEventListener? = null

    /**
     * This instance is passed to every holder at creation and never replaced, so
     * setItemEventListener only needs to swap externalListener.
     */
    private val internalListener: ItemEventListener = object : ItemEventListener {
        override fun onItemFocused(holder: RecyclerView.ViewHolder, itemView: View, progress: Float) {
            externalListener?.onItemFocused(holder, itemView, progress)
        }

        override fun onItemUnfocused(holder: RecyclerView.ViewHolder, itemView: View, progress: Float) {
            externalListener?.onItemUnfocused(holder, itemView, progress)
        }

        override fun onItemSelected(holder: RecyclerView.ViewHolder, position: Int) {
            externalListener?.onItemSelected(holder, position)
        }

        override fun onItemClicked(holder: RecyclerView.ViewHolder, itemView: View) {
            externalListener?.onItemClicked(holder, itemView)
        }
    }

    /**
     * A null item, such as a placeholder not yet loaded, leaves the holder unbound.
     * PlaceholderItemHolder has no branch, so it is never bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItemAt(position)
        when (holder) {
            is ImageItemHolder -> item?.let { holder.bind(it) }
            is VideoItemHolder -> item?.let { holder.bind(it) }
            is CardItemHolder -> item?.let { holder.bind(it) }
        }
        val separatorId = item?.id()
        
        separatorId?.let {
            // This fires once. For example, with pendingId 42, binding the item whose id is 42
            // reports onItemSelected with its position and then sets pendingId to -1, so later
            // rebinds of that item do not select it again.
            if (it == pendingId) {
                externalListener?.onItemSelected(holder, position)
                pendingId = -1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // These numbers must match the values itemType returns, since getItemViewType passes
            // that value through unchanged.
            1 -> ImageItemHolder(parent, internalListener)
            2 -> VideoItemHolder(parent, internalListener)
            3 -> CardItemHolder(parent, internalListener)
            else -> PlaceholderItemHolder(View(parent.context))
        }
    }

    fun setItemEventListener(listener: ItemEventListener?) {
        externalListener = listener
    }

    /**
     * Any exception from getItem is turned into null, so callers treat a failed lookup the same as
     * an unloaded placeholder.
     */
    private fun getItemAt(position: Int): PagingItem? {
        return try {
            getItem(position)
        } catch (e: Throwable) {
            null
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItemAt(position)
        // A missing item yields -1, which maps to the empty placeholder view in
        // onCreateViewHolder.
        return item?.itemType() ?: -1
    }
}
