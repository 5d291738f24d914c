/*
 * Shows a list of scope beans in a RecyclerView using two row layouts. A bean with either location
 * flag gets a row with a text summary, and tapping it opens the location setting screen for appId.
 * Every other bean gets a switch row. getItemViewType picks the layout from the bean flags,
 * onCreateViewHolder inflates it, and onBindViewHolder fills it. Toggling a switch writes the new
 * status into the bean held in the shared list and then reports that bean to the callback.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty

/**
 * appId is used only to open the location settings screen. Beans in list are changed in place when
 * a switch is toggled.
 */
class AppletScopeRVAdapter(
    private val appId: String,
    var list: MutableList<AppletScopeBean>,
    val callback: AppletScopeCheckCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_NORMAL = 0
        private const val VIEW_TYPE_LOCATION = 1
    }

    override fun getItemViewType(position: Int): Int {
        val bean = list[position]
        // Either flag picks the location layout, so a background-location bean gets the same row
        // as a foreground one.
        return if (bean.isLocationScope || bean.isLocationBackgroundScope) {
            VIEW_TYPE_LOCATION
        } else {
            VIEW_TYPE_NORMAL
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_LOCATION -> {
                val itemView = holder.itemView
                val bean = list[position]
                // The order matters: disallow is checked first, then allow-when-using before plain
                // allow. Any other status falls back to the allow-using text.
                val stringId = when {
                    bean.isDisallow -> R.string.fin_applet_scope_location_disallow
                    bean.isAllowWhenUsing -> R.string.fin_applet_scope_location_allow_using_short
                    bean.isAllow -> R.string.fin_applet_scope_location_allow_short
                    else -> R.string.fin_applet_scope_location_allow_using_short
                }
                itemView.findViewById<TextView>(R.id.tvWhen).text =
                    itemView.context.getString(stringId).defaultIfEmpty()
                itemView.setOnClickListener {
                    AppletScopeLocationSettingActivity.start(itemView.context, appId)
                }
            }
            VIEW_TYPE_NORMAL -> {
                // This cast holds only because onCreateViewHolder builds an AppletScopeViewHolder
                // for VIEW_TYPE_NORMAL.
                val holder1 = holder as AppletScopeViewHolder
                val bean = list[position]
                holder1.tvDesc.text = bean.getScopeName(holder1.itemView.context)
                // The previous listener is cleared before isChecked is set. Otherwise a recycled
                // holder's old listener would fire, rewrite a bean's status and call the callback
                // for a change the user never made.
                holder1.scopeSwitch.setOnCheckedChangeListener(null)
                holder1.scopeSwitch.isChecked = bean.isAllow
                holder1.scopeSwitch.setOnCheckedChangeListener { _, isChecked ->
                    val bean1 = list[position]
                    if (isChecked) {
                        bean1.status = AppletScopeBean.Status.ALLOW
                    } else {
                        bean1.status = AppletScopeBean.Status.DISALLOW
                    }
                    callback.onCheckChanged(bean1)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than normal gets the location layout and a plain holder with no
        // cached child views.
        return if (viewType == VIEW_TYPE_NORMAL) {
            val view = inflater.inflate(R.layout.fin_applet_item_applet_scope, parent, false)
            AppletScopeViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.fin_applet_item_applet_scope_location, parent, false)
            object : RecyclerView.ViewHolder(view) {}
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
