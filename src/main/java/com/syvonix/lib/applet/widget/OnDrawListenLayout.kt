/*
 * A FrameLayout whose dispatchDraw hands the canvas to an optional listener on every draw pass.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

/** A layout that tells its listener each time it has drawn its children. */
class OnDrawListenLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnDrawListener {
        fun onDraw(canvas: Canvas)
    }

    private var listener: OnDrawListener? = null

    fun setOnDrawListener(listener: OnDrawListener?) {
        this.listener = listener
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Calls super first, so the children are drawn and anything the listener draws lands on
        // top of them.
        super.dispatchDraw(canvas)
        listener?.onDraw(canvas)
    }
}
