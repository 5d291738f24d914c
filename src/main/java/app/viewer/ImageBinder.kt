/*
 * ClickNavigator calls bindImage for each page after setting its placeholder; the holder lets a
 * loader tie its work to that page.
 */
package app.viewer

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

/**
 * Loads an item's picture into a viewer page.
 */
interface ImageBinder {
    fun bindImage(view: ImageView, data: PagingItem, viewHolder: RecyclerView.ViewHolder)
    fun bindSubsamplingImage(subsamplingView: SubsamplingScaleImageView, data: PagingItem, viewHolder: RecyclerView.ViewHolder)
}
