package app.viewer

import android.widget.ImageView

/**
 * Finds the on-screen thumbnail of an item by its id, or null.
 */
interface ImageViewLookup {
    fun findView(id: Long): ImageView?
}
