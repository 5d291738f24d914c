package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/** The scopes an applet asks for at once. */
class ScopeRequest(val requestScopeList: MutableList<AppletScopeBean> = mutableListOf())
