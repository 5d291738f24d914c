/*
 * Supplies the DiffUtil callback that the paging adapter uses to diff PagingItem lists. Two items
 * count as the same entry when their itemType and id both match. Their contents count as equal
 * only when extra also matches, so a change in extra alone triggers a rebind rather than a
 * remove-and-insert.
 */
package app.paging

import androidx.recyclerview.widget.DiffUtil
import app.viewer.PagingItem

/**
 * Diff callbacks helpers.
 *
 * Centralizes item identity/content checks for PagingItem.
 */
object ItemDiffCallbacks {
    fun createDiffCallback(): DiffUtil.ItemCallback<PagingItem> {
        return buildDiffCallback()
    }

    private fun buildDiffCallback(): DiffUtil.ItemCallback<PagingItem> {
        return object : DiffUtil.ItemCallback<PagingItem>() {
            override fun areItemsTheSame(oldItem: PagingItem, newItem: PagingItem): Boolean {
                return itemsMatch(oldItem, newItem)
            }

            override fun areContentsTheSame(oldItem: PagingItem, newItem: PagingItem): Boolean {
                return contentsMatch(oldItem, newItem)
            }
        }
    }

    private fun itemsMatch(oldItem: PagingItem, newItem: PagingItem): Boolean {
        // Including itemType means equal ids of different types are treated as separate entries.
        return newItem.itemType() == oldItem.itemType() && newItem.id() == oldItem.id()
    }

    private fun contentsMatch(oldItem: PagingItem, newItem: PagingItem): Boolean {
        // Repeating the identity checks keeps content equality from holding for items that are not
        // the same entry.
        return newItem.itemType() == oldItem.itemType() && newItem.id() == oldItem.id() && newItem.extra() == oldItem.extra()
    }

}
