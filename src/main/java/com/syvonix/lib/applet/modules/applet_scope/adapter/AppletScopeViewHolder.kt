/*
 * Holds one scope row's views, looked up once when the holder is created, so binding can set the
 * name and switch without searching the row again.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R

/** A scope's row: its name and its allow switch. */
class AppletScopeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tvDesc: TextView = view.findViewById(R.id.tvDesc)
    val scopeSwitch: SwitchCompat = view.findViewById(R.id.scopeSwitch)
}
