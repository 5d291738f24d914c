package com.syvonix.lib.applet.modules.applet_scope.config

/** How the host app wants the scope screens drawn: its back icon, and whether the title is centred. */
class AppletScopeManagerConfig(val backImageRes: Int? = null, val isCenterTitle: Boolean? = null)
