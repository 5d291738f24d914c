package com.syvonix.lib.applet.main

/** The web game's manager, as the loader names it. */
typealias WebGameManager = AppletHostManager
