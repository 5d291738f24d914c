/*
 * These are the callbacks a page holder reports through. Focus changes carry a progress value,
 * selection carries the adapter position, and a click carries the tapped view.
 */
package app.paging

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Events of the viewer's pages, handed on by ItemPagingAdapter.
 */
interface ItemEventListener {
    fun onItemFocused(holder: RecyclerView.ViewHolder, itemView: View, progress: Float)
    fun onItemUnfocused(holder: RecyclerView.ViewHolder, itemView: View, progress: Float)
    fun onItemSelected(holder: RecyclerView.ViewHolder, position: Int)
    fun onItemClicked(holder: RecyclerView.ViewHolder, itemView: View)
}
