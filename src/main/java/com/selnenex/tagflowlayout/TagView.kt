/*
 * Wraps a single tag child in a FrameLayout that holds a checked state. setChecked and toggle
 * change that state. On each change the view adds Android's state_checked to its drawable state,
 * so selector backgrounds update, and then notifies the internal listener.
 */
package com.selnenex.tagflowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class TagView : FrameLayout, Checkable {

    constructor(context: Context) : this(context, null)

    /**
     * Passes -1 as defStyleAttr to the three-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, -1)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }

    private var checked = false
    private var checkedChangeListener: Checkable.OnCheckedChangeListener? = null

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra slot so mergeDrawableStates has room for the checked flag.
        val states = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked()) {
            View.mergeDrawableStates(states, CHECKED_STATE_SET)
        }
        return states
    }

    override fun setChecked(checked: Boolean) {
        // Setting the same value does nothing, so the listener fires only on a real change.
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
            checkedChangeListener?.onCheckedChanged(this, this.checked)
        }
    }

    /**
     * The wrapped tag is expected to be the first child.
     */
    val tagView: View
        get() = getChildAt(0)

    override fun isChecked(): Boolean {
        return this.checked
    }

    override fun setInternalOnCheckedChangeListener(listener: Checkable.OnCheckedChangeListener?) {
        this.checkedChangeListener = listener
    }

    override fun toggle() {
        setChecked(!this.checked)
    }
}
