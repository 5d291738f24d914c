/*
 * RecyclerView asks getItemOffsets for each row's gap during layout and calls onDraw before the
 * rows are drawn. Both find the last adapter index and the divider height the same way, so the
 * space left and the strip painted follow one rule.
 */
package app.util

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical list divider: leaves the drawable's height below every row but the last and draws it
 * there.
 */
class SpacingDecoration(private val divider: Drawable) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        // With 3 items last is 2, so rows 0 and 1 get the gap and row 2 gets none. NO_POSITION
        // covers a row being removed, and an empty adapter gives last -1, so no row gets a gap.
        if (position != RecyclerView.NO_POSITION && position < last) {
            outRect.bottom = divider.intrinsicHeight.coerceAtLeast(0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val last = (parent.adapter?.itemCount ?: 0) - 1
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= last) continue
            val top = child.bottom
            divider.setBounds(child.left, top, child.right, top + divider.intrinsicHeight.coerceAtLeast(0))
            divider.draw(c)
        }
    }
}
