package com.syvonix.lib.applet.page

/** The keyboard's hearers are the screen's one hearer type (api/ObservableEmitter). */
typealias ObservableEmitter = com.syvonix.lib.applet.api.ObservableEmitter
