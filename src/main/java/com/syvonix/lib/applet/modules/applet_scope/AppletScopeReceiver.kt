/*
 * Passes scope-change broadcasts for its manager's appId to that manager's current listener, along
 * with the AppletScopeBean from the "scope" extra.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class AppletScopeReceiver(private val manager: AppletScopeManager): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
        // Only this appId's changes go on to the listener, and nothing happens when no listener is
        // set.
        if (intent.action == "ACTION_APPLET_SCOPE_CHANGE${manager.appId}") {
            val param = intent.getParcelableExtra<AppletScopeBean>("scope")!!
            manager.scopeListener?.onScopeChanged(param)
        }
    }
}
