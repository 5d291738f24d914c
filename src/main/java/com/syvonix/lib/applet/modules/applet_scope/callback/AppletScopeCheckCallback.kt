package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/** Hears a scope row's switch: the scope with its new status. */
interface AppletScopeCheckCallback {
    fun onCheckChanged(bean: AppletScopeBean)
}
