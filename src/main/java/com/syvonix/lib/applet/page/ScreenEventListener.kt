package com.syvonix.lib.applet.page

/** The keyboard's hearers are the screen's one hearer type (api/ScreenEventListener). */
typealias ScreenEventListener = com.syvonix.lib.applet.api.ScreenEventListener
