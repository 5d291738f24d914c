/*
 * Holds a list of items and the index of the selected one. setData replaces the list,
 * setSelectedPosition moves the index, and both redraw and tell onItemSelectedListener.
 * onTouchEvent turns drag distance into a row offset from the position at touch-down and routes it
 * through setSelectedPosition. onDraw paints VISIBLE_ROWS rows centred on the selection, using
 * formatItem for the text.
 */
package com.syvonix.lib.applet.externallib.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.syvonix.lib.applet.externallib.wheel.formatter.ValueFormatter

/**
 * A wheel of items: the selected one in the middle, its neighbours above and below; a vertical drag
 * turns it one item per row height.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnItemSelectedListener {
        fun onItemSelected(wheel: WheelView, position: Int)
    }

    /**
     * The text size is in scaled pixels, so it follows the user's font scale, and centre alignment
     * makes drawText's x the middle of the row.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 16 * resources.displayMetrics.scaledDensity }
    /**
     * rowHeight, 40dp in pixels, sets both the measured height and how far a drag must go per
     * item.
     */
    private val rowHeight = (40 * resources.displayMetrics.density).toInt()
    private var items: List<*> = emptyList<Any>()
    private var downY = 0f
    /**
     * Drag offsets are counted from the selection at touch-down, so MOVE events do not add up on
     * each other.
     */
    private var downPosition = 0
    var formatter: ValueFormatter? = null
    var onItemSelectedListener: OnItemSelectedListener? = null
    var currentPosition = 0
        private set

    val data: List<*> get() = items

    fun setData(data: List<*>?, position: Int = 0) {
        items = data ?: emptyList<Any>()
        // With an empty list the range is 0..0, and with 3 items a position of 7 becomes 2. Unlike
        // setSelectedPosition, this notifies the listener even when the position is unchanged.
        currentPosition = position.coerceIn(0, maxOf(0, items.size - 1))
        invalidate()
        onItemSelectedListener?.onItemSelected(this, currentPosition)
    }

    /** Turns the wheel to an item, as a drag ending on it does. */
    fun setSelectedPosition(position: Int) {
        val target = position.coerceIn(0, maxOf(0, items.size - 1))
        // Returning early on an unchanged position means a drag notifies the listener only when it
        // crosses into another row.
        if (target == currentPosition) return
        currentPosition = target
        invalidate()
        onItemSelectedListener?.onItemSelected(this, target)
    }

    fun getSelectedItem(): Any? = items.getOrNull(currentPosition)

    /**
     * The formatter wins when set; otherwise toString is used, and a null item shows as "".
     */
    fun formatItem(item: Any?): String = formatter?.format(item) ?: item?.toString().orEmpty()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), rowHeight * VISIBLE_ROWS)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = event.y; downPosition = currentPosition }
            // Dragging up gives a positive offset, towards later items. With rowHeight 120, downY
            // 500 and y 230, 270/120 = 2.25, which truncates to 2, so the selection becomes
            // downPosition + 2.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> setSelectedPosition(downPosition + ((downY - event.y) / rowHeight).toInt())
        }
        // Claiming every event, DOWN included, keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val middle = VISIBLE_ROWS / 2
        for (row in 0 until VISIBLE_ROWS) {
            // With middle 2, row r shows item currentPosition - 2 + r, and indices outside the
            // list leave blank rows near its ends.
            val item = items.getOrNull(currentPosition - middle + row) ?: continue
            paint.color = if (row == middle) Color.BLACK else Color.GRAY
            paint.isFakeBoldText = row == middle
            canvas.drawText(formatItem(item), width / 2f, row * rowHeight + rowHeight * 0.65f, paint)
        }
    }

    private companion object {
        const val VISIBLE_ROWS = 5
    }
}
