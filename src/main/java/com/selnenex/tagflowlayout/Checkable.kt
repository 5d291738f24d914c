package com.selnenex.tagflowlayout

import android.view.View

/**
 * A checkable tag: the platform Checkable plus a listener the tag container sets.
 */
interface Checkable : android.widget.Checkable {

    fun setInternalOnCheckedChangeListener(listener: OnCheckedChangeListener?)

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(view: View, isChecked: Boolean)
    }
}
