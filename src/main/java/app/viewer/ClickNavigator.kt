/*
 * open builds a new viewer each time it is called: a full-screen dialog holding a horizontal
 * RecyclerView that PagerSnapHelper stops one page at a time. The adapter reads event.data live
 * for its count and items, and changes made after open are not announced to it. binder does the
 * real loading; lookup only supplies a placeholder.
 */
package app.viewer

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.event.ItemClickEvent

/**
 * Opens a full-screen pager over the event's list, starting at the clicked item. Each page shows
 * the on-screen thumbnail (when the lookup finds it) until the binder has loaded the picture; a tap
 * closes the viewer.
 */
class ClickNavigator(
    private val context: Context,
    private val binder: ImageBinder,
    private val event: ItemClickEvent,
    private val lookup: ImageViewLookup
) {
    fun open() {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val pager = RecyclerView(context)
        pager.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(pager)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val image = ImageView(parent.context)
                image.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                // A tap on any page closes the whole viewer rather than turning the page.
                image.setOnClickListener { dialog.dismiss() }
                return object : RecyclerView.ViewHolder(image) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val image = holder.itemView as ImageView
                val item = event.data[position]
                // This is set before binder runs, so the page shows the thumbnail's current
                // drawable at once. When lookup finds nothing, the page is cleared, which also
                // drops a recycled page's old picture.
                image.setImageDrawable(lookup.findView(item.id())?.drawable)
                binder.bindImage(image, item, holder)
            }

            override fun getItemCount(): Int = event.data.size
        }
        // indexOf compares with equals. If the clicked item is not in the list, -1 is raised to 0
        // and the viewer opens on the first page.
        pager.scrollToPosition(event.data.indexOf(event.item).coerceAtLeast(0))
        dialog.setContentView(pager)
        dialog.show()
    }
}
